/*
 * Turns a count into a bucket label for statistics.
 */
package cn.norvavio.note.base.stat;

public class StatRanges {

	/**
	 * Upper bounds are inclusive: 10 gives "1-10", 11 gives "10-20" and 51 gives "more".
	 */
	public static final String rangeLabel(int value) {
		String range = "more";
		if (value == 0) {
			range = "0";
		} else if (value == 1) {
			range = "1";
		} else if (value <= 10) {
			range = "1-10";
		} else if (value <= 20) {
			range = "10-20";
		} else if (value <= 50) {
			range = "20-50";
		}
		return range;
	}
}
