/*
 * Holds a note as two separately stored parts, content and properties, and gives each part several
 * getter names that all return the same field. Identity rests only on the content part's id, so
 * two notes with the same info id count as the same note even when their properties differ.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A note: its content part (info) and its properties. Two notes are equal when their info ids are.
 */
public class Note {
    @Expose
    @SerializedName(value = "noteInfo")
    private NoteInfo noteInfo;
    @Expose
    @SerializedName(value = "noteProperty")
    private NoteProperty noteProperty;


    public NoteInfo getNoteInfo() {
        return noteInfo;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }

    public NoteProperty getNoteProperty() {
        return noteProperty;
    }

    public void setNoteProperty(NoteProperty noteProperty) {
        this.noteProperty = noteProperty;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Note)) {
            return false;
        }
        // A missing info part counts as a null id, so two notes without info, or whose info lacks
        // an id, are equal to each other.
        String id = noteInfo == null ? null : noteInfo.getId();
        NoteInfo other = ((Note) o).noteInfo;
        String otherId = other == null ? null : other.getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: every note without an id hashes to 0, and notes with the same id hash
        // alike whatever their properties. Changing the info id while the note sits in a hash set
        // or map leaves it under its old hash.
        return noteInfo == null || noteInfo.getId() == null ? 0 : noteInfo.getId().hashCode();
    }

    // Other names of the two parts used by callers.
    public NoteInfo getInfo() {
        return noteInfo;
    }

    public void setInfo(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }

    /**
     * Returns the whole info object, not its id string.
     */
    public NoteInfo getKey() {
        return noteInfo;
    }

    public NoteProperty getProperty() {
        return noteProperty;
    }

    public void setProperty(NoteProperty noteProperty) {
        this.noteProperty = noteProperty;
    }

    public NoteProperty getStatus() {
        return noteProperty;
    }

    public NoteProperty getDetail() {
        return noteProperty;
    }

    public NoteProperty getGroup() {
        return noteProperty;
    }

    public NoteProperty getReminder() {
        return noteProperty;
    }
}
