/*
 * Shows a login dialog for the "common" account when that account is not already logged in, then
 * checks the account through AccoutUtils on a background thread and handles the result on the UI
 * thread. invokeLogin stores the typed credentials and the dialog in fields; loginRunnable reads
 * those credentials, and the handler uses the stored dialog to close it. controlDialogSwitch uses
 * reflection on the dialog's mShowing flag to keep the dialog open after a button press or to let
 * it close.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Account;
import cn.com.fentara.android.common.utils.AccoutUtils;

import java.lang.reflect.Field;

/**
 * 通用账户登录
 */
public class CommonLoginActivity extends Activity {

	/**
	 * login usename
	 */
	private String username;
	
	/**
	 * login password
	 */
	private String password;
	
	/**
	 * account is login
	 */
	public Account account;
	
	/**
	 * hit app login entry view
	 */
	private View loginEntryView = null;
	
	/**
	 * username of input
	 */
	private EditText usernameView;
	
	/**
	 * password of input
	 */
	private EditText passwordView;
	
	/**
	 * progressing of login
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * login alert dialog interface
	 */
	private DialogInterface dialogInterface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The dialog appears only when AccoutUtils reports that the "common" account is not logged
		// in.
		if(!isFentaRaLogin()) {
			login();
		}
		
		// The progress dialog is shown only from invokeLogin, which runs on a later button press,
		// so it already exists by then even though it is built after login().
		progressDialog = new ProgressDialog(this);  
		progressDialog.setTitle("登陆中");
		progressDialog.setMessage("正在验证用户名和密码...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
	}
	
	/**
	 * invoking login alert dialog
	 */
	public void login() {
		LayoutInflater factory = LayoutInflater.from(this);
		// The view is kept in a field so invokeLogin can read both inputs and run the shake
		// animation on it.
		loginEntryView = factory.inflate(R.layout.information_write_comment_login_entry, null);
		usernameView = (EditText) loginEntryView.findViewById(R.id.login_username_edit);
		passwordView = (EditText) loginEntryView.findViewById(R.id.login_password_edit);
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.hit_app_login_title))
        .setView(loginEntryView)
        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	invokeLogin(dialog);
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// 恢复dialog的关闭行为
            	controlDialogSwitch(dialog, true);
            	dialog.cancel();
            	finish();
            }
        })
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returns true for Back, which consumes the key so Back cannot dismiss the dialog;
				// any other key is passed on.
				boolean isback = false;
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					isback = true;
				}
				return isback;
			}
        });
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	/**
	 * 反射方法，屏蔽dialog的关闭行为
	 * @param dialog
	 * @param closed
	 */
	public void controlDialogSwitch(DialogInterface dialog, boolean closed) {
		try {
			// Works on mShowing, declared one class up from the dialog's runtime class. Setting it
			// false makes the dialog's own dismissal after a click skip closing, so the dialog
			// stays open. Any exception is printed and the dialog keeps its normal behaviour.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, closed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * invoke login in entry alert dialog
	 * @param dialog
	 */
	public void invokeLogin(DialogInterface dialog) {
		// Stored so the handler can close this dialog once the background result arrives.
		this.dialogInterface = dialog;
		username = usernameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		// Trimming means input made only of spaces counts as empty.
		if("".equals(username) || "".equals(password)) {
			// 屏蔽dialog的关闭按钮
			controlDialogSwitch(dialog, false);
			
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.login_shake);//加载动画资源文件  
	        loginEntryView.startAnimation(shake); //给组件播放动画效果  
		} else {
			// 屏蔽dialog的关闭按钮，登录失败时可重试
			controlDialogSwitch(dialog, false);
			progressDialog.show(); 
			// Each valid press starts a new thread that reads the username and password fields set
			// just above.
			Thread loginThread = new Thread(loginRunnable);
			loginThread.start();
		}
	}
	
	/**
	 * login runnable
	 */
	private Runnable loginRunnable = new Runnable() {

		@Override
		public void run() {
			int loginStatus = AccoutUtils.login(username, password);
			Message message = new Message();
			message.what = 0;
			// The int result is boxed to an Integer, and the handler casts it back.
			message.obj = loginStatus;
			handler.sendMessage(message);
		}
	};

	/**
	 * login thread handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog closes for every message, whatever its result.
			progressDialog.cancel();
			switch (msg.what) {
			case 0:
				// Codes -5, -4 and -2 close the dialog and show an error. Codes -3 and -1 only
				// show a toast and leave the dialog open for a retry. Code 1 closes it only if an
				// account can be read. Any other code leaves the dialog open and shows nothing.
				switch ((Integer)msg.obj) {
				case -5:
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					displayToastMessage(getString(R.string.hit_prase_json_failure));
					break;
				case -4:
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					displayToastMessage(getString(R.string.hit_network_failure));
					break;
				case -3:
					displayToastMessage("用户名或密码不能为空!");
					break;
				case -2:
					controlDialogSwitch(dialogInterface, true);
					dialogInterface.cancel();
					displayToastMessage("服务器出错了，请稍候再试！");
					break;
				case -1:
					displayToastMessage("登录失败，用户名或密码不正确!");
					break;
				case 1:
					// The account is kept in the public field for other code to read.
					account = AccoutUtils.getAccout("common");
					if(account != null) {
						controlDialogSwitch(dialogInterface, true);
						dialogInterface.cancel();
						displayToastMessage("登录成功！");
					}
					break;
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * display the alter message of operating result
	 * @param alertMessage
	 */
	public void displayToastMessage(String alertMessage) {
		Toast toast = Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * 通用账户是否登录
	 * @return
	 */
	public static boolean isFentaRaLogin() {
		return AccoutUtils.isLogin("common");
	}
	
	/**
	 * 获得通用账户
	 * @return
	 */
	public static Account getAccount() {
		return AccoutUtils.getAccout("common");
	}
	
	/**
	 * 窗口焦点变化时关闭该Activity
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Any focus change, whether gained or lost, ends the activity.
		finish();
	}
}
