/*
 * Receives search events: a start, zero or more matching results, then an end.
 */
package cn.norvavio.note.search.index;

import cn.norvavio.note.search.SearchResult;

public interface SearchCallback {

    /**
     * 搜索启动回调
     */
    void onSearchStart();

    /**
     * 搜索结果回调
     */
    void onResult(SearchResult result);

    /**
     * 搜索结束回调
     */
    void onSearchEnd();
}
