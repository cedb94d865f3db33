package cn.norvavio.note.core.text;

/**
 * Holds a single piece of text that can be read, replaced and tested for presence.
 */
public interface TextHolder {
    CharSequence getText();

    void setText(CharSequence charSequence);

    boolean hasText();
}
