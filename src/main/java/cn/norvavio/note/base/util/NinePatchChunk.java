/*
 * Parses serialized nine-patch chunk bytes into stretch divisions, region colours and padding.
 * fromBytes reads fields strictly in sequence from a native-order buffer, so the read order must
 * match the byte layout.
 */
package cn.norvavio.note.base.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {
    public int[] xDivs;
    public int[] yDivs;
    public int[] colors;
    public final Rect padding;

    public NinePatchChunk() {
        this.padding = new Rect();
    }

    private static void checkChunkSize(int sizeOfArray) {
        if (sizeOfArray == 0 || (sizeOfArray & 1) != 0) {
            throw new RuntimeException("invalid nine-patch: " + sizeOfArray);
        }
    }

    private static void readInts(int[] chunk, ByteBuffer buf) {
        int i = 0;
        int count = chunk.length;
        while (i < count) {
            chunk[i] = buf.getInt();
            i++;
        }
    }

    public static NinePatchChunk fromBytes(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        // A zero first byte means the data is not a deserialized chunk, and null is returned.
        boolean wasDeserialized = buf.get() != (byte) 0;
        if (wasDeserialized) {
            NinePatchChunk chunk = new NinePatchChunk();
            // Each count is one signed byte; the x and y counts must be nonzero and even or
            // checkChunkSize throws RuntimeException, while the colors count is not checked.
            chunk.xDivs = new int[buf.get()];
            chunk.yDivs = new int[buf.get()];
            chunk.colors = new int[buf.get()];
            checkChunkSize(chunk.xDivs.length);
            checkChunkSize(chunk.yDivs.length);
            // These two ints are skipped without being stored.
            buf.getInt();
            buf.getInt();
            chunk.padding.left = buf.getInt();
            chunk.padding.right = buf.getInt();
            chunk.padding.top = buf.getInt();
            chunk.padding.bottom = buf.getInt();
            // One more skipped int; the three arrays follow in x, y, colors order.
            buf.getInt();
            readInts(chunk.xDivs, buf);
            readInts(chunk.yDivs, buf);
            readInts(chunk.colors, buf);
            return chunk;
        }
        return null;
    }
}
