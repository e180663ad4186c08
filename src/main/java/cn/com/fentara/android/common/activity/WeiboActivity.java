/*
 * Lets the user edit a status text passed in through the launching intent and post it, optionally
 * with an image, to a microblog account whose username and password also come from the intent.
 * onCreate fills the views from the intent extras, keeps a remaining-character counter up to date
 * and wires the logout, back and submit buttons. Submit starts WeiboShareAsyncTask, which fetches
 * or locates the image, obtains an access token, posts the status and reduces the outcome to a
 * result string. onPostExecute turns that string into a toast. The worker thread and the UI share
 * the weiboShareFile, weiboStatus and weiboShareProgressBar fields.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.io.File;
import java.net.URLEncoder;

import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.http.AccessToken;

/**
 * 微博转播
 */
public class WeiboActivity extends Activity {

	// 微博登录用户名
	private String weiboUserName = null;
	
	// 微博登录密码
	private String weiboUserPass = null;
	
	// 微博转播内容输入
	private EditText contentEditText = null;
	
	// 微博内容剩余字数统计
	private TextView countTextView = null;
	
	// 微博转播进度
	private ProgressBar weiboShareProgressBar = null;
	
	// 微博转播图片路径
	private String weiboFilePath = null;
	
	// 微博转播图片类型
	private String weiboFileType = null;
	
	// 微博转播图片下载文件
	private File weiboShareFile = null;
	
