/*
 * Holds the title, body and first picture path that NoteCore.summarize fills in; every field
 * starts as an empty string.
 */
package cn.norvavio.note.core;

public class NoteSummary {
    public String title = "";
    public String body  = "";
    public String  picturePath = ""; // 第一图片的路经

    public NoteSummary() {
    }

    public String toString() {
        return "title: " + this.title + "\n body: " + this.body + "\n first picture file path: " + this.picturePath;
    }
}
