/*
 * Lists places where the user can report harmful content. Entries come from the report_enter_items
 * array of config item 1836, parsed by Gson into ReportItem objects. When the config is missing or
 * yields nothing, a single built-in entry from string resources is used. Tapping a row asks for
 * consent in a dialog and, on agreement, opens the entry's URL with an ACTION_VIEW intent.
 */
package cn.norvavio.note.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.util.ToastUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import config.ConfigManager;

import config.ConfigData.ConfigItem;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReportBadContentActivity extends BaseActivity {

    private TextView titleView;
    private ImageView backButton;
    private ListView reportListView;
    /**
     * Static, so it outlives any single activity instance. loadReportItems replaces or appends to
     * it, and click listeners look entries up here by position rather than through the adapter.
     */
    private static List<ReportItem> reportItems;
    static {
        reportItems = new ArrayList<ReportItem>();
    }

    /**
     * 设置列表信息
     */
    private void loadReportItems() {
        //读取配置
        ConfigManager configManager = ConfigManager.getInstance();
        // Looked up on every onCreate. When it returns null, reportItems keeps whatever an earlier
        // visit left in it.
        ConfigItem configItem = configManager.getConfigs().getConfig(1836);
        if (configItem != null) {
            JsonArray jsonArray = configItem.getJsonArray("report_enter_items");
            if (jsonArray != null) {
                // Only the @Expose fields (rawname and rawurl) are read; other keys in each array
                // element are ignored.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                Type type = new TypeToken<List<ReportItem>>() {
                }.getType();
                // Replaces the static list. An empty array yields an empty list, which the
                // fallback below handles.
                reportItems = gson.fromJson(jsonArray, type);
            }
        } else {
            Log.w("ReportBadContentActivity", "notes便签客户端-举报--蜂巢没有返回结果----");
        }

        //没有读取到配置就采用默认值
        if (reportItems == null || reportItems.size() == 0) {
            // If the config is present but its array is empty, the list is empty and one default
            // entry is appended. If the config is absent on a later visit, the previous list is
            // kept, and the default is added only when that list is empty, so it is never
            // duplicated.
            if (reportItems == null) {
                reportItems = new ArrayList<ReportItem>();
            }
            reportItems.add(new ReportItem(
                    getString(R.string.report_harmful_for_minors),
                    getString(R.string.report_enter_url)));
        }

        // The adapter keeps this list reference. If loadReportItems later replaces the static
        // list, this adapter does not see the change.
        ReportAdapter adapter = new ReportAdapter(this, reportItems);
        reportListView.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bar_content);
        ITheme.applyBackground(findViewById(R.id.root));
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setTextColor(ITheme.getTxtColor(R.color.kd_color_text_primary
                , ITheme.TxtColor.one));

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setImageDrawable(ITheme.getFillingDrawable
                (R.drawable.public_back, ITheme.FillingColor.ten));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        reportListView = findViewById(R.id.reportListView);

        loadReportItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stored as the row's tag so that recycled rows skip findViewById and re-theming.
     */
    private static class ViewHolder {
        TextView titleView;
        View lineView;
    }

    /**
     * Gson target for one element of the config array, and also built directly for the default
     * entry.
     */
    private static class ReportItem implements Serializable {
        @SerializedName ("rawname")
        @Expose
        public String rawname;
        @SerializedName ("rawurl")
        @Expose
        public String rawurl;

        public ReportItem(String rawname, String rawurl) {
            this.rawname = rawname;
            this.rawurl = rawurl;
        }
    }

    private static class ReportItemClickListener implements View.OnClickListener {

        /**
         * Created on the first tap and reused for later taps. getView makes a new listener on
         * every call, so the reuse lasts only until the row is bound again.
         */
        private CustomDialog dialog = null;
        private Context context;
        /**
         * Index into the static reportItems, fixed when getView created this listener.
         */
        private int position;

        public ReportItemClickListener(Context context, int position) {
            this.position = position;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            if (context == null) {
                return;
            }

            // Reads the static list at click time. An empty URL shows a toast instead of the
            // dialog.
            String rawurl = reportItems.get(position).rawurl;
            if (TextUtils.isEmpty(rawurl)) {
                ToastUtil.showToast("\u4e3e\u62a5\u7f51\u7ad9\u94fe\u63a5\u4e0d\u5b58\u5728");
                return;
            }
            showDialog(position);
        }

        private void showDialog(final int position) {
            // The position captured on first creation is built into the agree lambda. It always
            // equals this.position, since each listener has only one position.
            if (dialog == null) {
                dialog = new CustomDialog(context);
                dialog.setMessageRes(R.string.report_intent_other_browser);
                ReportItemClickListener listener = this;
                dialog.setPositiveButtonById
                        (R.string.public_agree, R.color.dialog_item_important_background, (dialogInterface, which) -> listener.onAgree(position, dialogInterface, which));
                // 取消
                dialog.setNegativeButtonById
                        (R.string.public_refuse, (dialogInterface, which) -> listener.onRefuse(dialogInterface, which));
                // Outside taps do not close the dialog, but the back key does.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
            }
            dialog.show();
        }

        private void onRefuse(DialogInterface dialog, int witch) {
            this.dialog.dismiss();
        }

        private void onAgree(final int position, DialogInterface dialog, int witch) {
            this.dialog.dismiss();
            // Parsing and launching are wrapped so that a malformed URL, or no app able to view it
            // (ActivityNotFoundException), is dropped without a message.
            try {
                Uri uri = null;
                uri = Uri.parse(reportItems.get(position).rawurl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The context is the activity passed in by the adapter, so no
                // FLAG_ACTIVITY_NEW_TASK is needed.
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adapts the list captured at construction. getView binds each row's title and attaches a
     * fresh click listener for its position.
     */
    private static class ReportAdapter extends BaseAdapter {

        private List<ReportItem> items;
        private Context context;
        private LayoutInflater inflater;

        ReportAdapter(Context context, List<ReportItem> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public ReportItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, and BaseAdapter does not report stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the layout_ attributes on the row's XML root are
                // not applied.
                view = inflater.inflate(R.layout.report_list_item, null);

                holder.titleView = (TextView) view.findViewById(R.id.titleTextView);
                holder.titleView.setTextColor(ITheme.getTxtColor
                        (R.color.kd_color_text_primary, ITheme.TxtColor.one));

                holder.lineView = view.findViewById(R.id.report_bad_content_line);
                // Theme colors are applied only when a row is first inflated; recycled rows keep
                // them.
                holder.lineView.setBackgroundColor(ITheme.getFillingColor
                        (R.color.kd_color_line_regular, ITheme.FillingColor.thirteen));

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Rebind on every call so recycled rows open their current item
            view.setOnClickListener(new ReportItemClickListener(context, position));
            // The title comes from the adapter's own list, while the click listener reads the
            // static list. Both are the same object unless reportItems is replaced later.
            ReportItem item = items.get(position);

            holder.titleView.setText(item.rawname);
            return view;
        }
    }
}
