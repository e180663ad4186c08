/*
 * Makes sure a Sina Weibo account is stored before sharing. onCreate goes straight to share() when
 * account_data already has a sina row; otherwise it shows a dialog that writes one. share() then
 * forwards the incoming extras plus the account to WeiboActivity unless weiboSetting is set, and
 * finishes in either case.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;

/**
 * 新浪微博账号：没有保存账号时先输入账号，保存在account_data(type=sina)；
 * 然后转到WeiboActivity分享，weiboSetting为true时只绑定账号
 */
public class WeiboLoginActivity extends Activity {
	private static final String TYPE = "sina";
	/** 已绑定的微博账号名，isWeiboLogin()时读出 */
	public static String weiboUserName;

	/**
	 * Also refreshes weiboUserName as a side effect of getAccount.
	 */
	public static boolean isWeiboLogin() {
		return getAccount() != null;
	}

	public static void logoutWeibo() {
		Env.dbHelper.getWritableDatabase().delete("account_data", "type=?", new String[] { TYPE });
		weiboUserName = null;
	}

	/** 保存的用户名和密码，没有时返回null */
	private static String[] getAccount() {
		Cursor cursor = Env.dbHelper.getWritableDatabase().rawQuery(
				"select username, password from account_data where type=?", new String[] { TYPE });
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// Sets the static name on every read that finds an account.
			weiboUserName = cursor.getString(0);
			return new String[] { cursor.getString(0), cursor.getString(1) };
		} finally {
			cursor.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isWeiboLogin()) {
			share();
			return;
		}
		final View view = getLayoutInflater().inflate(R.layout.weibo_login_dialog, null);
		// Not cancelable, so back cannot close it; only the login or cancel button ends the
		// dialog.
		new AlertDialog.Builder(this).setTitle(R.string.hit_weibo_login_title).setView(view)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						// The user name is trimmed, and the password is stored as typed.
						values.put("username", ((EditText) view.findViewById(R.id.weibo_user_name)).getText().toString().trim());
						values.put("password", ((EditText) view.findViewById(R.id.weibo_user_pass)).getText().toString());
						values.put("type", TYPE);
						values.put("login_time", System.currentTimeMillis());
						// type is the primary key, so logging in again replaces the single sina
						// row.
						Env.dbHelper.getWritableDatabase().replace("account_data", null, values);
						share();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	private void share() {
		if (!getIntent().getBooleanExtra("weiboSetting", false)) {
			String[] account = getAccount();
			Intent intent = new Intent(this, WeiboActivity.class);
			intent.putExtras(getIntent());
			// The user name also serves as the display name.
			intent.putExtra("weiboUserName", account[0]);
			intent.putExtra("weiboUserPass", account[1]);
			intent.putExtra("weiboDisplayName", account[0]);
			startActivity(intent);
		}
		// With weiboSetting true the account is only saved and nothing is shared.
		finish();
	}
}
