/*
 * Lets a user write and submit a comment on an article, optionally as a reply to a floor, either
 * anonymously or under a logged-in account. updateView builds the screen from the CommentInfor
 * extra and the stored account. sendComments checks the text, turns inserted emoticon images into
 * {201}-style codes and starts sendRunnable, which posts the form on a background thread. Login
 * and submit results return to the UI thread through one Handler keyed by Message.what: 0 is a
 * login result, 1 and 2 are login failures, 3 is a submit result. The flags isLogin, isAnonymous
 * and isReLogin are shared by these paths, and server code -11 starts a silent re-login followed
 * by an automatic resend.
 */
package cn.com.fentara.android.browser.module.information;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Account;
import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a serializable "commentInfor" extra and an optional "replyFloor2" string extra. On a
 * successful submit it finishes, either returning RESULT_OK or opening the comments list.
 */
public class InformationWriteArticleCommentsActivity extends BaseActivity { 
    private DisplayMetrics dm;//用于获取屏幕宽度 参数 
    private GridView expressionGridView;//表情grid
    private LayoutInflater mInflater;//grid 适配器
    private ImageView expressionBtn;//表情按钮
    /**
     * True while the emoticon grid is showing and the soft keyboard is hidden; only
     * hideOrShowExpression flips it.
     */
    private boolean expressionIsShow;//表情是否显示标志
    private InputMethodManager imm;//用于隐藏和显示键盘
    private EditText contentEditText;//评论编辑栏
    private EditText anonymousEditText;//匿名编辑用户名编辑用户名栏
    /**
     * Remaining characters, recomputed on each text change as the content limit minus the current
     * length. It can go negative, but the counter display is clamped at zero.
     */
    private int allowCommentsNum;//允许输入数量
    private TextView dynamicNumTextView;//允许输入限定文本控件
    private ImageView backImageView;//返回
    private LinearLayout anonymousloginLayout;//匿名或登录模块
    private LinearLayout notAnonymousloginLayout;//匿名或登录模块2
    private Button loginBtn;//登录
    private TextView userNameText;//用户名
    private Button anonymousBtn;//匿名
    private CommentInfor commentInfor;
    private Button notAnonymousBtn;
    /**
     * Set true by isLogin() or by a successful login result, and false by logout. sendComments
     * needs this or isAnonymous before it posts.
     */
    private boolean isLogin;
    private Account account;
    /**
     * Decides in sendRunnable whether the anonymous name field is sent, or the stored account's
     * name and session id.
     */
    private boolean isAnonymous;
    /**
     * Filtered plain text built on the UI thread by sendComments and read by sendRunnable on the
     * worker thread, so it must be set before that thread starts.
     */
    private String commentsContentStr;
    private ImageButton sendCommentsBtn;
    private ProgressBar sendCommentsLoadProgress;
    /**
     * When non-null, the banner shows the floor number and the value is sent as the replyFloor2
     * form field.
     */
    private String replyFloor2;
    private LinearLayout expressionBtnLayout;
    private EditText usernameView;
    private EditText passwordView;
    private String username;
    private String password;
    private static final String TAG = InformationWriteArticleCommentsActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private LoginInfor loginInfor;
    private View loginEntryView = null;
    /**
     * Dialog from the latest positive-button click, kept so the Handler can close it after the
     * login thread reports back.
     */
    private DialogInterface dialogInterface;
    /**
     * True when the login comes from server code -11 rather than from the dialog. The handler then
     * skips dialog handling and resends the comment after success.
     */
    private boolean isReLogin = false;
    private LinearLayout paddingLayout;
    /**
     * Comment total of the article on entry. sendCommentSuccess returns a result when it is above
     * zero and starts the comments screen otherwise.
     */
    private int originalCommentNum;
    private TextView bannerTitleTextView = null;
    /** 用户类型定义*/
    private static final String USER_TYPE = "common";
    /**
     * Each row pairs an emoticon drawable id (column 0) with the code sent to the server (column
     * 1). Row i holds code 201 + i, so grid position 3 maps to app_face204 and {204}.
     */
    private static int[][] expressions = new int[10][2];
    static {
    	expressions[0][0] = R.drawable.app_face201;
    	expressions[0][1] = 201;
    	
    	expressions[1][0] = R.drawable.app_face202;
    	expressions[1][1] = 202;
    	
    	expressions[2][0] = R.drawable.app_face203;
    	expressions[2][1] = 203;
    	
    	expressions[3][0] = R.drawable.app_face204;
    	expressions[3][1] = 204;
    	
    	expressions[4][0] = R.drawable.app_face205;
    	expressions[4][1] = 205;
    	
    	expressions[5][0] = R.drawable.app_face206;
    	expressions[5][1] = 206;
    	
    	expressions[6][0] = R.drawable.app_face207;
    	expressions[6][1] = 207;
    	
    	expressions[7][0] = R.drawable.app_face208;
    	expressions[7][1] = 208;
    	
    	expressions[8][0] = R.drawable.app_face209;
    	expressions[8][1] = 209;
    	
    	expressions[9][0] = R.drawable.app_face210;
    	expressions[9][1] = 210;
    }
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.information_write_article_comments_activity);	
		mInflater = getLayoutInflater();
		dm = new DisplayMetrics();
		// Fills dm with the default display's metrics before updateView builds the screen.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		updateView();
	}
	
	/**
	 * Looks up the views, reads the intent extras and installs the listeners. It must run once
	 * after setContentView, because the later methods read the fields it assigns.
	 */
	public void updateView(){
		bannerTitleTextView = (TextView) findViewById(R.id.information_write_comments_banner_title);
		anonymousloginLayout =(LinearLayout) findViewById(R.id.information_comments_ignore_or_have_login_layout);
		notAnonymousloginLayout =(LinearLayout) findViewById(R.id.information_comments_login_layout);
		expressionGridView = (GridView)findViewById(R.id.expression_gridview);
		expressionBtn = (ImageView)findViewById(R.id.information_hide_show_expression_image);
		//获得评论信息对象
		commentInfor = (CommentInfor)getIntent().getSerializableExtra("commentInfor");
		replyFloor2 = getIntent().getStringExtra("replyFloor2");
		if (replyFloor2 != null) {
			// For example, a replyFloor2 of "5" makes the banner read as a reply to floor 5.
			bannerTitleTextView.setText("回复" + replyFloor2 + "楼");
		}
		
		contentEditText = (EditText)findViewById(R.id.information_write_comments_edittext);
		anonymousEditText = (EditText)findViewById(R.id.information_comments_anonymous_name_edittext);
		dynamicNumTextView = (TextView)findViewById(R.id.information_write_comments_dynamic_display_available_num);
		backImageView = (ImageView)findViewById(R.id.information_write_comments_back_image);
		sendCommentsBtn = (ImageButton)findViewById(R.id.information_send_comments_button);
		loginBtn =(Button) findViewById(R.id.information_comments_login_button);
		sendCommentsLoadProgress = (ProgressBar)findViewById(R.id.information_write_comments_loadprogress);
		expressionBtnLayout = (LinearLayout)findViewById(R.id.information_hide_show_expression_image_layout);
		userNameText =(TextView) findViewById(R.id.information_comments_login_username_text);
		anonymousBtn =(Button) findViewById(R.id.information_comments_anonymous_button);
		notAnonymousBtn =(Button) findViewById(R.id.information_comments_change_username_button);
		
		//设置剩余可输入字数的显示
		final String defaultDynamicNumText = (String) dynamicNumTextView.getText();
		// The counter's layout text is a format pattern. It is kept in defaultDynamicNumText so
		// each update formats from the pattern, not from text that was already formatted.
		dynamicNumTextView.setText(String.format(defaultDynamicNumText, commentInfor.getContentLimit()));
		//弹出键盘的显示
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		paddingLayout = (LinearLayout)findViewById(R.id.information_write_comments_padding_layout);
		//原始评论数
		originalCommentNum=Integer.parseInt(commentInfor.getArticleModel().getTotal());
		//点击返回
		backImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				InformationWriteArticleCommentsActivity.this.onBackPressed();
			}
		});
		
		contentEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				//计算当前剩余可输入字数
				allowCommentsNum = Integer.parseInt(commentInfor.getContentLimit()) - s.length();
				dynamicNumTextView.setText(String.format(defaultDynamicNumText, String.valueOf(allowCommentsNum >= 0 ? allowCommentsNum : 0)));
			}
			@Override
			public void afterTextChanged(Editable s) {}});
	
		/*更改文章详细页中已存在账户的状态*/
		if(commentInfor != null){
			//是否需要显示登陆用户名
			if(!checkNeedLogin()){
				// Login is not required and nobody is logged in, so the screen starts in anonymous
				// mode with the name field shown.
				if(!isLogin) {
					isAnonymous = true;
					anonymousloginLayout.setVisibility(View.VISIBLE);	
					notAnonymousloginLayout.setVisibility(View.INVISIBLE);
				}else{
					isAnonymous = false;
					anonymousloginLayout.setVisibility(View.INVISIBLE);
					userNameText.setText(account.getUsername());
					//是否支持匿名
					if("2".equals(commentInfor.getCommentAnonymous())){
						anonymousBtn.setVisibility(View.INVISIBLE);
					}else{
						anonymousBtn.setVisibility(View.VISIBLE);
					}
					loginBtn.setText("注销");
					notAnonymousloginLayout.setVisibility(View.VISIBLE);
				}
				
			}else{	
				// Login is required and no account is logged in, so the anonymous panel stays
				// hidden and only the login button is offered.
				isAnonymous = false;
				anonymousloginLayout.setVisibility(View.INVISIBLE);
				notAnonymousloginLayout.setVisibility(View.VISIBLE);
				loginBtn.setText("登录");
				userNameText.setText("登录后发表评论");
			}
		}
		//表情功能初始化
		expressionBtnLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideOrShowExpression(contentEditText);
			}
			});
			
		expressionGridView.setAdapter(new ImageAdapter(this));
		//选择表情功能
		expressionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Resolves the img src, which is a drawable resource id written as decimal text,
				// back into a Drawable sized to its intrinsic bounds.
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
		            public Drawable getDrawable(String source) {
		                int id = Integer.parseInt(source);
		                Drawable d = getResources().getDrawable(id);
		                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		                return d;
		            }
		        };	   
		        // Inserting the emoticon as an img span lets Html.toHtml write the same tag back
		        // out later, and filterCommentContent then turns that tag into a code.
		        CharSequence cs = Html.fromHtml("<img src='" + expressions[position][0] + "'/>", imageGetter, null); 
		        contentEditText.getText().append(cs);  
			}
		});
	    //发表评论
		sendCommentsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComments();
			}
		});	
		//conentEditText请求焦点控制
		contentEditText.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//表情显示时隐藏表情并弹出键盘
				if(expressionIsShow){
					hideOrShowExpression(contentEditText);
				}
				return false;
			}			
		});
        //anonymousEditText 请求焦点控制
		anonymousEditText.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is requested explicitly so the keyboard that hideOrShowExpression asks for
				// is aimed at the name field.
				anonymousEditText.requestFocus();
				//表情显示时隐藏表情并弹出键盘
				if(expressionIsShow){
					hideOrShowExpression(anonymousEditText);
				}				
				return false;
			}			
		});
		//点击登陆
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button's role follows isLogin: it logs out when logged in and opens the
				// login dialog otherwise.
				if(isLogin){
					logout();
				}else{
					login();
				}
					
			}			
		});
        //使用匿名
		anonymousBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only switches the mode and the visible panel; the account state is left
				// unchanged.
				isAnonymous = true;
				notAnonymousloginLayout.setVisibility(View.INVISIBLE);
				anonymousloginLayout.setVisibility(View.VISIBLE);
			}			
		});
        //不用匿名
		notAnonymousBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isAnonymous = false;
				notAnonymousloginLayout.setVisibility(View.VISIBLE);
				anonymousloginLayout.setVisibility(View.INVISIBLE);
			}
		});
        // One progress dialog is built here and reused for each login attempt. handleMessage
        // cancels it on every message it receives.
        progressDialog = new ProgressDialog(this);      
        progressDialog.setTitle("登录提示");
        progressDialog.setMessage("正在登录请稍后...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // 切换软键盘的显示状态
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
	 * 表情或键盘按钮背景控制及键盘强制隐藏或显示
	 */
	public void hideOrShowExpression(View view){
		// Showing the grid also shows paddingLayout and hides the keyboard for the given view's
		// window. Hiding the grid does the reverse and asks the keyboard to show for that view.
		if(expressionIsShow){
			expressionGridView.setVisibility(View.GONE);
			paddingLayout.setVisibility(View.GONE);
			expressionBtn.setImageResource(R.drawable.information_comments_expression_btn_background);
			imm.showSoftInput(view, 0);
			expressionIsShow = false;
		}else{
			expressionGridView.setVisibility(View.VISIBLE);
			paddingLayout.setVisibility(View.VISIBLE);
			expressionBtn.setImageResource(R.drawable.information_comments_soft_keyboard_btn_background);
			imm.hideSoftInputFromWindow(view.getWindowToken(),0);
			expressionIsShow = true;		
		}
	}
 
	/**
	 * 页面注销事件方法
	 */
	public void logout(){
		// The flag and button texts are reset only when AccoutUtils.logout reports success.
		// isAnonymous and the panels are left as they are.
		if(this.commentInfor != null){
			boolean logoutFlag;
			logoutFlag = AccoutUtils.logout(USER_TYPE);
			if(logoutFlag){
				isLogin = false;
				loginBtn.setText("登录");
				userNameText.setText("登录后发表评论");
			}
		}		
		
	}
	
	/**
	 * 登录对话框展示
	 */
	public void login(){
		// A fresh entry view is inflated on each call, replacing usernameView and passwordView,
		// which invokeLogin reads. The fields are prefilled only with the stored account's
		// non-empty values.
		LayoutInflater factory = LayoutInflater.from(this);
		loginEntryView = factory.inflate(R.layout.information_write_comment_login_entry, null);
		 
        usernameView = (EditText)loginEntryView.findViewById(R.id.login_username_edit);
        passwordView = (EditText)loginEntryView.findViewById(R.id.login_password_edit);
        if (account != null) {
        	String username = account.getUsername();
            String password = account.getPassword();
            if (username != null && !"".equals(username)) {
            	usernameView.setText(username);
            }
            if (password != null && !"".equals(password)) {
            	passwordView.setText(password);
            }
        }
        AlertDialog.Builder  alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.
               setTitle(getString(R.string.hit_app_login_title))
               .setView(loginEntryView)//设置显示的View对象
               .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   invokeLogin(dialog);
                   }
               })
               .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Restores the dialog's showing flag before cancel, since invokeLogin may
                	   // have cleared it, so that cancel really dismisses the dialog.
                	   controlDialogSwitch(dialog, true);
                       dialog.cancel();
                   }
               });
        alertBuilder.create().show();
	}
	
	/**
	 * 操作dialoginterface对象开关 用反射实现 (使得dialogInterface不close)
	 * 
	 * @param dialog , closed
	 */
	public void controlDialogSwitch(DialogInterface dialog, boolean closed){
		// Writes the private mShowing field declared in the dialog's superclass. With false the
		// dialog acts as already hidden, so the automatic dismiss after a button click leaves it
		// on screen; with true, a later cancel() closes it. Reflection failures are only printed.
		Field field;
		try {
			field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, closed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 登录动作执行
	 * 
	 * @param dialog
	 */
	public void invokeLogin(DialogInterface dialog){
		dialogInterface = dialog;
		username =  usernameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		// Blank fields keep the dialog open and shake the entry view without contacting the
		// server.
		if("".equals(username) || "".equals(password)){
			controlDialogSwitch(dialog, false);
			Animation shake=AnimationUtils.loadAnimation(this, R.anim.login_shake); 
			loginEntryView.startAnimation(shake); 
			return;			
		}
		// The handler later closes the dialog on success or on a server, network or parse error. A
		// wrong password leaves it open for another try.
		controlDialogSwitch(dialog, false);//登录失败时对话框不关闭,可重试
		progressDialog.show();
		isReLogin=false;
		Thread loginThread = new Thread(loginRunnable);
		loginThread.start();
	}
	
	/**
	 * 登录线程
	 */
	 private Runnable loginRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread and reads the username and password fields. The int
				// status is boxed into msg.obj under what 0; the handler treats 1 as success and
				// -1 to -5 as failures.
				int loginStatus = AccoutUtils.login(username, password);
				Message message = new Message();
				message.what = 0;	
				message.obj = loginStatus;
				handler.sendMessage(message);
			}	 
	 };
	 
	 /**
	 * 登录及发表返回处理
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every message, including submit results, so any login progress dialog is
			// closed first.
			progressDialog.cancel();
			switch (msg.what) {
			// 登录返回
			case 0:
				switch (((Integer)msg.obj)) {
					case 1:
						// On success the account is reloaded from AccoutUtils. If it comes back
						// null, nothing else changes.
						account = AccoutUtils.getAccout(USER_TYPE);
					    if(account != null){
					    	isLogin = true;
					    	if(!isReLogin){
					    		controlDialogSwitch(dialogInterface, true);
					    		dialogInterface.cancel();
					    	}
					    	userNameText.setText(account.getUsername());
					    	loginBtn.setText("注销");
					    	// After a silent re-login, the pending comment is posted again with
					    	// the refreshed account.
					    	if(isReLogin){
					    		Thread sendThread = new Thread(sendRunnable);
					    		sendThread.start();
					    	}
					    }
					    break;
					case -1:
						//表示用户名和密码不正确(可能是用户登录成功后修改了密码用本地密码再次登录)
						if(isReLogin){
							displayToastMessage("系统检测到您的账户密码已修改,请重新登录！");
							login();
							usernameView.setText(commentInfor.getUsername());
						}else{
							displayToastMessage("登录失败，用户名或密码不正确!");
						}
					    break;
					case -2:
						//服务器发生异常
						if(!isReLogin){//重新登录时没有显示登录对话框
							controlDialogSwitch(dialogInterface, true);
							dialogInterface.cancel();
						}
						displayToastMessage("服务器出错了，请稍候再试！");
					    break;
					case -3:
						//用户名或者密码为空
						displayToastMessage("用户名或密码不能为空!");
					    break;
					case -4:
						//网络不可用
						if(!isReLogin){//重新登录时没有显示登录对话框
							controlDialogSwitch(dialogInterface, true);
							dialogInterface.cancel();
						}
						displayToastMessage(getString(R.string.hit_network_failure));
						break;	
					case -5:
						//数据处理异常
						if(!isReLogin){//重新登录时没有显示登录对话框
							controlDialogSwitch(dialogInterface, true);
							dialogInterface.cancel();
						}
						displayToastMessage(getString(R.string.hit_prase_json_failure));						
						break;
					default:
						break;
				}
				break;
			// What 1 and 2 report network and parse failures; treatmentJsonException sends 2. Both
			// close the stored login dialog.
			case 1:
				//网络不可用
				controlDialogSwitch(dialogInterface, true);
				dialogInterface.cancel();
				displayToastMessage(getString(R.string.hit_network_failure));
				break;	
			case 2:
				//数据处理异常
				controlDialogSwitch(dialogInterface, true);
				dialogInterface.cancel();
				displayToastMessage(getString(R.string.hit_prase_json_failure));
				break;
			// What 3 carries the submit result as a string in msg.obj: either the server's
			// resultCode or a local code from sendRunnable. It must parse as an integer.
			case 3:
	 			sendCommentsLoadProgress.setVisibility(View.INVISIBLE);
	 			String messageStr;	
	 			int duration = 3000;
 				switch (Integer.parseInt((String)msg.obj)) {
					case -15:
						messageStr = "系统维护中，请稍后再试！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -13:
						messageStr = "文章URL不能为空！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -12:
						messageStr = "你的帐号已被禁止！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;	
					// Re-logs in with the stored credentials on a worker thread. The progress bar
					// is already hidden and no toast is shown here.
					case -11:
						//已经登录的用户修改了密码，用本地保存的账户重新登录
						isReLogin=true;
						username=account.getUsername();
						password=account.getPassword();
						Thread loginThread = new Thread(loginRunnable);
			    		loginThread.start();
			    		break;							
					case -10:
						messageStr = "发表的内容中不能包含禁用字！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;	
					case -8:
						messageStr = "对不起，对同一主题在一段时间内发表评论过于频繁，请稍后再试。谢谢！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -5:
						messageStr = "您输入的评论内容字数不能少于5！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -4:
						messageStr = "请输入昵称或者选择匿名发表！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -3:
						messageStr = "评论主题id不存在！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -2:
						messageStr = "url非法，不能发表评论！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case -1:
						messageStr = "你的ip已经被禁止了！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					// Codes 0 and 1 both count as success and leave the screen through
					// sendCommentSuccess.
					case 0:
						messageStr = "您的评论已提交成功!(审核后可见,谢谢!)";						
						sendCommentSuccess(messageStr, duration);
						break;
					case 1:
						messageStr = "您的评论已提交成功!(审核后可见,谢谢!)";
						sendCommentSuccess(messageStr, duration);
						break;
					// Codes 2 to 4 include local results from sendRunnable: 2 for an unknown host,
					// 3 for any other exception and 4 for a non-200 status.
					case 2:
						messageStr = "请求超时,请重新提交！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					case 3:
					case 4:
						messageStr = "服务器暂时无法访问，请重新提交！";
						Toast.makeText(InformationWriteArticleCommentsActivity.this, messageStr, duration).show();
						break;
					default :
						break;
				}
		 		break;
			default:
				super.handleMessage(msg);
			}	
		}	
	};
	
	/**
	 * 登录结果JSON解析
	 * 
	 * @param loginReturnJsonStr
	 * @throws JSONException
	 * @return LoginInfor
	 */
	public LoginInfor getLoginInfor(String loginReturnJsonStr) throws JSONException{			
		// Reads status, common_session_id and username, and throws JSONException if any key is
		// missing. userId is never set here.
		JSONObject jsonObj = new JSONObject(loginReturnJsonStr);	                		
		LoginInfor loginInfor = new LoginInfor();
		loginInfor.setStatus(jsonObj.getString("status"));
		loginInfor.setCommon_session_id(jsonObj.getString("common_session_id"));
		loginInfor.setUsername(jsonObj.getString("username"));
		return loginInfor;
	}
	
	/**
	 * 解析异常
	 */
	public void treatmentJsonException(){
		// Posts what 2 with no payload, so the handler closes the login dialog and shows the
		// parse-failure text.
		Message message = new Message();
		message.what = 2;	
		handler.sendMessage(message);
	}
	
	/**
	 * 发表评论自动刷新
	 */
	public void sendCommentSuccess(String messageStr, int duration){
		// The article model is always attached. With earlier comments the intent becomes the
		// result; otherwise the comments screen is started. finish() runs in both cases.
		Intent intent = new Intent();
		intent.setClass(this, InformationArticleCommentsActivity.class);
		intent.putExtra("articleModel",  commentInfor.getArticleModel());
		Toast.makeText(this, messageStr, duration).show();
		if(originalCommentNum>0){
			setResult(RESULT_OK,intent); //设置返回
		}else{
			startActivity(intent);
		}
		finish(); //结束当前activity
	}
	
	/**
	 * 评论内容过滤
	 * @param content
	 */
	public String filterCommentContent(String content){
		/*
		 * 先过滤掉除换行和表情图片外的其它所有格式化标记，
		 * 然后把表情图片标签替换成{201}形式
		 */
		String temp = content.replaceAll("<(?!br|img)[^>]+>|&nbsp;", "").trim();
		// The .{17} part matches exactly a space, src=", a ten-digit id and the closing quote, as
		// in <img src="2130837504">. Img tags of any other length are left in place.
		Pattern imgTagPattern = Pattern.compile("<img.{17}>");// 匹配表情图片标签
		Matcher imgTagMatcher = imgTagPattern.matcher(temp);
		Pattern srcAttrPattern = Pattern.compile("\\d{10}");// 匹配表情图片的资源id
		Matcher srcAttrMatcher = null;
		String matchStr;
		while (imgTagMatcher.find()) {
			matchStr = imgTagMatcher.group(0);
			srcAttrMatcher = srcAttrPattern.matcher(matchStr);
			// Each matched tag is replaced by its emoticon code, or removed when no ten-digit run
			// is found. String.replace swaps every copy of that tag text at once.
			temp = temp.replace(matchStr, srcAttrMatcher.find() ? getExpressionFlag(srcAttrMatcher.group(0)) : "");
		}
		return temp;
	}
	
	/**
	 * 评论内容表情对应
	 */
	public  String getExpressionFlag(String idStr){
		// Searches column 0 in order. For example, the drawable id of app_face205 returns "{205}".
		// An id not in the table returns "", so its tag is dropped.
		String result = "";
		int id = Integer.parseInt(idStr);
		for (int i = 0; i < expressions.length; i++) {
			if (id == expressions[i][0]) {
				result = "{" + expressions[i][1] + "}";
				break;
			}
		}
		return result;
	}
	
	/**
	 * 发表评论
	 */
	public void sendComments(){
		//关闭键盘
		imm.hideSoftInputFromWindow(contentEditText.getWindowToken(),0);
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			displayToastMessage(getString(R.string.hit_network_failure));
		}else if(contentEditText.getText() == null ||(contentEditText.getText() != null && "".equals(contentEditText.getText().toString().trim()))){
			//消息展示--内容为空
			displayToastMessage("评论内容不能为空,请填写内容！");
		}else if(!(contentEditText.getText() == null) && contentEditText.getText().length() > Integer.parseInt(commentInfor.getContentLimit())){
			//消息展示--超出字数 
			displayToastMessage("评论内容长度不能超过" + commentInfor.getContentLimit() +"！");
		}else if(!isAnonymous && !isLogin){
			//匿名或登录未选
			displayToastMessage("请先选择匿名或者登录！");
		}else{		
			//过滤内容中的标签
			commentsContentStr = Html.fromHtml(filterCommentContent(Html.toHtml(contentEditText.getText()))).toString();
			//进度条显示
			sendCommentsLoadProgress.setVisibility(View.VISIBLE);
			//发表操作
			Thread sendThread = new Thread(sendRunnable);
			sendThread.start();
		}
	}
	
	/**
	 * 发表线程
	 */
	 private Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			HttpClient httpClient = null;
			String alertStr = "";
			String username = "";
			String sessionId = "";
			String anonymous = "";
			//使用标题(去掉包括[]的标记)
			String title = commentInfor.getArticleModel().getTitle();
			if(title != null){
				title = title.replaceFirst("\\[[^\\[]+\\]", "");
			}else{
				title = "";
			}
			
			// An empty anonymous name falls back to the default name resource. Anonymous posts
			// send an empty session id.
			if(isAnonymous){
				username = anonymousEditText.getText().toString().trim();
				if("".equals(username)){
					username = getString(R.string.information_comments_default_username);
				}
				anonymous = "1";
			}else{
				// Named posts rely on account having been set by isLogin() or by the login
				// handler.
				username = account.getUsername();
				anonymous = "0";
				sessionId = account.getSessionId();
			}
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("id", commentInfor.getArticleModel().getId()));
			paramList.add(new BasicNameValuePair("url", commentInfor.getArticleModel().getTopicUrl()));
			paramList.add(new BasicNameValuePair("username", username));
			paramList.add(new BasicNameValuePair("anonymous", anonymous));
			paramList.add(new BasicNameValuePair("columnId", "0"));
			paramList.add(new BasicNameValuePair("title", title));
			paramList.add(new BasicNameValuePair("common_session_Id", sessionId));
			paramList.add(new BasicNameValuePair("content", commentsContentStr));
			//回复
			if(replyFloor2 != null){
				paramList.add(new BasicNameValuePair("replyFloor2", replyFloor2));
			}		
			   		     
		    try {
		        HttpPost httpPost = new HttpPost(Config.getInterface("intf-comment-submit"));
		        httpPost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
		        
		        // Both the connect and the read timeouts are 30 seconds (30 * 1000 ms).
		        HttpParams httpParameters = new BasicHttpParams();
		        int connectionTimeoutValue = 30 * 1000;
		     	int soTimeoutValue = 30 * 1000;
		      	HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeoutValue);
		      	HttpConnectionParams.setSoTimeout(httpParameters, soTimeoutValue);
		        httpClient = new DefaultHttpClient(httpParameters);			      
		        HttpResponse httpResponse = httpClient.execute(httpPost);	            
		        // 请求成功
		        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		        	String strResult = EntityUtils.toString(httpResponse.getEntity());
					alertStr = getServerStatus(strResult);
		        }else{
		        	alertStr = "4";
		        }
		    } catch (UnknownHostException unknownHostException) {
		    		unknownHostException.printStackTrace();
		    		alertStr = "2";
		    } catch (Exception ex) {
		    		ex.printStackTrace();
		    		alertStr = "3";
		    } finally {
		    		if (httpClient != null) {
					if (httpClient.getConnectionManager() != null) {
						httpClient.getConnectionManager().shutdown();
					}
			    }
		    		Message message = new Message();
					message.what = 3;	
					message.obj = alertStr;
					handler.sendMessage(message);
		    }
		}	 
	 };
	 
	/*************************************一些方法封装开始***************************************************/
	 /**
	  * 获取服务器返回值状态至结果
	  * @param jsonStr
	  * @return 
	  */
	 public String getServerStatus(String jsonStr) throws JSONException{
		 // JSONObject.getString also returns a numeric resultCode as its string form, which the
		 // handler then parses back to an int.
		 JSONObject jsonObj = new JSONObject(jsonStr);	                		
		return jsonObj.getString("resultCode");	           
	 }
	 
	 /*
	  * 检查用户是否需要登陆显示用户名
	  * @return boolean
	  */
	 public boolean checkNeedLogin(){
		 // Returns true only when comment info exists, no one is logged in and the comment-login
		 // value is "1". Because of the && order, isLogin() runs only when commentInfor is
		 // non-null.
		 boolean needLogin = false;
		 if(commentInfor != null){
			 if(!isLogin() && "1".equals(commentInfor.getCommentLogin())){
				 needLogin = true;
			 }
		 }		 
		 return needLogin;
	 }
	 
	/*
	 * 检查用户是否已登陆
	 * @return boolean
	 */
	 public boolean isLogin(){
		 // Also reloads account and sets the isLogin field to true when both checks pass. It never
		 // resets that field to false.
		 boolean isLogin = false;
		 account = AccoutUtils.getAccout(USER_TYPE);
		 if(AccoutUtils.isLogin(USER_TYPE) && account !=null){
			 this.isLogin = true;
			 isLogin = true;
		 }		 
		 return isLogin;
	 }
	 
	 /**
	  * 保存用户名和密码
	  */
	 public void saveUser(){  
	        // Needs loginInfor and an inflated password field. It updates the common-type row if
	        // the query finds one, and otherwise inserts a row with the type set.
	        SQLiteDatabase db = Env.dbHelper.getWritableDatabase();  
	        Cursor cursor = db.query("account_data", new String[]{"username", "password", "type", "session_id"}, "type=?1", new String[]{USER_TYPE}, null, null, null);  
	        ContentValues contentValues = new ContentValues();  
	        contentValues.put("username", this.loginInfor.getUsername());  
	        contentValues.put("password", passwordView.getText().toString().trim());  
	        contentValues.put("session_id", loginInfor.getCommon_session_id());  
	        contentValues.put("login_time", String.valueOf(System.currentTimeMillis()));  
	        if(cursor.moveToNext()&& cursor.getCount()>0){  
	            db.update("account_data", contentValues, "type=?", new String[]{USER_TYPE});  
	        }else{  
	            contentValues.put("type", USER_TYPE);  
	            db.insert("account_data", null, contentValues);  
	        }  
	        cursor.close();
	 }  
	 /**
	  * 检查是否能使用匿名
	  * @return boolean
	  */
	 public boolean checkCanAnonymous(){
		 // Returns true only when comment info exists and its comment-anonymous value is exactly
		 // "1".
		 boolean canAnonymous = false;
		 if(commentInfor != null){
			 if("1".equals(commentInfor.getCommentAnonymous())){
				 canAnonymous = true;
			 }
		 }		 
		 return canAnonymous;
	 }
	 
	 /**
	  * 信息展示
	  */
	public void displayToastMessage(String alertMessage){
		 // Short toast centred on the screen; used for validation, login and network messages.
		 Toast toast = Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT);
		 toast.setGravity(Gravity.CENTER, 0, 0);
		 toast.show();	
	}	 
	/*************************************一些方法封装结束***************************************************/
	/**
	 * grid 适配器开始
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;// 明确上下文是为了获取布局等资源
		public  ImageAdapter(Context c) {// 有参构造函数
			mContext = c;
		}

		@Override
		public int getCount() {// 返回表情图片的总数量
			// One grid cell per row of expressions, so ten cells.
			return expressions.length;
		}

		@Override
		public Object getItem(int position) {// 返回指定位置的项目
			return position;
		}

		@Override
		public long getItemId(int position) {// 返回指定项目的行号
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {// 返回此AdapterView中显示的数据的视图
			ViewHolder holder = null;
			if (convertView == null) {
				// Each cell view is inflated once, then reused by the grid through its ViewHolder
				// tag.
				convertView = mInflater.inflate(R.layout.information_expression_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the drawable id is shown; the selection handler reads the same row by position
			// to insert the image.
			holder.image.setImageResource(expressions[position][0]);
			return convertView;
		}
	}  
	
	
	/**
	 * 表情项视图缓存
	 */
	class ViewHolder {
		/**
		 * Caches the cell's ImageView so reused views skip the findViewById lookup.
		 */
		ImageView image;
	}
	/**
	 * grid 适配器结束
	 */
	
	
	/** 登陆信息实例类*/
	public static class LoginInfor {
		/**
		 * Plain holder filled by getLoginInfor and read by saveUser for the username and session
		 * id.
		 */
		private String status;
		private String common_session_id;
		private String username;
		private String userId;
		
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getCommon_session_id() {
			return common_session_id;
		}
		public void setCommon_session_id(String common_session_id) {
			this.common_session_id = common_session_id;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
	}
}
