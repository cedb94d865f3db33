/*
 * Supplies the widget list's RemoteViewsFactory: each bind gets a ListAppWidgetViewsFactory for
 * the intent's widget id (-1 if absent), built with the application context.
 */
package cn.norvavio.note.appwidget.list_widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListAppWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(
				ListAppWidgetProvider.APPWIDGET_ID,
				-1);
		return new ListAppWidgetViewsFactory(this.getApplicationContext(),
				appWidgetId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