	// 微博转播成功后的内容
	private Status weiboStatus = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_activity);
		
		// The launching intent must carry an extras bundle, because getExtras() returns null
		// without one and these chained calls would then throw.
		weiboUserName = getIntent().getExtras().getString("weiboUserName");
		weiboUserPass = getIntent().getExtras().getString("weiboUserPass");
		String content = getIntent().getExtras().getString("weiboContent");
		contentEditText = (EditText)findViewById(R.id.weibo_share_activity_content);
		contentEditText.setText(content);
		
		countTextView = (TextView)findViewById(R.id.weibo_share_count);
		// The counter shows 140 minus the current length, so a 30-character prefilled text shows
		// 110; text longer than 140 gives a negative number.
		countTextView.setText("还可以输入" + (140 - contentEditText.getText().toString().length()) + "字");
		
		String displayName = getIntent().getExtras().getString("weiboDisplayName");
		TextView displayNameTextView = (TextView)findViewById(R.id.weibo_share_activity_displayname);
		displayNameTextView.setText(displayName);
		
		// Either extra may be absent, and then doInBackground skips the image and posts text only.
		weiboFilePath = getIntent().getStringExtra("weiboFilepath");
		weiboFileType = getIntent().getStringExtra("weiboFileType");
		
		// 注销新浪账户
		Button logoutButton = (Button)findViewById(R.id.weibo_share_activity_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored account row is deleted before leaving, so a later share has to log in
				// again.
				logoutWeibo();
				onBackPressed();
			}
		});
		
		// 返回上一页面
		ImageButton backButton = (ImageButton)findViewById(R.id.weibo_share_activity_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// 提交微博内容
		ImageButton submitButton = (ImageButton)findViewById(R.id.weibo_share_activity_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(contentEditText.getWindowToken(),0);
				
				if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					Toast.makeText(WeiboActivity.this, "未找到网络连接！", Toast.LENGTH_SHORT).show();
				} else if(contentEditText.getText() == null || contentEditText.getText() != null && "".equals(contentEditText.getText().toString().trim())) {
					Toast.makeText(WeiboActivity.this, "提交内容为空,请填写内容！", Toast.LENGTH_SHORT).show();
				} else {
					// The field is assigned here, before the task starts, because onPostExecute
					// hides this same bar.
					weiboShareProgressBar = (ProgressBar)findViewById(R.id.weibo_share_refresh_loadprogress);
					weiboShareProgressBar.setVisibility(View.VISIBLE);
					
					WeiboShareAsyncTask task = new WeiboShareAsyncTask();
					// The argument is ignored, since doInBackground reads everything from the
					// activity's fields.
					task.execute("");
				}
			}
		});
		
		// 微博内容输入监听器
		contentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				countTextView.setText("还可以输入" + (140 - contentEditText.getText().toString().length()) + "字");
			}
		});
	}
	
	/**
	 * start weibo share asynctask to send weibo status
	 */
	class WeiboShareAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// A "network" type downloads the image to a fixed name in the app's files
				// directory, and a "local" type uses the path directly; any other type leaves
				// weiboShareFile unchanged.
				if(weiboFilePath != null && !"".equals(weiboFilePath)) {
					if("network".equals(weiboFileType)) {
						weiboShareFile = new File(getFilesDir(), "weiboshare.jpg");
						try {
							HttpUtils.download(weiboFilePath, weiboShareFile, false);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed download ends the task with "Error" before anything is
							// posted, while the finally block still runs its cleanup.
							return "Error";
						} 
					} else if("local".equals(weiboFileType)) {
						weiboShareFile = new File(weiboFilePath);
					}
				}
				System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
				System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
				Weibo weibo = new Weibo();
				// The stored username and password are exchanged for a token in "client_auth"
				// mode, and that token then authorises the client's later calls.
				AccessToken accessToken = weibo.getXAuthAccessToken(weiboUserName, weiboUserPass, "client_auth");
				weibo.setToken(accessToken.getToken(), accessToken.getTokenSecret());
				if (weiboShareFile != null) {
					// When an image is attached, the text is URL-encoded and uploaded together
					// with the file; without one, the plain text goes through a status update.
					weiboStatus = weibo.uploadStatus(URLEncoder.encode(contentEditText.getText().toString()), weiboShareFile);
				} else {
					weiboStatus = weibo.updateStatus(contentEditText.getText().toString());
				}
				// A returned status with empty text counts as "Invalid", which shows the
				// do-not-resend message.
				if(!"".equals(weiboStatus.getText())) {
					result = "Succeed";
				} else {
					result = "Invalid";
				}
			} catch(WeiboException e) {
				e.printStackTrace();
				// A 400 becomes "Illegal" when the message contains the code below and "Invalid"
				// otherwise, a 401 becomes "Unvalidate" and any other status becomes "Error";
				// non-Weibo exceptions become "Unkown".
				if(e.getStatusCode() == 400) {
					// 40076: 内容包含非法词汇
					if(e.getMessage().contains("40076")) {
						result = "Illegal";
					} else {
						result = "Invalid";
					}
				} else if(e.getStatusCode() == 401) {
					result = "Unvalidate";
				} else {
					result = "Error";
				}
			} catch(Exception e) {
				e.printStackTrace();
				result = "Unkown";
			} finally {
				// Only a downloaded copy is deleted, so a user's local image file is never
				// removed.
				if("network".equals(weiboFileType) && weiboShareFile != null && weiboShareFile.exists()) {
					weiboShareFile.delete();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A result that matches none of the strings below hides the bar without showing any
			// toast.
			weiboShareProgressBar.setVisibility(View.INVISIBLE);
			if("Succeed".equals(result)) {
				// The activity is closed first, and the toast still appears because it is created
				// with the activity as its context.
				onBackPressed();
				Toast.makeText(WeiboActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
			} else if ("Invalid".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送失败，请不要重复发送！", Toast.LENGTH_SHORT).show();
			} else if("Illegal".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送失败，内容中包含非法词汇！", Toast.LENGTH_SHORT).show();
			} else if("Unvalidate".equals(result)) {
				Toast.makeText(WeiboActivity.this, "用户名或密码错误，请注销后重新登录！", Toast.LENGTH_SHORT).show();
			} else if("Unkown".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送超时，请重新发送.", Toast.LENGTH_SHORT).show();
			} else if ("Error".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送失败，请重新发送.", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * remove weibo account from db
	 */
	public void logoutWeibo() {
		// Only rows of the given type whose username matches the current one are removed, with the
		// name bound as a parameter; errors are logged and swallowed so the caller still navigates
		// back.
		SQLiteDatabase weiboDb = Env.dbHelper.getWritableDatabase();
		try {
			weiboDb.execSQL("delete from account_data where type='sina' and username = ?", new Object[]{weiboUserName});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
