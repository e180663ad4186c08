/*
 * Settings screen with a sectioned list for account binding, offline download mode and push
 * message reception, backed by name/value rows in the app_info SQLite table. initData flattens
 * three header labels and their option labels into one list. ListAdapter draws each entry as a
 * header row or an option row, and both click handling and check marks are keyed to fixed list
 * positions 1, 2, 4, 5 and 7. The offline mode is mirrored in the shared static
 * Env.OFFLINE_SETTING and the push flag in the pushStatus field; both are re-read from the
 * database after each change, before the list is redrawn. The static helpers defaultNetworkSetting
 * and initPushSetting insert the default rows, which must exist before the update methods can
 * change anything, since those only run UPDATE statements.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.common.activity.CommonLoginActivity;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.service.MessageService;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Row order built by initData: 0 account header, 1 account login, 2 Weibo binding, 3 offline
 * header, 4 Wi-Fi auto download, 5 manual download, 6 push header, 7 receive push. Adding or
 * moving an entry shifts these indices and breaks the hard-coded position checks in the click
 * listener and in getView.
 */
public class MoreSettingActivity extends Activity
{
    private ListAdapter adapter = null;
    private ListView listView;
    /**
     * Flattened rows shown by the list: each section's header label followed by its options. The
     * adapter wraps this same list.
     */
    private List<String> list = null;
    /**
     * Header labels. A row whose text is in this list is drawn with the header layout and reported
     * as disabled, so it ignores clicks.
     */
    private List<String> groupKey = new ArrayList<String>();
    private ImageButton backButton;
    private List<String> accountList = new ArrayList<String>();
    private List<String> networkList = new ArrayList<String>();

    private List<String> pushMessageList = new ArrayList<String>();

