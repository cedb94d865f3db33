/*
 * Which documents a page shows: all, recycle bin, one group, or ungrouped.
 */
package cn.norvavio.note.home;

public enum PageCategory {

     /**
     * 所有文档，主页的所在类型
     */
    ALL,
    /**
     * 回收桶，也就是回收站
     */
    RECYCLE_BIN,

    /**
     * 分组
     */
    GROUP,
    /**
     * 未分组
     */
    NO_GROUP;
}
