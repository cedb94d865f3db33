/*
 * Lets the user pick what one list widget shows: a fixed Home entry, a fixed Recent reminders
 * entry, or any note group. onCreate reads the widget id and that widget's stored group id, builds
 * the list, then asks NoteServiceClient for the groups asynchronously, and the adapter redraws
 * when they arrive. Tapping a row broadcasts action_check_groups_for_result to
 * ListAppWidgetProvider with the chosen id, name and widget id, then closes the screen. The
 * provider then saves the choice and redraws the widget.
 */
package cn.norvavio.note.appwidget.list_widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.main.group.GroupDateComparator;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListAppWidgetGroupsActivity extends
		Activity implements View.OnClickListener {
	// 组列表
	private List<NoteGroup> groups;
	// 服务提供对象
	private NoteServiceClient noteServiceClient;
	// 当前选中的组id
	private String currentGroupId;
	private ListView listView;
	private GroupsAdapter adapter;
	/**
	 * Outer area of the layout; tapping it calls finish() through onClick.
	 */
	private RelativeLayout groupLayout;
	// 桌面组件id
	private int appWidgetId;

	// 前两项固定为首页和最近提醒,其后为各个组
	private class GroupsAdapter extends BaseAdapter {
		/**
		 * Stays 0 until loadGroups has assigned the list, so not even the two fixed rows show
		 * before then; with 5 groups it returns 7.
		 */
		@Override
		public int getCount() {
			if (groups == null) {
				return 0;
			}
			return groups.size() + 2;
		}

		/**
		 * Positions 0 and 1 are the fixed entries and have no NoteGroup, so callers get null
		 * there; position 2 maps to the first group.
		 */
		@Override
		public NoteGroup getItem(int position) {
			if (position < 2) {
				return null;
			}
			return groups.get(position - 2);
		}

		/**
		 * The id equals the position, which the click listener relies on to spot the fixed rows by
		 * ids 0 and 1.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView when given, so every branch sets the check mark's visibility to
		 * clear state left over from a reused row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ListAppWidgetGroupsActivity.this).inflate(
						R.layout.list_app_widget_groups_item, null);
			}
			TextView nameText = (TextView) convertView.findViewById(R.id.name);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
			ImageView checkImage = (ImageView) convertView
					.findViewById(R.id.check);
			if (position == 0) {
				nameText.setText(getResources().getText(
						R.string.app_widget_home));
				iconView.setImageResource(R.drawable.home_tab_icon_list);
				if (ListAppWidgetProvider.HOME_NOTE_GROUP_ID
						.equals(currentGroupId)) {
					checkImage.setVisibility(View.VISIBLE);
				} else {
					checkImage.setVisibility(View.GONE);
				}
			} else if (position == 1) {
				nameText.setText(getResources().getText(
						R.string.app_widget_calendar_recent));
				iconView.setImageResource(R.drawable.home_tab_icon_remind);
				if (ListAppWidgetProvider.CALENDAR_RECENT_NOTE_GROUP_ID
						.equals(currentGroupId)) {
					checkImage.setVisibility(View.VISIBLE);
				} else {
					checkImage.setVisibility(View.GONE);
				}
			} else {
				if (getItem(position) != null) {
					nameText.setText(getItem(position).getName());
				}
				// Icons cycle through three drawables counted from the end of the list, so the
				// last group always gets (count - (count - 1)) % 3 = 1, group_type_2; with 7 rows,
				// position 2 gives 5 % 3 = 2, group_type_3.
				switch ((getCount() - position) % 3) {
				case 0:
					iconView.setImageResource(
							R.drawable.group_type_1);
					break;
				case 1:
					iconView.setImageResource(
							R.drawable.group_type_2);
					break;
				case 2:
					iconView.setImageResource(
							R.drawable.group_type_3);
					break;
				default:
					break;
				}
				if (getItem(position).getId().equals(currentGroupId)) {
					checkImage.setVisibility(View.VISIBLE);
				} else {
					checkImage.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	// 载入所有的组
	private void loadGroups() {
		// A fresh empty list is set before the request, and the loaded groups are later copied
		// into this same list instead of replacing it.
		groups = new ArrayList<NoteGroup>();
		if (noteServiceClient == null) {
			noteServiceClient = NoteServiceClient.getInstance();
		}
		noteServiceClient
				.readGroups(new NoteServiceClient.ClientCallbackAdapter<List<NoteGroup>>() {
					@Override
					public void onDeliverData(final List<NoteGroup> groups) {
						// The delivered list is sorted first; the clear, addAll and
						// notifyDataSetChanged then run together inside the Runnable posted to
						// EventCenter.
						Collections.sort(groups, new GroupDateComparator());
						EventCenter.getInstance().post(new Runnable() {
							@Override
							public void run() {
								ListAppWidgetGroupsActivity.this.groups
										.clear();
								ListAppWidgetGroupsActivity.this.groups
										.addAll(groups);
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	// 载入视图
	private void initViews() {
		listView = (ListView) findViewById(R.id.list_widget_group_listview);
		groupLayout = (RelativeLayout) findViewById(R.id.list_widget_group_layout);
		groupLayout.setOnClickListener(this);
		// The adapter must exist before loadGroups runs, since its callback calls
		// adapter.notifyDataSetChanged().
		adapter = new GroupsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				Intent intent;
				// For the fixed rows the name extra carries the same constant as the id; the
				// provider stores it as the name and shows a string resource in its place.
				if (id == 0l) {
					intent = new Intent(ListAppWidgetGroupsActivity.this,
							ListAppWidgetProvider.class);
					intent.setAction(ListAppWidgetProvider.action_check_groups_for_result);
					intent.putExtra(ListAppWidgetProvider.NOTE_GROUP_ID,
							ListAppWidgetProvider.HOME_NOTE_GROUP_ID);
					intent.putExtra(
							ListAppWidgetProvider.INTENT_NOTE_GROUP_NAME,
							ListAppWidgetProvider.HOME_NOTE_GROUP_ID);
					intent.putExtra(ListAppWidgetProvider.APPWIDGET_ID,
							appWidgetId);
					sendBroadcast(intent);
					finish();
				} else if (id == 1l) {
					intent = new Intent(ListAppWidgetGroupsActivity.this,
							ListAppWidgetProvider.class);
					intent.setAction(ListAppWidgetProvider.action_check_groups_for_result);
					intent.putExtra(ListAppWidgetProvider.NOTE_GROUP_ID,
							ListAppWidgetProvider.CALENDAR_RECENT_NOTE_GROUP_ID);
					intent.putExtra(
							ListAppWidgetProvider.INTENT_NOTE_GROUP_NAME,
							ListAppWidgetProvider.CALENDAR_RECENT_NOTE_GROUP_ID);
					intent.putExtra(ListAppWidgetProvider.APPWIDGET_ID,
							appWidgetId);
					sendBroadcast(intent);
					finish();
				} else {
					intent = new Intent(ListAppWidgetGroupsActivity.this,
							ListAppWidgetProvider.class);
					intent.setAction(ListAppWidgetProvider.action_check_groups_for_result);
					// Rows from position 2 on send the real group id and name taken from the
					// adapter.
					String group_id = adapter.getItem(position).getId();
					intent.putExtra(ListAppWidgetProvider.NOTE_GROUP_ID,
							group_id);
					intent.putExtra(
							ListAppWidgetProvider.INTENT_NOTE_GROUP_NAME,
							adapter.getItem(position).getName());
					intent.putExtra(ListAppWidgetProvider.APPWIDGET_ID,
							appWidgetId);
					sendBroadcast(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is applied after super.finish(); back presses and outside taps also
		// go through here, so every close path uses the same push-down transition.
		overridePendingTransition(0, R.anim.activity_push_down);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_widget_group_layout:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_push_in, 0);
		setContentView(R.layout.list_app_widget_groups);
		Intent intent = getIntent();
		// Falls back to -1 when the extra is missing; getGroupId then stores and returns Home if
		// nothing is saved for that id.
		appWidgetId = intent.getIntExtra(ListAppWidgetProvider.APPWIDGET_ID,
				-1);
		currentGroupId = ListAppWidgetProvider.getGroupId(appWidgetId);
		initViews();
		loadGroups();
	}
}
