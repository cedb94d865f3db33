/*
 * Lets callers set the search keyword, manage listeners, reload the note list and release
 * resources.
 */
package cn.norvavio.note.search.index;

import cn.norvavio.note.base.Callback;

public interface SearchController {

    void destroy();

    void reload(Callback<Boolean> callback);

    void removeListener(SearchCallback searchCallback);

    void setKeyword(String keyword);

    void addListener(SearchCallback searchCallback);
}
