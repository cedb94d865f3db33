/*
 * Darkens a color by subtracting 25 from each of red, green and blue, with a floor of 0: 128
 * becomes 103 and 10 becomes 0. Color.rgb rebuilds the color fully opaque, so any alpha is
 * dropped.
 */
package cn.norvavio.note.base.util;

import android.graphics.Color;

public class ColorDarkener {
	
    public static int darken(final int color) {
        int r = subtractClamped(Color.red(color), 25);
        int g = subtractClamped(Color.green(color), 25);
        int b = subtractClamped(Color.blue(color), 25);
        return Color.rgb(r, g, b);
    }

    private static int subtractClamped(final int colorComponent, final int subtrahend) {
        int result = colorComponent;
        if (result < subtrahend) {
            result = 0;
        } else {
            result -= subtrahend;
        }
        return result;
    }
	
}
