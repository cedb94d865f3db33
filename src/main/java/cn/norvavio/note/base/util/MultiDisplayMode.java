/*
 * Declares two display modes, normal and padCoordinator, as plain constants without behavior.
 */
package cn.norvavio.note.base.util;

public enum MultiDisplayMode { normal, padCoordinator }
