/*
 * Shows an article's comment thread in a WebView and lets the user write a new comment or reply to
 * one floor of it. The page is loaded from a configured base address plus the article id, and it
 * is reloaded whenever the writing screen returns RESULT_OK. Comment settings come from
 * Config.commentInfor when an earlier instance cached them. Otherwise a background thread
 * downloads them and hands them to a main-thread Handler, which reveals the write icon. Taps on
 * comment links in the page are caught by the WebViewClient, which places a floating reply button
 * near the last touch-down point and records the floor to reply to.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.ArticleModel;
import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class InformationArticleCommentsActivity extends BaseActivity {
	/**
	 * Base address of the comment page; setWebView and onActivityResult append the article id to
	 * it to form the page URL.
	 */
	private String commentsUrl = Config.getInterface("intf-comment-topics");
	private ProgressBar loadingProgressBar = null;
	private Button replyButton = null;
	private WebView commentsWebView = null;
	private WebSettings webSettings = null;
	private ImageView backImageView = null;
	private ImageView writeImageView = null;
	private String cmtSettingStr;
	private FrameLayout.LayoutParams layoutParams;

	/**
	 * Y position of the latest touch-down on the WebView. The touch listener sets it before the
	 * page reports the link click, so the link handler can place the reply button at the tapped
	 * row.
	 */
	private float downY = 0;
	private ArticleModel articleModel;
	private CommentInfor commentInfor;
	/**
	 * Third underscore-separated field of the latest comment link; it is sent to the writing
	 * screen along with the reply intent.
	 */
	private String replyFloor2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_article_comments_activity);
		loadingProgressBar = (ProgressBar) findViewById(R.id.information_article_loading_progress);
		backImageView = (ImageView) findViewById(R.id.information_article_comments_back_image);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		writeImageView = (ImageView) findViewById(R.id.information_article_comments_write_image);
		writeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writing is only allowed once the settings exist and the background fetch has not
				// flagged a failure.
				if (commentInfor != null && !isFail) {
					Intent intent = new Intent(InformationArticleCommentsActivity.this, InformationWriteArticleCommentsActivity.class);
					intent.putExtra("commentInfor", commentInfor);
					startActivityForResult(intent, 0);
				}
			}
		});
		commentsWebView = (WebView) findViewById(R.id.information_article_comments_webview);
		webSettings = commentsWebView.getSettings();

		articleModel = (ArticleModel) getIntent().getSerializableExtra("articleModel");
		// A value cached by an earlier instance skips the settings download entirely; updateThread
		// is started only when nothing is cached.
		commentInfor = Config.commentInfor;
		if (commentInfor == null) {
			updateThread.start();
		} else {
			writeImageView.setVisibility(View.VISIBLE);
			commentInfor.setArticleModel(articleModel);
		}
		setReplyButton();
		// Remember where the touch started; a touch outside the visible reply button hides it
		commentsWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downY = event.getY();
					// VISIBLE means the button is showing, INVISIBLE means it is armed (the next
					// comment link shows it), and GONE means it was just dismissed.
					if (replyButton.getVisibility() == View.VISIBLE) {
						if (event.getX() >= replyButton.getLeft() && event.getX() <= replyButton.getRight() && event.getY() >= replyButton.getTop() && event.getY() <= replyButton.getBottom()) {

						} else {
							replyButton.setVisibility(View.GONE);
						}

					} else if (replyButton.getVisibility() == View.GONE) {
						replyButton.setVisibility(View.INVISIBLE);
					}
				}
				// Returning false leaves the touch to the WebView, so links still fire and the
				// page still scrolls.
				return false;
			}
		});
		setWebView();
	}

	public void setReplyButton() {
		replyButton = (Button) findViewById(R.id.information_article_comments_reply_button);
		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the button back to INVISIBLE re-arms it for the next comment link once
				// the user returns.
				replyButton.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(InformationArticleCommentsActivity.this, InformationWriteArticleCommentsActivity.class);
				intent.putExtra("commentInfor", commentInfor);
				intent.putExtra("replyFloor2", replyFloor2);
				startActivityForResult(intent, 0);
			}
		});
	}

	public void setWebView() {
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		commentsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL returns true below, so the WebView never navigates on a click; only
				// comment links have any effect.
				boolean isCommentLink = url.startsWith("pcaction://webview_comment/");
				try {
					if (isCommentLink) {
						// The comment link carries underscore-separated parameters; the third is the floor to reply to
						String replyStr = url.replace("pcaction://webview_comment/", "");
						String params[] = replyStr.split("_");
						replyFloor2 = params[2];
						if (replyButton.getVisibility() == View.INVISIBLE) {
							layoutParams = (FrameLayout.LayoutParams) replyButton.getLayoutParams();
							layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
							// The button is raised by three quarters of its height and clamped
							// inside the WebView. For example, downY 400 and height 80 give 340.
							// With a WebView height of 600 the cap is 520, and downY 40 gives -20,
							// which is clamped to 0.
							int marginTop = (int) downY - replyButton.getHeight() * 3 / 4;
							if (marginTop < 0)
								marginTop = 0;
							else if (marginTop > (commentsWebView.getHeight() - replyButton.getHeight())) {
								marginTop = commentsWebView.getHeight() - replyButton.getHeight();
							}
							layoutParams.setMargins(0, marginTop, 0, 0);
							replyButton.setLayoutParams(layoutParams);
							replyButton.setVisibility(View.VISIBLE);
						}
						// If the same tap dismissed the button, this only re-arms it instead of
						// showing it.
						if (replyButton.getVisibility() == View.GONE) {
							replyButton.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingProgressBar.setVisibility(View.GONE);
			}
		});
		commentsWebView.loadUrl(commentsUrl + articleModel.getId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful post or reply makes the page reload so that the new comment appears.
		if (resultCode == RESULT_OK) {
			commentsWebView.loadUrl(commentsUrl + articleModel.getId());
		}
	}

	/**
	 * Set by updateThread when neither the download nor the cached copy yields a settings file.
	 */
	private boolean isFail;

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler commentsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The write icon is revealed and the settings are cached in Config only when the
				// forbid-time field is "0". Otherwise the icon stays in its layout state.
				if ("0".equals(commentInfor.getInForbidTime())) {
					writeImageView.setVisibility(View.VISIBLE);
					commentInfor.setArticleModel(articleModel);
					Config.commentInfor = commentInfor;
				}
				break;
			}
		}
	};

	private Thread updateThread = new Thread() {
		@Override
		public void run() {
			boolean isError = false;
			File file = null;
			try {
				// If the fresh download throws, the cached copy is used regardless of its age.
				// Only a missing or unreadable cache marks the fetch as failed.
				file = HttpUtils.downloadWithCache(Config.getInterface("intf-comment-setting"), 1, 3600, true);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					file = HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-comment-setting"));
					if (file == null) {
						isError = true;
					}
				} catch (IOException err) {
					err.printStackTrace();
					isError = true;
				} catch (Exception err) {
					err.printStackTrace();
					isError = true;
				}
			}

			if (isError) {
				isFail = true;
			} else {
				cmtSettingStr = HttpLoad.getJsonStrByFile(file);
				// An empty or null settings string leaves commentInfor null and sends no message.
				if (cmtSettingStr != null && !"".equals(cmtSettingStr)) {
					try {
						commentInfor = HttpLoad.getCommentInfor(cmtSettingStr);
					} catch (JSONException e) {
						commentInfor = null;
						e.printStackTrace();
					} catch (Exception e) {
						commentInfor = null;
						e.printStackTrace();
					}
					// The settings are handed to the main thread, because this thread must not
					// update views.
					if (commentInfor != null) {
						Message message = commentsHandler.obtainMessage();
						message.what = 0;
						commentsHandler.sendMessage(message);
					}
				}
			}

		}
	};
}
