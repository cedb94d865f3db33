/*
 * Builds the widget's RemoteViews: the frame layout with its click targets, and one row per note
 * for the list's factory. Each frame method attaches a PendingIntent whose data URI contains the
 * widget id, so intents of different instances stay distinct. buildItem assembles a row from
 * helpers that toggle shared views. It sets the text first, then either reminder time and date for
 * a Recent reminders widget, or the star or note date for others. It then adds the thumbnail and
 * ends with a fill-in intent that completes the list's click template.
 */
package cn.norvavio.note.appwidget.list_widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.util.DateFormats;

import cn.norvavio.note.R;
import cn.norvavio.note.StartActivity;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.main.notelist.DateImageHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListAppWidgetRemoteViews extends RemoteViews
{
    private Context context;
    
    /**
     * Reminder time colors, resolved once here and used by showRemind.
     */
    private int completedColor;
    private int uncompletedColor;
    
    public ListAppWidgetRemoteViews(Context context) {
        super(context.getPackageName(), R.layout.list_app_widget);
        this.context = context;
        AppWidgetManager.getInstance(context);
        this.completedColor = this.context.getResources().getColor(
				R.color.note_list_item_remind_time_completed_color);
		this.uncompletedColor = this.context.getResources().getColor(
				R.color.note_list_item_remind_time_uncompleted_color);
    }
    
    /**
     * 设置星标
     * @param view 视图
     */
	private void showStarIcon(final RemoteViews view) {
		// The star and the date group share one slot; showing one hides the other.
		view.setViewVisibility(R.id.note_list_star, View.VISIBLE);
		view.setViewVisibility(R.id.note_list_date_group, View.GONE);
	}
	
	/**
	 * 显示日期
	 * @param view 视图
	 * @param currentTimeInMillis 日期
	 */
	private void showDate(final RemoteViews view, final long currentTimeInMillis) {
	    
        view.setViewVisibility(R.id.note_list_star, View.GONE);
        view.setViewVisibility(R.id.note_list_date_group, View.VISIBLE);
        
        // The month is Calendar.MONTH plus one, and each two-digit value becomes two digit images:
        // day 27 gives 2 and 7, day 5 gives a zero image then 5.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(currentTimeInMillis);
        //获取月和日
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (month < 10)
        {
            view.setImageViewResource(R.id.month_number_1, R.drawable.public_number_0);
        }else
        {
            view.setImageViewResource(R.id.month_number_1, DateImageHelper.getNumberDrawable(month / 10));
            month %= 10;
        }
        view.setImageViewResource(R.id.month_number_2, DateImageHelper.getNumberDrawable(month));

        if (day < 10)
        {
            view.setImageViewResource(R.id.day_number_1, R.drawable.public_number_0);
        }else
        {
            view.setImageViewResource(R.id.day_number_1, DateImageHelper.getNumberDrawable(day / 10));
            day %= 10;
        }
        view.setImageViewResource(R.id.day_number_2, DateImageHelper.getNumberDrawable(day));
	}
	
	/**
	 * 笔记文字部分
	 * @param bean 笔记
	 */
	private void showNoteText(final RemoteViews view, final NoteInfo bean)
	{
		String title = bean.getTitle();
		String summary = bean.getSummary();
		// Shows the summary and hides the reminder row; showRemind later reverses both for Recent
		// reminders rows, so buildItem must call this first.
		view.setViewVisibility(R.id.summary, View.VISIBLE);
		view.setViewVisibility(R.id.remind_status_layout, View.GONE);
		// With neither title nor summary, the title shows the default image text only when a
		// thumbnail exists, otherwise an empty string.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(summary)) {
			view.setViewVisibility(R.id.title, View.VISIBLE);
			view.setTextViewText(R.id.title,
					TextUtils.isEmpty(bean.getThumbnail()) ? "" :
							context.getResources().getString(R.string.note_img_default_info));
			view.setViewVisibility(R.id.summary, View.GONE);
        } else {
        	view.setViewVisibility(R.id.summary, View.VISIBLE);
            if (TextUtils.isEmpty(title)) {
            	boolean	hasThumb = !TextUtils.isEmpty(bean.getThumbnail());
				int maxCount = DateImageHelper.getContentWidth(
						context, hasThumb);
				// 无标题时,用摘要的第一行作为标题
				int lineEnd = DateImageHelper.measureLineEnd(context, summary, maxCount);
				// If measureLineEnd returns 12 for a 30-character summary, the title gets
				// characters 0 to 11 and the summary the other 18; if all of it fits, it becomes
				// the title and the summary row is hidden.
				if (lineEnd < summary.length()) {
					view.setTextViewText(R.id.title, summary.substring(0, lineEnd));
					view.setTextViewText(R.id.summary, summary.substring(lineEnd));
				} else {
					view.setTextViewText(R.id.title, summary);
					view.setViewVisibility(R.id.summary, View.GONE);
				}
            } else {
            	view.setTextViewText(R.id.title, title);
				view.setTextViewText(R.id.summary, summary);
            }
        }
	}
	
	private void showRemind(final RemoteViews view, final NoteProperty property)
	{
		view.setViewVisibility(R.id.summary, View.GONE);
		view.setViewVisibility(R.id.remind_status_layout, View.VISIBLE);
		// Only the time of day is shown, as HH:mm; the date part comes from showDate in buildItem.
		long millis = property.getRemindTime();
		view.setTextViewText(R.id.remind_time,
				DateFormats.format(new Date(millis),
						"HH:mm"));
		int state = property.getRemindState();
		// State 0 uses the completed color and hides the icon, state 1 the uncompleted color and
		// shows it; other states leave both unchanged.
		switch (state) {
		case 0:
			view.setTextColor(R.id.remind_time, completedColor);
			view.setViewVisibility(R.id.remind_complete_icon, View.GONE);
			break;
		case 1:
			view.setTextColor(R.id.remind_time, uncompletedColor);
			view.setViewVisibility(R.id.remind_complete_icon, View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 配图部分
	 * @param view 视图
	 * @param bean 笔记
	 */
	private void showThumbnail(final RemoteViews view, final NoteInfo bean)
	{
		final String image = bean.getThumbnail();
        if (TextUtils.isEmpty(image)) {
            view.setViewVisibility(R.id.thumbnail, View.GONE);
        } else {
        	view.setViewVisibility(R.id.thumbnail, View.VISIBLE);
			File imageFile = new File(
					FileUtils.getThumbnailsDir(AppBase.getInstance()),
					image);
			// Decodes the file from the thumbnails directory each time a row is built, and the
			// bitmap travels inside the RemoteViews.
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile
					.getAbsolutePath());
			view.setImageViewBitmap(R.id.thumbnail, bitmap);
        }
	}
    
    /**
     * Returns a fresh empty-item layout; the position is not used.
     */
    public RemoteViews getEmptyView(int position) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.list_app_widget_list_empty_item);
        return view;
    }
    
	public RemoteViews buildItem(Note note, String group_id, String group_name, int appWidgetId) {
		if (note == null) {
			return null;
		}
		long time;
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.list_app_widget_listitem);
		// 显示笔记文字部分
		showNoteText(view, note.getInfo());
		// Recent reminders widgets show reminder time and date; other widgets show a star for
		// starred notes, otherwise the note's date.
		if (ListAppWidgetProvider.getGroupId(appWidgetId).equals(ListAppWidgetProvider.CALENDAR_RECENT_NOTE_GROUP_ID)) {
			// 显示提醒部分
			showRemind(view, note.getProperty());
			// 显示提醒日期
			time = note.getProperty().getRemindTime();
			showDate(view, time);
		} else {
			// 显示星标
			if (note.getProperty().getStar() != 0)
			{
				showStarIcon(view);
			}
			else 
			{
				// 显示笔记日期
				time = note.getInfo().getTime();
				showDate(view, time);
			}
		}
		
		// 显示配图
		showThumbnail(view, note.getInfo());
		Intent intent = new Intent();
		intent.putExtra(ListAppWidgetProvider.APPWIDGET_ID, appWidgetId);
		intent.putExtra("NOTE_BEAN_ID", note.getInfo().getId());
		intent.putExtra(ListAppWidgetProvider.NOTE_GROUP_ID, group_id);
		intent.putExtra(ListAppWidgetProvider.INTENT_NOTE_GROUP_NAME, group_name);
		// The extras here are merged into the template set by setListAdapter, so a tap opens
		// StartActivity with action start_edit_note plus this note's id, group and widget id.
		view.setOnClickFillInIntent(R.id.list_app_widget_item_layout, intent);
		return view;
	}
	
	public void setNewNoteButton(int appWidgetId, String group_id, String group_name) {
	    Intent intent = new Intent(context, StartActivity.class);
	    // The widget id in the data URI keeps intents of different widgets unequal; with request
	    // code appWidgetId and FLAG_UPDATE_CURRENT, each widget keeps its own PendingIntent, and
	    // its extras are refreshed on every rebuild.
	    intent.setData(Uri.withAppendedPath(Uri.parse("uri://widget/id/"),
	            String.valueOf(appWidgetId)));
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("start_new_note");
	    intent.putExtra(ListAppWidgetProvider.NOTE_GROUP_ID, group_id);
        intent.putExtra(ListAppWidgetProvider.INTENT_NOTE_GROUP_NAME, group_name);
        intent.putExtra(ListAppWidgetProvider.APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.list_widget_new_note, pendingIntent);
	}
	
	public void setListAdapter(int appWidgetId) {
	    Intent serviceIntent = new Intent(context, ListAppWidgetService.class);
	    serviceIntent.putExtra(ListAppWidgetProvider.APPWIDGET_ID,
				appWidgetId);
	    // Using the intent's own URI as its data makes the service intent differ per widget,
	    // because extras are ignored when intents are compared; each widget id then gets its own
	    // factory.
	    serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
	    this.setRemoteAdapter(R.id.list_widget_listview, serviceIntent);

		Intent clickIntent = new Intent(context, StartActivity.class);
		clickIntent.setData(Uri.withAppendedPath(Uri.parse("uri://widget/id/"),
				String.valueOf(appWidgetId)));
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		clickIntent.setAction("start_edit_note");
		clickIntent.putExtra(ListAppWidgetProvider.APPWIDGET_ID, appWidgetId);
		PendingIntent clickPI = PendingIntent.getActivity(context,
				appWidgetId, clickIntent, 0);
	    this.setPendingIntentTemplate(R.id.list_widget_listview, clickPI);
	}
	
	public void setGroupButton(int appWidgetId) {
	    // Opens the group picker for this widget when the group title is tapped.
	    Intent intent = new Intent(context, cn.norvavio.note.appwidget.list_widget.ListAppWidgetGroupsActivity.class);
	    intent.setData(Uri.withAppendedPath(Uri.parse("uri://widget/id/"),
	            String.valueOf(appWidgetId)));
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ListAppWidgetProvider.APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.list_widget_group_textview, pendingIntent);
	}
	
	public void setLogoButton(int appWidgetId) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.setData(Uri.withAppendedPath(Uri.parse("uri://widget/id/"),
                String.valueOf(appWidgetId)));
        intent.setAction("start_main");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Launcher-style action, category and flags, so tapping the logo starts StartActivity the
        // way the app icon would.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.list_widget_logo_layout, pendingIntent);
	}
}
