/*
 * Five skin background colors as ARGB ints; colorForIndex turns an ordinal into its color value.
 */
package cn.norvavio.note.common.bean;

public enum SkinColor {
    WHITE(0xFFFFFFFF),
    BLUE(0xFFE7F5FA),
    YELLOW(0xFFFCF2E0),
    PINK(0xFFFFF0F0),
    GREEN(0xFFECF7D5);


    /**
     * 颜色值
     */
    private final int color;

    private SkinColor(final int color) {
        this.color = color;
    }

    /**
     * @return the color
     */
    public int getColor() {
        return this.color;
    }

    /**
     * Matches idx against each constant's ordinal, so 2 gives YELLOW's value; an unknown index
     * returns -1, which is the same int as WHITE's 0xFFFFFFFF.
     */
    public static int colorForIndex(int idx) {
        if (idx == WHITE.ordinal()) {
            return WHITE.getColor();
        } else if (idx == BLUE.ordinal()) {
            return BLUE.getColor();
        } else if (idx == YELLOW.ordinal()) {
            return YELLOW.getColor();
        } else if (idx == PINK.ordinal()) {
            return PINK.getColor();
        } else if (idx == GREEN.ordinal()) {
            return GREEN.getColor();
        }

        return -1;
    }
}
