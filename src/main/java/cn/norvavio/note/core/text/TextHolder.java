package cn.norvavio.note.core.text;

/**
 * Holds a single piece of text that can be read, replaced and tested for emptiness.
 */
public interface TextHolder {
    CharSequence getText();

    void setText(CharSequence charSequence);

    boolean isEmpty();
}
