/*
 * Describes where a recording goes in a note: the audio file name plus the paragraph and span
 * indexes, with each field exposed to Gson under its own name.
 */
package cn.norvavio.note.edit.ui.audio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AudioInsertInfo {

    @Expose
    @SerializedName("fileName")
    public String fileName;

    @Expose
    @SerializedName("paragraphIndex")
    public int paragraphIndex;

    @Expose
    @SerializedName("spanIndex")
    public int spanIndex;

    @Override
    public String toString() {
        return "AudioInsertInfo{" +
                "fileName='" + fileName + '\'' +
                ", paragraphIndex=" + paragraphIndex +
                ", spanIndex=" + spanIndex +
                '}';
    }
}
