/*
 * Holds one search hit: the matched note, the text to show for it, and the keyword that produced
 * it. The keyword lets the activity and adapter tell current hits from stale ones.
 */
package cn.norvavio.note.search;

import cn.norvavio.note.model.Note;

public class SearchResult {
    private Note note;
    private String content;
    private String keyword;
    public SearchResult(Note note, String content, String keyword){
        this.note = note;
        this.content = content;
        this.keyword = keyword;
    }
    public String getContent(){
        return content;
    }
    public String getKeyword(){
        return keyword;
    }
    public Note getNote(){
        return note;
    }
}
