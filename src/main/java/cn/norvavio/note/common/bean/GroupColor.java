/*
 * Palette of eight ARGB group colors, picked by index through colorForIndex, which maps each index
 * to a constant and falls back to the first color.
 */
package cn.norvavio.note.common.bean;

public enum GroupColor {
    BLUE(0xFF90DDF9),
    RED(0xFFFDA0A0),
    ORANGE(0xFFFFB89B),
    YELLOW(0xFFFCD689),
    GREEN(0xFFC0DC89),
    PINK(0xFFF0B5FB),
    PURPLE(0xFFA5ACFF),
    GRAY(0xFFD0D5DB);


    /**
     * 颜色值
     */
    private final int color;

    private GroupColor(final int color) {
        this.color = color;
    }

    /**
     * @return the color
     */
    public int getColor() {
        return this.color;
    }

    /**
     * Indexes 0 to 7 follow declaration order, so 3 gives YELLOW's value; any other index,
     * negative or above 7, keeps the BLUE default and returns BLUE's value.
     */
    public static int colorForIndex(int idx) {
        GroupColor color = BLUE;
        if (idx == 0) {
            color = BLUE;
        } else if (idx == 1) {
            color = RED;
        } else if (idx == 2) {
            color = ORANGE;
        } else if (idx == 3) {
            color = YELLOW;
        } else if (idx == 4) {
            color = GREEN;
        } else if (idx == 5) {
            color = PINK;
        } else if (idx == 6) {
            color = PURPLE;
        } else if (idx == 7) {
            color = GRAY;
        }

        return color.getColor();
    }

}
