/*
 * Display modes for a page: detailed view or list.
 */
package cn.norvavio.note.home;

public enum Mode {
	/**
	 * 页面的显示模式
	 */
	DETAIL, LIST;


}
