/*
 * Pairs a note id with an int request code in two public mutable fields, without accessors or
 * checks.
 */
package cn.norvavio.note.model;

/**
 * The alarm request code of a note's reminder, one row of t_remind.
 */
public class Reminder {
    public String noteId;
    public int requestCode;

    public Reminder(String noteId, int requestCode) {
        this.noteId = noteId;
        this.requestCode = requestCode;
    }
}
