/*
 * Empty marker span; as a NoCopySpan it is left out when its text is copied.
 */
package cn.norvavio.note.edit.input;

import android.text.NoCopySpan;

class NoCopyMarkerSpan implements NoCopySpan {
}
