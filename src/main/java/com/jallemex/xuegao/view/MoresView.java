/*
 * Builds the "more" screen as a LinearLayout holding a five-row list. The inner adapter stores
 * each row's title and a fixed id. The click listener dispatches on that id rather than on the row
 * position, opening the about or help screen, forcing an update check, or starting feedback. The
 * first row has a checkbox that reads and writes the app config's auto-download-on-non-WiFi flag.
 * Analytics page start and end events follow the view's visibility.
 */
package com.jallemex.xuegao.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jallemex.xuegao.R;
import com.jallemex.xuegao.activity.AboutActivity;
import com.jallemex.xuegao.activity.HelpActivity;
import com.jallemex.xuegao.activity.MainActivity;
import com.jallemex.xuegao.constant.StatisticsType;
import com.jallemex.xuegao.module.MyApp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoresView extends LinearLayout {
    private static final String TAG = "MoresFragment";

    private final Context mContext;
    private final ListView mListView;

    public MoresView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mores_view, this);

        mListView = (ListView) findViewById(R.id.lv_mores);

        mListView.setAdapter(new MoreListAdapter(context));

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id argument comes from getItemId, so it is the stored ItemId rather than the
                // position. For example, a tap at position 1 gives id 5 and calls onHelp. Row
                // order can therefore change without editing this dispatch.
                if (MoreListAdapter.MORE_ITEM_AUTO_DOWNLOAD_ON_NOT_WIFI == id) {
                    // 由该行的复选框处理
                } else if (MoreListAdapter.MORE_ITEM_ABOUT == id) {
                    onAbout();
                } else if (MoreListAdapter.MORE_ITEM_CHECK_UPDATE == id) {
                    onCheckUpdate();
                } else if (MoreListAdapter.MORE_ITEM_FEEDBACK == id) {
                    onFeedBack();
                } else if (MoreListAdapter.MORE_ITEM_HELP == id) {
                    onHelp();
                }
            }

        });


    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both INVISIBLE and GONE fall into the else branch and end the analytics page.
        if (visibility == View.VISIBLE) {
            MobclickAgent.onPageStart(StatisticsType.MORES_VIEW);
        } else {
            MobclickAgent.onPageEnd(StatisticsType.MORES_VIEW);
        }
    }

    /**
     * The item ids are separate from list positions. Their display order is set only by the order
     * in which the constructor adds rows.
     */
    private class MoreListAdapter extends BaseAdapter {
        public static final int MORE_ITEM_AUTO_DOWNLOAD_ON_NOT_WIFI = 1;
        public static final int MORE_ITEM_ABOUT = 2;
        public static final int MORE_ITEM_CHECK_UPDATE = 3;
        public static final int MORE_ITEM_FEEDBACK = 4;
        public static final int MORE_ITEM_HELP = 5;

        private final List<HashMap<String, Object>> mListItem;
        private final LayoutInflater mInflater;


        public MoreListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            mListItem = new ArrayList<HashMap<String, Object>>();

            // 第一项
            HashMap<String, Object> map;
            // Each row is a map with "ItemTitle" holding a String and "ItemId" holding an
            // autoboxed Integer. getView and getItemId cast these values on read, so the stored
            // types must stay as they are.
            map = new HashMap<String, Object>();
            map.put("ItemTitle", context.getString(R.string.more_item_auto_download_on_not_wifi));
            map.put("ItemId", MORE_ITEM_AUTO_DOWNLOAD_ON_NOT_WIFI);
            mListItem.add(map);

            map = new HashMap<String, Object>();
            map.put("ItemTitle", context.getString(R.string.more_item_help));
            map.put("ItemId", MORE_ITEM_HELP);
            mListItem.add(map);

            map = new HashMap<String, Object>();
            map.put("ItemTitle", context.getString(R.string.more_item_feedback));
            map.put("ItemId", MORE_ITEM_FEEDBACK);
            mListItem.add(map);

            map = new HashMap<String, Object>();
            map.put("ItemTitle", context.getString(R.string.more_item_check_update));
            map.put("ItemId", MORE_ITEM_CHECK_UPDATE);
            mListItem.add(map);

            // 最后一项
            map = new HashMap<String, Object>();
            map.put("ItemTitle", context.getString(R.string.more_item_about));
            map.put("ItemId", MORE_ITEM_ABOUT);
            mListItem.add(map);
        }

        public int getCount() {
            return mListItem.size();
        }

        /**
         * Returns the boxed position rather than the row map.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            // Unboxes the stored Integer and widens it to long. This is the id the click listener
            // compares against.
            return (Integer) mListItem.get(position).get("ItemId");
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is never reused, so every call inflates a new row and attaches a new
            // checkbox listener to it.
            View vi = mInflater.inflate(R.layout.list_view_mores_row, null);

            TextView title = (TextView) vi.findViewById(R.id.title);
            CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkbox);

            title.setText((String) mListItem.get(position).get("ItemTitle"));

            // The check is by position, not id. Position 0 is the auto-download row only because
            // the constructor adds it first, so reordering rows means updating this test.
            if (0 == position) {
                // The saved state is applied before the listener is attached, so restoring it does
                // not write the value back to config.
                checkBox.setChecked(((MyApp) mContext.getApplicationContext()).AppConfig().isAutoDownloadOnNotWiFi());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((MyApp) mContext.getApplicationContext()).AppConfig().setAutoDownloadOnNotWiFi(isChecked);
                    }
                });
            } else {
                // GONE also removes the checkbox from layout, so rows without the setting keep no
                // empty space.
                checkBox.setVisibility(View.GONE);
            }

            return vi;
        }
    }

    private void onAbout() {
        Intent intent = new Intent(mContext, AboutActivity.class);
        mContext.startActivity(intent);
    }

    private void onCheckUpdate() {
        UmengUpdateAgent.forceUpdate(mContext);
    }

    private void onFeedBack() {
        // Depends on the static feedbackAgent on MainActivity being set before this row is tapped.
        MainActivity.feedbackAgent.startFeedbackActivity();
    }

    private void onHelp() {
        // Starts the activity with the context the view was built with.
        Intent intent = new Intent(mContext, HelpActivity.class);
        mContext.startActivity(intent);
    }
}
