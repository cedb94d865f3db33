/*
 * Orders note groups by date, newest first.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.model.NoteGroup;

import java.util.Comparator;

public class GroupDateComparator implements Comparator<NoteGroup> {

    @Override
    public int compare(NoteGroup group, NoteGroup comparedGroup) {
        long date = group.getDate();
        long comparedDate = comparedGroup.getDate();

        // Comparing explicitly instead of subtracting avoids overflow with long dates.
        if (date < comparedDate) {
            return 1;
        } else if (date > comparedDate) {
            return -1;
        } else {
            return 0;
        }
    }

}
