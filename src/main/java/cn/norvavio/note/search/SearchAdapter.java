/*
 * Shows search hits as note list rows, with the matched keyword coloured in the text. For each
 * result, bindTitle lays out the full content at the row's width and cuts it down to two lines,
 * chosen so that they contain the first keyword match. highlightKeyword then colours the match,
 * falling back to the longest prefix of the keyword that appears. One footer item is always
 * present and is collapsed or shown through setShowFooter. Row clicks go to a listener that
 * receives the data index.
 */
package cn.norvavio.note.search;

import androidx.recyclerview.widget.RecyclerView;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.main.notelist.DateImageHelper;

import com.bumptech.glide.Glide;

import java.io.File;

public class SearchAdapter extends LoadMoreListAdapter<SearchResult> {
    private static final String TAG="a";

    /**
     * Whether the loading footer takes space. It is read each time the footer is bound.
     */
    private boolean showFooter;
    private LoadMoreListAdapter.OnItemLongClickListener itemClickListener;

    private class FooterViewHolder extends ClickViewHolder{
        public FooterViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Measures text with the title view's own paint at the given width, so line breaks match what
     * the view will draw.
     */
    private StaticLayout createLayout(TextView tv, String title, int contentWidth){
        return new StaticLayout(title, tv.getPaint(), contentWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0F,
                0.0F, false);
    }

    /**
     * Makes a case-insensitive match of the keyword, or failing that of its longest prefix that
     * appears, and colours only that first occurrence.
     */
    private void highlightKeyword(TextView textView,String text,String keyword){
        LogUtil2.error(TAG,"setText:"+text);
        final SpannableString s = new SpannableString(text);
        Object span = new ForegroundColorSpan(ITheme.getColor(R.color.search_content_high_color
                , ITheme.TxtColor.five));
        int step=keyword.length();
        String txtLow=text.toLowerCase();
        String keyLow=keyword.toLowerCase();
        int index;
        // For example, with keyword "notes" and text "my note": "notes" is not found, so step
        // becomes 4, "note" is found at 3, and characters 3 to 7 are coloured. If not even the
        // first character appears, the loop ends with index -1 and the text is set plain.
        do {
            //逐步缩短关键字前缀直到匹配
            keyLow=keyLow.substring(0, step);
            index = txtLow.indexOf(keyLow);
            step--;
        } while (index < 0 && step > 0);//没有找到子串
        if(index>=0) {
            s.setSpan(span, index, index + keyLow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }else{
            textView.setText(text);
        }
    }

    private void bindThumbnail(ResultViewHolder viewHolder,NoteInfo noteInfo){
        String thumbPath =noteInfo.getThumbnail();
        // Visibility is set on both branches because row holders are recycled and may keep the
        // previous row's state.
        if (TextUtils.isEmpty(thumbPath)) {
            viewHolder.thumbnailView.setVisibility(View.GONE);
        } else {
            viewHolder.thumbnailView.setVisibility(View.VISIBLE);
            // The stored thumbnail value is a name relative to the thumbnails directory, not a
            // full path.
            File thumbFile = new File(FileUtils.getThumbnailsDir(AppBase.getInstance()), thumbPath);
            com.bumptech.glide.DrawableTypeRequest<String> builder =
                    Glide.with(AppBase.getInstance())
                            .load(thumbFile.getAbsolutePath());
            // The image is centre-cropped, with a loading placeholder shown while Glide fetches it
            // and a separate drawable shown if loading fails.
            builder.centerCrop();
            builder.placeholder(R.drawable.note_thumbnail_loading);
            builder.error(R.drawable.note_thumbnail_load_error);
            builder.into(viewHolder.thumbnailView);
        }
    }

    private void bindTitle(ResultViewHolder viewHolder,SearchResult result) {
        // The available width depends on whether a thumbnail takes part of the row. That width
        // must match bindThumbnail's visibility rule, which uses the same emptiness test.
        boolean hasThumb=!TextUtils.isEmpty(result.getNote().getInfo().getThumbnail());
        int maxWidth= DateImageHelper.getContentWidth(viewHolder.titleView.getContext(),hasThumb);
        //设置摘要
        StaticLayout layout=createLayout(viewHolder.titleView,result.getContent()
                ,maxWidth);
        int lineCount=layout.getLineCount();
        String temp;
        // The title view shows at most two lines and does not ellipsize, so the text is cut here
        // to about two laid-out lines.
        if(lineCount<=2){
            temp=result.getContent();
        }else{
            int line2End=layout.getLineEnd(1);
            // Looks for the first case-insensitive match in the full content. If the keyword ends
            // within the first two lines, those two lines are used.
            int startH=result.getContent().toLowerCase().indexOf(result.getKeyword().toLowerCase());
            int endH=startH+result.getKeyword().length();
            if(endH>line2End){
                int start=0;
                int end=0;
                int startIndex=lineCount-1;
                int endIndex=lineCount-1;
                for(int i=0;i<lineCount;i++){
                    int lineEnd=layout.getLineEnd(i);
                    if(lineEnd>=startH){
                        startIndex= (i==startIndex)?i-1:i;
                        endIndex=((i>=lineCount-2)?endIndex:i+1);//在最后两行时以末行结束
                        start=layout.getLineStart(startIndex);
                        end=layout.getLineEnd(endIndex);
                        break;
                    }
                }
                temp=result.getContent().substring(start,end);
            }else{
                temp=result.getContent().substring(0, line2End);
            }
        }
        // The cut text is highlighted, not the full content, so span offsets refer to what is
        // actually displayed.
        highlightKeyword(viewHolder.titleView,temp,result.getKeyword());
    }

    /**
     * Despite the type name, this listener is called on a plain row click, from
     * ResultViewHolder.onItemClick.
     */
    public void setItemClickListener(LoadMoreListAdapter.OnItemLongClickListener l) {
        this.itemClickListener =l;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_list_item, parent, false);
        return new ResultViewHolder(itemView);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResultViewHolder viewHolder=(ResultViewHolder)holder;
        SearchResult result=getItem(position);
        NoteInfo noteInfo=result.getNote().getInfo();
        bindTitle(viewHolder,result);
        bindThumbnail(viewHolder,noteInfo);
        DateImageHelper.setDateDrawables(viewHolder.monthDigit2View, viewHolder.monthDigit1View, viewHolder.dayDigit2View, viewHolder.dayDigit1View, noteInfo.getTime());
        // Theme colours and drawables are applied again on every bind, so recycled rows follow the
        // current theme.
        viewHolder.titleView.setTextColor(ITheme.getColor(R.color.note_list_item_title_color,ITheme.TxtColor.two));
        viewHolder.dividingLineView.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        viewHolder.dateLineView.setImageDrawable(ITheme.getDrawable(R.drawable.note_list_item_data_line, ITheme.TxtColor.one));
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_footer, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    protected void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Collapsing the height to 0 as well as setting GONE keeps the footer as an item that
        // takes no space.
        holder.itemView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        lp.height=showFooter?ViewGroup.LayoutParams.WRAP_CONTENT:0;
        holder.itemView.setLayoutParams(lp);
    }