    /**
     * Usernames shown on rows 1 and 2 once bound. They are filled in onResume from the login
     * classes' static state.
     */
    private String weiboUsername = null;
    private String accountUsername = null;
    /**
     * Cached "yes"/"no" value of pushMessage_status, read by getView for row 7. It is null if that
     * row is absent from app_info.
     */
    private String pushStatus = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.more_setting_activity);
        listView = (ListView)findViewById(R.id.more_setting_listview);
        backButton = (ImageButton)findViewById(R.id.more_setting_back);
        // initData must run before the adapter is built, since the adapter wraps list.
        initData();
        /* 初始化活动状态 */
        pushStatus = getPushStatus();
        // The return value is ignored; the call loads the stored offline mode into
        // Env.OFFLINE_SETTING, which getView reads to mark row 4 or 5.
        findNetworkStatus();

        adapter = new ListAdapter(this, list);
        listView.setAdapter(adapter);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions refer to the flattened list from initData. Headers at 0, 3 and 6 never
                // arrive here because isEnabled returns false for them, so only rows 1, 2, 4, 5
                // and 7 are clickable.
                if (position == 1)
                {
                    // A bound account offers logout via dealLogined. Otherwise the login screen
                    // opens, and its result is picked up in onResume when this screen returns.
                    if (CommonLoginActivity.isFentaRaLogin())
                    {
                        dealLogined(1);
                    }
                    else
                    {
                        Intent i = new Intent(MoreSettingActivity.this, CommonLoginActivity.class);
                        MoreSettingActivity.this.startActivity(i);
                    }

                }
                else if (position == 2)
                {
                    if (WeiboLoginActivity.isWeiboLogin())
                    {
                        dealLogined(2);
                    }
                    else
                    {
                        Intent i = new Intent(MoreSettingActivity.this, WeiboLoginActivity.class);
                        i.putExtra("weiboSetting", true);
                        MoreSettingActivity.this.startActivity(i);
                    }
                }
                else if (position == 4)
                {
                    // 选择Wi-Fi可用时自动下载的选项
                    String message = "当开启Wi-Fi自动下载功能时，客户端会在Wi-Fi环境下定时更新最新的资讯文章，不会产生3G流量。是否确定打开Wi-Fi自动下载功能？";
                    // The confirmation dialog appears only when Wi-Fi mode is not already stored,
                    // so tapping row 4 while it is active does nothing. Only the positive button
                    // writes "wifi"; cancelling leaves the setting unchanged.
                    if (!"wifi".equals(Env.OFFLINE_SETTING))
                    {
                        new AlertDialog.Builder(MoreSettingActivity.this).setTitle("请确认网络状态").setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    updateNetworkStatus("offline_status", "wifi");
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            }).show();
                    }

                }
                else if (position == 5)
                {
                    // Manual mode is applied at once, without a dialog. The clicked row's mark is
                    // set directly, and updateNetworkStatus then redraws every row from
                    // Env.OFFLINE_SETTING.
                    view.findViewById(R.id.more_setting_list_imagemark)
                        .setBackgroundResource(R.drawable.product_selectmachin_detailselectedbg);
                    updateNetworkStatus("offline_status", "close_offline");

                }
                else if (position == 7)
                {
                    // The flag is re-read from the database so the toggle starts from the stored
                    // value. Anything other than "yes", including null, takes the enable branch.
                    pushStatus = getPushStatus();
                    if ("yes".equals(pushStatus))
                    {
                        updatePushStatus("no");

                        MessageService.stopAlarm(MoreSettingActivity.this);

                    }
                    else
                    {
                        updatePushStatus("yes");

                        // 从配置里获取配置时间，最早取半小时前
                        long messageLatestTime = PreferencesUtils.getPreference(MoreSettingActivity.this, "message", "latestTime", 0L);
                        // The window is 30 * 60 * 1000 = 1,800,000 ms. A stored 0, or any older
                        // time, becomes now minus 30 minutes, while a time within the last half
                        // hour is written back unchanged. So the stored start point is at most
                        // half an hour old when the alarm starts.
                        if (messageLatestTime < System.currentTimeMillis() - 30 * 60 * 1000)
                        {
                            PreferencesUtils.setPreferences(MoreSettingActivity.this, "message", "latestTime", System.currentTimeMillis() - 30 * 60 * 1000);
                        }
                        else
                        {
                            PreferencesUtils.setPreferences(MoreSettingActivity.this, "message", "latestTime", messageLatestTime);
                        }

                        MessageService.startAlarm(MoreSettingActivity.this);

                    }
                    // The value is read back so getView marks row 7 from what was actually stored.
                    pushStatus = getPushStatus();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(), "设置成功!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This runs after returning from the login screens opened by row clicks, so newly bound
        // usernames appear. The names come from static state in those login classes.
        if (WeiboLoginActivity.isWeiboLogin())
        {
            weiboUsername = WeiboLoginActivity.weiboUserName;
            adapter.notifyDataSetChanged();
        }
        if (CommonLoginActivity.isFentaRaLogin())
        {
            accountUsername = CommonLoginActivity.getAccount().getUsername();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds groupKey and the flattened list in the fixed order the position checks depend on.
     * Calling it twice would append duplicate rows, since the member lists are never cleared.
     */
    private void initData()
    {
        list = new ArrayList<String>();
        groupKey.add("账号设置");
        groupKey.add("离线下载设置");
        groupKey.add("推送消息设置");

        accountList.add("使用太平洋账号登陆");
        accountList.add("绑定新浪微博账号");
        list.add("账号设置");
        list.addAll(accountList);

        networkList.add("Wi-Fi可用时自动下载");
        networkList.add("手动下载");
        list.add("离线下载设置");
        list.addAll(networkList);

        pushMessageList.add("是否接收推送消息");
        list.add("推送消息设置");
        list.addAll(pushMessageList);
    }

    /* 向数据库中添加离线下载的默认配置 */
    public static void defaultNetworkSetting()
    {

        // Inserts offline_status = "close_offline" only when no such row exists, so repeated calls
        // add no duplicate row and a stored choice is kept. The cursor is closed in finally even
        // if the query throws.
        Cursor cursor = null;
        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
        try
        {
            cursor = db.rawQuery("select * from app_info where name='offline_status'", null);
            if (!cursor.moveToFirst())
            {
                db.execSQL("insert into app_info(name,value) values(?,?)", new String[]
                {"offline_status", "close_offline"});
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /* 查询网络状态 */
    public static String findNetworkStatus()
    {
        // Reads the first offline_status row into Env.OFFLINE_SETTING and returns it. The getCount
        // check is always true once moveToNext succeeds, so the loop just takes the first row.
        // With no row, Env.OFFLINE_SETTING keeps whatever it held before, and that value is
        // returned.
        Cursor cursor = null;
        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
        try
        {
            cursor = db.rawQuery("select * from app_info where name='offline_status'", null);
            while (cursor.moveToNext())
            {
                if (cursor.getCount() > 0)
                {
                    Env.OFFLINE_SETTING = cursor.getString(cursor.getColumnIndex("value"));
                    break;
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return Env.OFFLINE_SETTING;
    }

    private void updateNetworkStatus(String name, String status)
    {
        // Writes the new value, then reads it back into Env.OFFLINE_SETTING so the shared cache
        // matches the table. If no row with this name exists, the UPDATE changes nothing and the
        // cache keeps its old value.
        Cursor cursor = null;
        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
        try
        {
            db.execSQL("update app_info set value=? where name=? ", new String[]
            {status, name});
            cursor = db.rawQuery("select * from app_info where name=?", new String[]
            {name});
            while (cursor.moveToNext())
            {
                if (cursor.getCount() > 0)
                {
                    Env.OFFLINE_SETTING = cursor.getString(cursor.getColumnIndex("value"));
                    break;
                }
            }
        }

        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // The status argument decides the alarm, not the value read back. Any status other than
        // "wifi", such as "close_offline", stops the offline download alarm.
        if ("wifi".equals(status)) OfflineService.startAlarm(this);
        else OfflineService.stopAlarm(this);
        // Redraws rows 4 and 5, whose marks depend on Env.OFFLINE_SETTING.
        adapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), "设置成功!", Toast.LENGTH_SHORT).show();
    }

    /**
     * 添加 接收推送消息的配置信息
     */
    public static void initPushSetting()
    {
        // Uses the same insert-if-missing pattern as defaultNetworkSetting, with push reception
        // off ("no") by default.
        Cursor cursor = null;
        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
        try
        {
            cursor = db.rawQuery("select * from app_info where name='pushMessage_status'", null);
            if (!cursor.moveToFirst())
            {
                db.execSQL("insert into app_info(name,value) values(?,?)", new String[]
                {"pushMessage_status", "no"});
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

    }

    /* 获取推送消息的 状态 */
    public static String getPushStatus()
    {
        // Returns the value of the first pushMessage_status row, or null when initPushSetting has
        // not created that row.
        Cursor cursor = null;
        String pushStatus = null;
        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
        try
        {
            cursor = db.rawQuery("select * from app_info where name='pushMessage_status'", null);
            while (cursor.moveToNext())
            {

                if (cursor.getCount() > 0)
                {
                    pushStatus = cursor.getString(cursor.getColumnIndex("value"));
                    break;
                }
            }

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return pushStatus;
    }

    /* 更新推送消息的 状态 */
    public static void updatePushStatus(String pushStatus)
    {
        // Only updates an existing row and refreshes no screen. Callers re-read with getPushStatus
        // and notify the adapter themselves.
        String name = "pushMessage_status";
        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
        db.execSQL("update app_info set value=? where name=?", new String[]
        {pushStatus, name});
    }

    /**
     * position is 1 for the account row or 2 for the Weibo row, and it picks which logout runs.
     * The adapter refresh then redraws the row, and getView chooses the label from the login
     * checks at draw time.
     */
    private void dealLogined(final int position)
    {
        new AlertDialog.Builder(this).setTitle("请选择操作").setPositiveButton("注销", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

                if (position == 1)
                {
                    AccoutUtils.logout("common");
                }
                else if (position == 2)
                {
                    WeiboLoginActivity.logoutWeibo();
                }
                adapter.notifyDataSetChanged();
            }

        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        }).show();
    }

    /* 自定义adapter */
    public class ListAdapter extends ArrayAdapter<String>
    {

        public ListAdapter(Context context, List<String> objects)
        {
            // Resource id 0 is passed because getView inflates its own layouts and never uses the
            // ArrayAdapter default view.
            super(context, 0, objects);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Header rows are disabled, so the list delivers no clicks for them.
            if (groupKey.contains(getItem(position)))
            {
                return false;
            }
            return super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {

            // A new view is inflated on every call and convertView is not reused, so header and
            // option layouts are never mixed up.
            View view = null;
            if (groupKey.contains(getItem(position)))
            {

                view = LayoutInflater.from(getContext()).inflate(R.layout.more_setting_list_header, null);
                TextView textView = null;
                ImageView headerImageView = (ImageView)view.findViewById(R.id.more_setting_header_image);
                textView = (TextView)view.findViewById(R.id.more_setting_header_text);

                // The header icon and text are chosen by the label. Any header that is neither the
                // offline nor the account label falls to the push header.
                if ("离线下载设置".equals(getItem(position)))
                {
                    headerImageView.setBackgroundResource(R.drawable.more_network_setting);
                    textView.setText("离线下载设置");

                }
                else if ("账号设置".equals(getItem(position)))
                {
                    headerImageView.setBackgroundResource(R.drawable.more_account_seting);
                    textView.setText("账号设置");
                }
                else
                {
                    headerImageView.setBackgroundResource(R.drawable.more_push_message);
                    textView.setText("推送消息设置");

                }
            }
            else
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.more_setting_list_item, null);
                TextView itemTextView = (TextView)view.findViewById(R.id.more_setting_list_title);
                ImageView imageView = (ImageView)view.findViewById(R.id.more_setting_list_imagemark);

                // For a bound account, the plain label is replaced with the username fetched in
                // onResume.
                if (CommonLoginActivity.isFentaRaLogin() && position == 1)
                {
                    itemTextView.setText("已绑定太平洋通行证:" + accountUsername);
                }
                else if (WeiboLoginActivity.isWeiboLogin() && position == 2)
                {
                    itemTextView.setText("已绑定微博账号:" + weiboUsername);
                }
                else
                {
                    itemTextView.setText(getItem(position));
                }

                // Rows 1 and 2 get an arrow with 20 px right padding; other option rows get a
                // selected or default mark. Row 4 is marked when the mode is "wifi", row 5 when it
                // is "close_offline", and row 7 when pushStatus is "yes". Any other case,
                // including a null pushStatus, shows the default mark.
                if (!(position == 1 || position == 2))
                {
                    if ("wifi".equals(Env.OFFLINE_SETTING) && position == 4)
                    {
                        imageView.setImageResource(R.drawable.product_selectmachin_detailselectedbg);
                    }
                    else if ("close_offline".equals(Env.OFFLINE_SETTING) && position == 5)
                    {
                        imageView.setImageResource(R.drawable.product_selectmachin_detailselectedbg);
                    }
                    else if ((position == 7) && ("yes".equals(pushStatus)))
                    {
                        imageView.setImageResource(R.drawable.product_selectmachin_detailselectedbg);
                    }
                    else if ((position == 7) && ("no".equals(pushStatus)))
                    {
                        imageView.setImageResource(R.drawable.product_selectmachin_detaildefault);
                    }
                    else
                        imageView.setImageResource(R.drawable.product_selectmachin_detaildefault);
                }
                else
                {
                	imageView.setImageResource(R.drawable.app_list_item_arrow);
                    imageView.setPadding(0, 0, 20, 0);
                }

            }

            return view;
        }
    }

}
