/*
 * Lets the user write a new forum topic or a reply to one, attach one photo from the camera or
 * gallery, and send it. updateView reads the launching extras ("id", "flag", and for replies
 * "title" and "url"), wires the buttons and opens the login dialog when no account is logged in. A
 * picked photo comes back through onActivityResult, and zoomBitmap writes a copy at most 500 px
 * wide to a temp JPEG that the send path uploads. Login and sending run on worker threads
 * (loginRunnable, sendRunnable), which post a status to the main-thread handler: what 0 for login,
 * what 1 for send. The handler updates the UI and, on success, opens or returns to the topic
 * browser; flag chooses new-topic or reply behaviour throughout.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Account;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsTopicNewActivity extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int DO_CAMERA = 1;
	private static final int DO_ALBUMS = 2;

	private static final String TAG = BbsTopicNewActivity.class.getSimpleName();
	/**
	 * Set only from AccoutUtils.getAccout; sendRunnable reads the session id from it, and isLogin
	 * is only set true when this is non-null.
	 */
	private Account account;
	private boolean isLogin;
	private LinearLayout uploadImageLayout;
	private EditText topicTitleEditText;
	private EditText contentEditText;
	private ImageView backImageView;
	private Button sendTopicBtn;
	private Button loginBtn;
	private TextView userNameText;
	private TextView titleDefaultText;
	private TextView barTitleText;
	private InputMethodManager imm;
	private ImageView uploadImage;
	private BbsApiService bbsApiService;
	private String topicContentStr;
	private String bbsTopicBrowserUrl;
	private File currentPhotoFile;
	private DisplayMetrics dm;
	/**
	 * Decoded bitmap shown as the preview; whether it is null decides which item array the attach
	 * dialog offers, so the clear option is tied to it.
	 */
	private Bitmap photo;
	/**
	 * Temp JPEG written by zoomBitmap, or null if writing failed; clearPhoto deletes the file but
	 * keeps this field, so sendRunnable's exists() check is what skips the upload after a clear.
	 */
	private File uploadFile;
	private String returnUploadFilePath;
	private ProgressDialog progressDialog;
	/**
	 * The login dialog from the last click, kept so the handler can close it after the background
	 * login finishes.
	 */
	private DialogInterface dialogInterface;
	/**
	 * Written by invokeLogin before loginRunnable starts, then read on the worker thread.
	 */
	private String username;
	private String password;
	private EditText usernameView;
	private EditText passwordView;
	private View loginEntryView = null;

	private ProgressBar sendTopicLoadProgress;
	private String userId;
	/**
	 * Parsed from the "id" extra, which must be a numeric string or parseInt throws.
	 */
	private int topicId;
	/**
	 * "newTopic" means a new topic; any other value means a reply, and sendRunnable also treats
	 * null as a reply.
	 */
	private String flag;
	private String title;
	/**
	 * topicUrl and userId come from splitting the reply's "url" extra in filterUrl and are joined
	 * again when returning to the browser.
	 */
	private String topicUrl;
	private String urlAndUserId;
	/**
	 * One shared path, so each new photo overwrites the previous upload copy.
	 */
	private String uploadTempPath = Env.downloadDir + "/temp.jpg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_topic_new_activity);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		updateView();
	}

	public void updateView() {
		Bundle bundle = getIntent().getExtras();
		// Needs extras with a numeric "id"; without them this line throws before any view is set
		// up.
		topicId = Integer.parseInt(bundle.getString("id"));
		flag = bundle.getString("flag");
		uploadImageLayout = (LinearLayout) findViewById(R.id.bbs_topic_new_upload_image_layout);
		topicTitleEditText = (EditText) findViewById(R.id.bbs_topic_new_title);
		contentEditText = (EditText) findViewById(R.id.bbs_topic_new_content_edittext);
		backImageView = (ImageView) findViewById(R.id.bbs_topic_new_back_image);
		sendTopicBtn = (Button) findViewById(R.id.bbs_send_topic_button);
		loginBtn = (Button) findViewById(R.id.bbs_topic_new_login_button);
		sendTopicLoadProgress = (ProgressBar) findViewById(R.id.bbs_topic_new_loadprogress);
		userNameText = (TextView) findViewById(R.id.bbs_topic_new_username_text);
		titleDefaultText = (TextView) findViewById(R.id.bbs_topic_new_title_default_text);
		barTitleText = (TextView) findViewById(R.id.bbs_topic_new_bar_title);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		uploadImage = (ImageView) findViewById(R.id.bbs_topic_new_upload_image);

		backImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// With a null flag neither branch runs and the labels keep their layout text.
		if (flag != null) {
			if ("newTopic".equals(flag)) {
				titleDefaultText.setText("标题 :");
				barTitleText.setText("发帖");
			} else {
				titleDefaultText.setText("回复帖子 :");
				barTitleText.setText("回帖");
				title = bundle.getString("title");
				topicTitleEditText.setText(title);
				// Replies keep the caller's title read-only; it is only sent back in the result
				// bundle, not posted.
				topicTitleEditText.setFocusable(false);
				topicTitleEditText.setEnabled(false);
				urlAndUserId = bundle.getString("url");
				filterUrl(urlAndUserId);
			}
		}

		// If isLogin reports true but no account is stored, neither branch runs and isLogin stays
		// false.
		account = AccoutUtils.getAccout("common");
		if (AccoutUtils.isLogin("common")) {
			if (account != null) {
				isLogin = true;
				userNameText.setText(account.getUsername());
				loginBtn.setText("注销");
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else {
			isLogin = false;
			loginBtn.setText("登录");
			userNameText.setText("请登录后发表帖子");
			// Not logged in, so the login dialog opens at once.
			login();
		}

		sendTopicBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTopic();
			}
		});

		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLogin)
					logout();
				else
					login();
			}
		});

		uploadImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadImage();
			}
		});

		// Built once and reused for every login; the handler cancels it on every message,
		// including send results, and cancelling a hidden dialog does nothing.
		progressDialog = new ProgressDialog(BbsTopicNewActivity.this);
		progressDialog.setTitle("登录提示");
		progressDialog.setMessage("正在登录请稍后...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
	}

	/**
	 * Splits at the last slash, so "a/b/42" gives topicUrl "a/b" and userId "42"; the url must
	 * contain a slash.
	 */
	public void filterUrl(String url) {
		if (url == null || "".equals(url))
			return;

		int index = url.lastIndexOf("/");
		topicUrl = url.substring(0, index);
		userId = url.substring(index + 1);
	}

	/**
	 * Item 0 opens the camera, which needs mounted external storage because it writes under
	 * Env.downloadDir; item 1 opens the gallery; item 2 clears the photo.
	 */
	public void uploadImage() {
		int selectItem = 0;
		if (photo != null)
			selectItem = R.array.select_dialog_item2;
		else
			selectItem = R.array.select_dialog_item1;

		new AlertDialog.Builder(BbsTopicNewActivity.this).setTitle("设置")
				.setItems(selectItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doCamera();
							} else {
								displayToastMessage("您的SD卡不存在，不能从相机上传图片！");
							}
							break;
						case 1:
							doAlbums();
							break;
						case 2:
							clearPhoto();
							break;
						}

					}
				}).show();
	}

	/**
	 * Deletes both files when either exists; deleting a missing file just returns false.
	 */
	public void clearPhoto() {
		if (photo != null) {
			File cameraFile = new File(Env.downloadDir, "camera.jpg");
			File tempFile = new File(uploadTempPath);
			if (cameraFile.exists() || tempFile.exists()) {
				cameraFile.delete();
				tempFile.delete();
			}
			photo = null;
			uploadImage.setImageDrawable(null);
		}
	}

	/**
	 * The keyboard is hidden before the picker opens; onActivityResult shows it again.
	 */
	public void doAlbums() {
		imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
		Intent intent = new Intent(Intent.ACTION_PICK,
				Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, DO_ALBUMS);
	}

	/**
	 * The camera writes the full image to camera.jpg through EXTRA_OUTPUT, so onActivityResult
	 * reads that file rather than the returned intent.
	 */
	public void doCamera() {
		currentPhotoFile = new File(Env.downloadDir, "camera.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(currentPhotoFile));
		startActivityForResult(intent, DO_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, including cancels.
		imm.showSoftInput(contentEditText, 0);
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			switch (requestCode) {
			case DO_CAMERA:
				// Same fixed path that doCamera passed as EXTRA_OUTPUT.
				currentPhotoFile = new File(Env.downloadDir, "camera.jpg");
				if (currentPhotoFile.exists()) {
					if (currentPhotoFile.length() > 500 * 1024) {
						// 将进行按比例缩放
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Files over 500 KB decode at half size per side: a 4000x3000 shot becomes
						// 2000x1500, a quarter of the pixels.
						opts.inSampleSize = 2;
						photo = BitmapFactory.decodeFile(currentPhotoFile
								.getAbsolutePath(), opts);
					} else
						photo = BitmapFactory.decodeFile(currentPhotoFile
								.getAbsolutePath());
					if (photo == null) {
						displayToastMessage("获取图片失败！");
						return;
					}
					// The preview shows the decoded bitmap, while the upload uses the smaller copy
					// written here.
					uploadFile = zoomBitmap(photo, 500);
					uploadImage.setImageBitmap(photo);
				}
				break;

			case DO_ALBUMS:
				// The picked image is read through the content resolver; if opening fails, in
				// stays null.
				Uri uri = data.getData();
				InputStream in = null;
				try {
					in = resolver.openInputStream(uri);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				photo = BitmapFactory.decodeStream(in);
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (photo == null) {
					displayToastMessage("获取图片失败！");
					return;
				}
				uploadFile = zoomBitmap(photo, 500);

				uploadImage.setImageBitmap(photo);
				break;
			}
		}
	}

	/**
	 * Scales both axes by w/width to keep the aspect ratio: 2000x1500 with w = 500 gives 0.25 and
	 * 500x375; narrower images are written unscaled. Writes a JPEG at quality 80 and returns the
	 * file, or null on an IO error. The parameter shadows the field, so the preview bitmap stays
	 * unscaled.
	 */
	public File zoomBitmap(Bitmap photo, int w) {
		int width = photo.getWidth();
		int height = photo.getHeight();
		File tempFile = new File(uploadTempPath);
		if (width > w) {
			float scaleWidth = ((float) w / width);
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleWidth);
			photo = Bitmap.createBitmap(photo, 0, 0, width, height, matrix,
					true);
		}
		if (photo != null) {
			try {
				FileOutputStream out = new FileOutputStream(tempFile);
				photo.compress(CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				tempFile = null;
				Log.e(TAG, "tempFile is not found");
				e.printStackTrace();
			}
		}
		return tempFile;
	}

	/**
	 * Builds a fresh dialog on every call, filled with the stored account's username and password
	 * when they are non-empty.
	 */
	public void login() {
		LayoutInflater factory = LayoutInflater.from(this);
		loginEntryView = factory.inflate(
				R.layout.information_write_comment_login_entry, null);
		usernameView = ((EditText) loginEntryView
				.findViewById(R.id.login_username_edit));
		passwordView = ((EditText) loginEntryView
				.findViewById(R.id.login_password_edit));
		if (account != null) {
			String username = account.getUsername();
			String password = account.getPassword();

			if (username != null && !"".equals(username))
				usernameView.setText(username);

			if (password != null && !"".equals(password))
				passwordView.setText(password);
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setTitle(getString(R.string.hit_app_login_title))
				.setView(loginEntryView)
				.setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								invokeLogin(dialog);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// A failed attempt leaves mShowing false, and dismissal checks
								// that flag, so it is set true first or cancel would leave the
								// dialog on screen.
								controlDialogSwitch(dialog, true);
								dialog.cancel();
							}
						}).setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean isback = false;
						// Returning true consumes the back key, so only the buttons can close the
						// dialog.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							isback = true;
						}
						return isback;
					}
				});

		alertBuilder.create().show();
	}

	/**
	 * The UI changes only when AccoutUtils.logout returns true; the account field is left as it
	 * is.
	 */
	public void logout() {
		if (AccoutUtils.logout("common")) {
			isLogin = false;
			loginBtn.setText("登录");
			userNameText.setText("请登录后发表帖子");
		}
	}

	// Sets the dialog's private mShowing flag so a button click can keep it open or let it close
	public void controlDialogSwitch(DialogInterface dialog, boolean closed) {
		try {
			// mShowing is looked up on the dialog's direct superclass; if it is not declared
			// there, the exception is only logged and the dialog closes as usual.
			Field field = dialog.getClass().getSuperclass().getDeclaredField(
					"mShowing");
			field.setAccessible(true);
			field.set(dialog, closed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty trimmed credentials shake the entry view and keep the dialog open instead of starting
	 * a login thread.
	 */
	public void invokeLogin(DialogInterface dialog) {
		dialogInterface = dialog;
		username = usernameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		if (!"".equals(username) && !"".equals(password)) {
			controlDialogSwitch(dialog, false);// 登录失败时对话框不关闭，可重试
			progressDialog.show();
			Thread loginThread = new Thread(loginRunnable);
			loginThread.start();
		} else {
			controlDialogSwitch(dialog, false);
			Animation shake = AnimationUtils.loadAnimation(this,
					R.anim.login_shake);
			loginEntryView.startAnimation(shake);
		}
	}

	/**
	 * what 2 falls to the handler's default branch, which only cancels the progress dialog and
	 * calls super.
	 */
	public void treatmentJsonException() {
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	/**
	 * Checks in order: network, title length 5–30 after trimming (new topics only), content length
	 * 5–1000 after trimming, then login. For example, the title "  Hi  " trims to 2 characters and
	 * is rejected.
	 */
	public void sendTopic() {
		imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);

		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			displayToastMessage(getString(R.string.hit_network_failure));
		} else if ("newTopic".equals(flag)
				&& (topicTitleEditText.getText() == null || (topicTitleEditText
						.getText() != null && (topicTitleEditText.getText()
						.toString().trim().length() < 5 || topicTitleEditText
						.getText().toString().trim().length() > 30)))) {
			displayToastMessage("帖子标题字数必须在5-30之间！");
		} else if (contentEditText.getText() == null
				|| (contentEditText.getText() != null && (contentEditText
						.getText().toString().trim().length() < 5 || contentEditText
						.getText().toString().trim().length() > 1000))) {
			displayToastMessage("帖子内容字数必须在5-1000之间！");
		} else {
			if (!isLogin) {
				displayToastMessage("请先登录！");
			} else {
				// Content is read on the main thread before the worker starts, because
				// sendRunnable appends the image tag to this string.
				topicContentStr = contentEditText.getText().toString().trim();
				sendTopicLoadProgress.setVisibility(View.VISIBLE);
				Thread sendThread = new Thread(sendRunnable);
				sendThread.start();
			}
		}
	}

	/**
	 * Runs AccoutUtils.login off the main thread and posts its integer status as what 0; all UI
	 * work happens in the handler.
	 */
	private Runnable loginRunnable = new Runnable() {

		public void run() {
			int loginStatus = AccoutUtils.login(username, password);
			Message msg = new Message();
			msg.what = 0;
			msg.obj = loginStatus;
			handler.sendMessage(msg);
		}

	};

	/**
	 * Each service call returns an array whose first element is "0" for success, "1" for a timeout
	 * (status -1) or anything else (status -2). The image is uploaded first and, on success,
	 * "[img]path[/img]" is appended to the content. status stays 0 until the post succeeds and
	 * becomes 1.
	 */
	private Runnable sendRunnable = new Runnable() {
		public void run() {
			int status = 0;
			bbsApiService = BbsApiService.getInstance(BbsTopicNewActivity.this);
			// account is non-null here because sendTopic starts this only when isLogin is true.
			String sessionId = account.getSessionId();

			String result[] = null;
			if (uploadFile != null && uploadFile.exists()) {
				result = bbsApiService.uploadPicture(uploadFile, sessionId);
				if ("0".equals(result[0])) {
					returnUploadFilePath = result[1];
					topicContentStr += "[img]" + returnUploadFilePath
							+ "[/img]";
					Log.v(TAG,
							"send new topic(upload image),return upload image path: "
									+ result[1]);
				} else if ("1".equals(result[0])) {
					status = -1;
					Log.v(TAG,
							"send new topic(upload image) fail,connection timeout");
				} else {
					status = -2;
					Log.v(TAG,
							"send new topic(upload image) fail,exception exist");
				}
			}

			// A failed upload skips the post, and its status goes straight to the handler.
			if (status != -1 && status != -2) {
				if ("newTopic".equals(flag)) {
					result = bbsApiService.postNewTopic(topicId,
							topicTitleEditText.getText().toString().trim(),
							topicContentStr, sessionId);
					if ("0".equals(result[0])) {
						// Topic address returned by the service; the handler appends the user id
						// to open it.
						bbsTopicBrowserUrl = result[1];
						status = 1;
					} else if ("1".equals(result[0])) {
						status = -1;
						Log.v(TAG,
								"send new topic fail,connection timeout");
					} else {
						status = -2;
						Log.v(TAG,
								"send new topic fail,exception exist");
					}
				} else {
					result = bbsApiService.replyTheTopic(topicId,
							topicContentStr, sessionId);

					if ("0".equals(result[0]))
						status = 1;
					else if ("1".equals(result[0])) {
						status = -1;
						Log.v(TAG, "reply topic fail,connection timeout");
					} else {
						status = -2;
						Log.v(TAG, "reply topic fail,exception exist");
					}
				}
			}
			Message msg = new Message();
			msg.what = 1;
			msg.obj = status;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Created during activity construction, so it runs on the main thread and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
			case 0:
				// 1 stores the account and closes the dialog; -1 and -3 keep it open for another
				// try; -2, -4 and -5 close it and show a message.
				switch ((Integer) msg.obj) {
				case 1:
					account = AccoutUtils.getAccout("common");
					if (account != null) {
						isLogin = true;
						userNameText.setText(account.getUsername());
						loginBtn.setText("注销");
					}
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					break;
				case -1:
					displayToastMessage("登录失败，用户名或密码不正确!");
					break;
				case -2:
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					displayToastMessage("服务器出错了，请稍候再试！");
					break;
				case -3:
					displayToastMessage("用户名或密码不能为空!");
					break;
				case -4:
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					displayToastMessage(getString(R.string.hit_network_failure));
					break;
				case -5:
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					displayToastMessage(getString(R.string.hit_prase_json_failure));
					break;
				}
				break;
			case 1:
				sendTopicLoadProgress.setVisibility(View.INVISIBLE);
				// 1 is success, -1 a timeout and -2 a failure; the progress bar is hidden first in
				// every case.
				switch ((Integer) msg.obj) {
				case 1:
					int duration = 3000;
					if ("newTopic".equals(flag)) {
						Toast.makeText(BbsTopicNewActivity.this, "发帖成功!", duration)
								.show();

						Intent intent = new Intent();
						intent.setClass(BbsTopicNewActivity.this,
								BbsTopicBrowserActivity.class);
						Bundle b = new Bundle();
						// Builds the same "url/userId" shape that filterUrl splits, from the new
						// topic's address and the logged-in user's id.
						b.putString("url", bbsTopicBrowserUrl + "/"
								+ account.getUserId());
						b.putString("title", topicTitleEditText.getText()
								.toString().trim());
						intent.putExtras(b);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(BbsTopicNewActivity.this, "回帖成功!", duration)
								.show();

						Intent intent = new Intent();
						intent.setClass(BbsTopicNewActivity.this,
								BbsTopicBrowserActivity.class);
						Bundle b = new Bundle();
						b.putString("url", topicUrl + "/" + userId);
						b.putString("title", title);
						intent.putExtras(b);
						// A reply hands the browser address back to the caller through setResult
						// instead of starting a new activity.
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case -1:
					displayToastMessage(getString(R.string.hit_network_failure));
					break;
				case -2:
					displayToastMessage("服务器繁忙，请稍后再试!");
					break;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Returns the "resultCode" string; throws JSONException on invalid JSON or a missing key.
	 */
	public String getServerStatus(String jsonStr) throws JSONException {
		return new JSONObject(jsonStr).getString("resultCode");
	}

	public void displayToastMessage(String alertMessage) {
		Toast toast = Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		AdUtils.showFullScreenAd(this, Config.getAdId("ad-reopen"));
	}
}