    @Override
    protected int getFooterItemCount() {
        // The footer slot always exists, so setShowFooter can always refresh footer index 0.
        return 1;
    }

    public void setShowFooter(boolean b) {
        showFooter=b;
        // Rebinds the footer so that bindFooterViewHolder applies the new visibility and height.
        notifyFooterItemChanged(0);
    }


    /**
     * Uses the first item's keyword as the keyword of the whole list and returns null when the
     * list is empty. SearchActivity relies on every item sharing one keyword, and its onResult
     * keeps that true by clearing the list whenever the keyword changes.
     */
    public String getKeyword(){
        return (getContentItemCount()>0)?getItem(0).getKeyword():null;
    }

    private class ResultViewHolder extends LoadMoreListAdapter.ClickViewHolder{
        ImageView dateLineView;
        View dividingLineView;
        TextView titleView;
        ImageView thumbnailView;
        ImageView monthDigit2View;
        ImageView monthDigit1View;
        ImageView dayDigit2View;
        ImageView dayDigit1View;
        public ResultViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            // Multi-line, capped at two lines, with no ellipsis. bindTitle supplies text already
            // cut to fit.
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            titleView.setEllipsize(null);
            itemView.findViewById(R.id.summary).setVisibility(View.GONE);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            dayDigit2View = (ImageView) itemView.findViewById(R.id.day_number_2);
            dayDigit1View = (ImageView) itemView.findViewById(R.id.day_number_1);
            monthDigit2View = (ImageView) itemView.findViewById(R.id.month_number_2);
            monthDigit1View = (ImageView) itemView.findViewById(R.id.month_number_1);
            itemView.findViewById(R.id.note_list_date_group);
            dateLineView=(ImageView) itemView.findViewById(R.id.note_list_date_line);
            dividingLineView=itemView.findViewById(R.id.list_item_dividing_line);
            // The holder itself is the click listener, so row clicks reach onItemClick below with
            // an adapter position.
            itemView.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(View view, int position) {
            if(itemClickListener!=null){
                // The header count is subtracted so the listener receives an index that getItem
                // accepts.
                itemClickListener.onItemLongClick(view,position-getHeaderItemCount());
            }
        }

    }
}
