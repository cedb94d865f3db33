/*
 * parse reads the reply's summaries array and creates one NoteSummary per element with id, title,
 * summary text and thumbnail, in array order. Title and summary have setters, so a caller can
 * replace them after parsing, while id and thumbnail stay as read.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Title, summary and thumbnail of the requested notes.
 */
public class NoteSummaryList {
    private List<NoteSummary> summaries = new ArrayList<>();

    public static NoteSummaryList parse(JsonObjectWrapper obj) {
        NoteSummaryList list = new NoteSummaryList();
        JsonArrayWrapper array = obj.optJSONArray("summaries");
        // A reply without the array gives an empty list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes the cast throw ClassCastException, and the whole
                // parse fails.
                JsonObjectWrapper item = (JsonObjectWrapper) array.get(i);
                NoteSummary summary = new NoteSummary();
                summary.noteId = item.optString("noteId");
                summary.title = item.optString("title");
                summary.summary = item.optString("summary");
                summary.thumbnail = item.optString("thumbnail");
                list.summaries.add(summary);
            }
        }
        return list;
    }

    public List<NoteSummary> getItems() {
        return summaries;
    }

    /**
     * One note's summary entry; only title and summary can change after parsing.
     */
    public static class NoteSummary {
        private String noteId;
        private String title;
        private String summary;
        private String thumbnail;

        public String getNoteId() {
            return noteId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }
}
