/*
 * Maps a home tab index to its icon pair and its statistics name; both arrays use the same order,
 * 0 to 3.
 */
package cn.norvavio.note.main;

import cn.norvavio.note.R;
import cn.norvavio.note.main.pager.ThemedImageView;

/**
 * Per home tab (0 notes, 1 remind, 2 group, 3 me): its icons and the name used in statistics.
 */
public class TabNames {
    private static final String[] NAMES = {"default", "remind", "group", "me"};

    private static final int[][] ICONS = {
            {R.drawable.main_tab_note, R.drawable.main_tab_note_selected},
            {R.drawable.main_tab_remind, R.drawable.main_tab_remind_selected},
            {R.drawable.main_tab_group, R.drawable.main_tab_group_selected},
            {R.drawable.main_tab_me, R.drawable.main_tab_me_selected},
    };

    public static void saveTabImage(int position, ThemedImageView image) {
        // Out-of-range positions leave the image untouched.
        if (position < 0 || position >= ICONS.length) {
            return;
        }
        // The plain drawable first, then the _selected one.
        image.setIcons(ICONS[position][0], ICONS[position][1]);
    }

    public static String nameOf(int tab) {
        if (tab < 0 || tab >= NAMES.length) {
            // Unknown tabs get an empty name.
            return "";
        }
        return NAMES[tab];
    }
}
