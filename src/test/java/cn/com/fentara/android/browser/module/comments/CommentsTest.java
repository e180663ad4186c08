/*
 * Drives article comments: opening an article's comments from its comment bubble, writing a
 * comment or a floor reply, and the toasts the write screen shows for each answer of the submit.
 * An article is opened from the news tab's list or directly by id. Either way, open() waits until
 * the bubble has more than one child. The write screen is reached from the bubble of an article
 * without comments, or from the comments screen's reply button. follow() from the shared base
 * builds the activity that was started. Some tests redirect the server or the login interface for
 * a while and restore it in finally blocks.
 */
package cn.com.fentara.android.browser.module.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.information.InformationArticleCommentsActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.information.InformationWriteArticleCommentsActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.AccoutUtils;

/** Reading and posting comments and the submit's answers as the write screen maps them. */
public class CommentsTest extends AppTest {
	/**
	 * The toast shown for an accepted submit, whether anonymous, logged in, or resent after a
	 * silent login.
	 */
	static final String OK = "您的评论已提交成功!(审核后可见,谢谢!)";

	@Before
	public void noCachedSettings() {
		// Cleared before each test so comment settings cached by an earlier test do not carry
		// over.
		Config.commentInfor = null;
	}

	/** Taps the article of that title in the news tab's list and opens it; waits for its comment bubble. */
	static InformationArticleActivity openFromNews(String title) throws Exception {
		InformationBrowserActivity news = tab(main(), "news");
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		waitFor("the news list", new Callable<Boolean>() {
			public Boolean call() {
				// The list counts as loaded once it has more than two rows.
				return list.getAdapter().getCount() > 2;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.article_title);
			// Rows without an article_title view are skipped; the first title containing the text
			// is tapped.
			if (t != null && t.getText().toString().contains(title)) {
				list.performItemClick(null, i, i);
				return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			}
		}
		throw new AssertionError("not in the news list: " + title);
	}

	/** Opens an article as the news list does. */
	static InformationArticleActivity article(String id) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), InformationArticleActivity.class).putExtra("id", id)
				.putExtra("channelId", "1"));
	}

	private static InformationArticleActivity open(Intent intent) throws Exception {
		InformationArticleActivity a = Robolectric.buildActivity(InformationArticleActivity.class, intent).setup().get();
		final FrameLayout bubble = (FrameLayout) a.findViewById(R.id.information_article_comments_layout);
		waitFor("the comment bubble", new Callable<Boolean>() {
			public Boolean call() {
				// The bubble's count shows as a second child; readComments reads it from the last
				// child.
				return bubble.getChildCount() > 1;
			}
		});
		return a;
	}

	/** Taps the comment bubble of an article without comments and opens the write screen it starts. */
	static InformationWriteArticleCommentsActivity writeFrom(InformationArticleActivity a) throws Exception {
		a.findViewById(R.id.information_article_comments_layout).performClick();
		return follow(InformationWriteArticleCommentsActivity.class);
	}

	/** The comment settings have loaded when the write icon shows. */
	static void settingsLoaded(final InformationArticleCommentsActivity c) throws Exception {
		waitFor("the write icon", new Callable<Boolean>() {
			public Boolean call() {
				return c.findViewById(R.id.information_article_comments_write_image).getVisibility() == View.VISIBLE;
			}
		});
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void send(Activity write) {
		ShadowToast.reset();
		write.findViewById(R.id.information_send_comments_button).performClick();
	}

	/** The comments page the screen shows, as the server serves it to its WebView. */
	static String shownComments(InformationArticleCommentsActivity c) throws Exception {
		// The WebView is only given the URL, so the page is fetched again from the server to read
		// its text.
		String url = shadowOf((WebView) c.findViewById(R.id.information_article_comments_webview)).getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes the Scanner return the whole stream as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/** Fills the login dialog and taps 登录; returns the dialog. */
	static AlertDialog logIn(AlertDialog d, String user, String password) {
		((EditText) d.findViewById(R.id.login_username_edit)).setText(user);
		((EditText) d.findViewById(R.id.login_password_edit)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work. The login result can still arrive later, so callers
		// wait for its toast or for the name.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	// the bubble of an article with comments opens its comments; the write icon and a floor's reply button show
	@Test
	public void readComments() throws Exception {
		InformationArticleActivity a = openFromNews("宝马新3系长轴距版");
		FrameLayout bubble = (FrameLayout) a.findViewById(R.id.information_article_comments_layout);
		CharSequence count = ((TextView) bubble.getChildAt(bubble.getChildCount() - 1)).getText();
		bubble.performClick();
		final InformationArticleCommentsActivity c = follow(InformationArticleCommentsActivity.class);
		WebView web = (WebView) c.findViewById(R.id.information_article_comments_webview);
		assertEquals(server.base() + "/comment/topics/101003", shadowOf(web).getLastLoadedUrl());
		String page = shownComments(c);
		// The count from the bubble must match the 共N条评论 line of the served page.
		assertTrue(page, page.contains("共" + count + "条评论") && page.contains("长轴距版才是国人的最爱"));
		settingsLoaded(c);
		View reply = c.findViewById(R.id.information_article_comments_reply_button);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pcaction://webview_comment/a_b_5"));
		assertEquals(View.VISIBLE, reply.getVisibility());
		reply.performClick();
		InformationWriteArticleCommentsActivity w = follow(InformationWriteArticleCommentsActivity.class);
		assertEquals("回复5楼", ((TextView) w.findViewById(R.id.information_write_comments_banner_title)).getText());
	}

	// an article without comments opens the write screen; an anonymous comment with a nickname and an
	// emoticon is accepted and then listed in the comments that open
	@Test
	public void postAnonymousComment() throws Exception {
		InformationWriteArticleCommentsActivity w = writeFrom(openFromNews("夏季用车指南"));
		// With no account stored, the write screen offers the anonymous-or-login choice.
		assertEquals(View.VISIBLE, w.findViewById(R.id.information_comments_ignore_or_have_login_layout).getVisibility());
		type(w, R.id.information_comments_anonymous_name_edittext, "匿名测试员");
		type(w, R.id.information_write_comments_edittext, "空调先开窗通风再开");
		GridView faces = (GridView) w.findViewById(R.id.expression_gridview);
		// The emoticon at position 2 appears in the served comment as the face203.png image right
		// after the text.
		faces.performItemClick(null, 2, 2);
		send(w);
		waitToast(OK);
		// An accepted anonymous comment finishes the write screen and starts the comments screen.
		InformationArticleCommentsActivity c = follow(InformationArticleCommentsActivity.class);
		assertTrue(w.isFinishing());
		String page = shownComments(c);
		assertTrue(page, page.contains("匿名测试员") && page.contains("空调先开窗通风再开<img src='" + server.url("/img/face203.png")));
	}

	// a logged-in reply to floor 2 from the comments screen (login in the write screen's dialog);
	// the comments reload and show it quoting floor 2
	@Test
	public void replyToFloorLoggedIn() throws Exception {
		InformationArticleActivity a = article("1003");
		a.findViewById(R.id.information_article_comments_layout).performClick();
		InformationArticleCommentsActivity c = follow(InformationArticleCommentsActivity.class);
		settingsLoaded(c);
		WebView web = (WebView) c.findViewById(R.id.information_article_comments_webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pcaction://webview_comment/101003_5_2");
		c.findViewById(R.id.information_article_comments_reply_button).performClick();
		final InformationWriteArticleCommentsActivity w = follow(InformationWriteArticleCommentsActivity.class);
		assertEquals("回复2楼", ((TextView) w.findViewById(R.id.information_write_comments_banner_title)).getText());
		// The change-username tap and then the login tap open the login dialog.
		w.findViewById(R.id.information_comments_change_username_button).performClick();
		w.findViewById(R.id.information_comments_login_button).performClick();
		AlertDialog d = logIn((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "车友小李", "li2011");
		waitToast("登录失败，用户名或密码不正确!");
		assertTrue("a wrong password leaves the dialog to try again", d.isShowing());
		logIn(d, "车友小李", "li2012");
		final TextView name = (TextView) w.findViewById(R.id.information_comments_login_username_text);
		waitFor("the logged-in name", new Callable<Boolean>() {
			public Boolean call() {
				return "车友小李".equals(name.getText().toString());
			}
		});
		assertEquals("注销", ((TextView) w.findViewById(R.id.information_comments_login_button)).getText());
		type(w, R.id.information_write_comments_edittext, "二楼说得对，回复测试");
		send(w);
		waitToast(OK);
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertTrue(w.isFinishing());
		// The comments screen started the write screen for a result; handing the result back makes
		// it reload the comments.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
		String page = shownComments(c);
		// The new comment by 车友小李 must quote floor 2 in a blockquote before its own text.
		assertTrue(page, page.matches("(?s).*车友小李 [^<]*</p>\\n<blockquote>引用2楼 fentara：.*</blockquote>\\n<p class='content'>二楼说得对，回复测试</p>.*"));
	}

	// the write screen's own checks (counter, empty, too long, neither anonymous nor logged in), the
	// server's -10 answer for a banned word and an error answer
	@Test
	public void writeChecksAndBannedWord() throws Exception {
		InformationWriteArticleCommentsActivity w = writeFrom(article("1004"));
		TextView counter = (TextView) w.findViewById(R.id.information_write_comments_dynamic_display_available_num);
		// The counter counts down from 500. 501 characters show 0 rather than a negative number,
		// and the 11-character text below leaves 489.
		assertEquals("还可以输入500字", counter.getText());
		send(w);
		waitToast("评论内容不能为空,请填写内容！");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 501; i++) {
			text.append('长');
		}
		type(w, R.id.information_write_comments_edittext, text.toString());
		assertEquals("还可以输入0字", counter.getText());
		send(w);
		waitToast("评论内容长度不能超过500！");
		// The send with this text is refused with 请先选择匿名或者登录 until anonymous is chosen. After that
		// the server answers -10 and the banned-word toast shows.
		type(w, R.id.information_write_comments_edittext, "这车适合赌博赢来的钱买");
		assertEquals("还可以输入489字", counter.getText());
		w.findViewById(R.id.information_comments_change_username_button).performClick();
		send(w);
		waitToast("请先选择匿名或者登录！");
		w.findViewById(R.id.information_comments_anonymous_button).performClick();
		send(w);
		waitToast("发表的内容中不能包含禁用字！");
		try {
			// A missing path makes the submit get an error answer.
			System.setProperty("fentara.server", server.base() + "/missing");
			send(w);
			waitToast("服务器暂时无法访问，请重新提交！");
		} finally {
			System.setProperty("fentara.server", server.base());
		}
		// None of the refused sends finishes the screen.
		assertFalse(w.isFinishing());
	}

	// -11 (session no longer valid) logs in again silently with the stored account and resends; when the
	// stored password no longer works, the screen says so and asks for the login again; when the login service
	// fails, it says so and stays
	@Test
	public void staleSessionLogsInAgain() throws Exception {
		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		// The server does not accept this session id, so the submit answers -11. The screen logs
		// in again with the stored account and resends, and the stored session then changes.
		Env.dbHelper.getWritableDatabase().execSQL("update account_data set session_id='stale' where type='common'");
		InformationArticleActivity a = article("1005");
		InformationWriteArticleCommentsActivity w = writeFrom(a);
		assertEquals("fentara", ((TextView) w.findViewById(R.id.information_comments_login_username_text)).getText());
		type(w, R.id.information_write_comments_edittext, "会话过期后重新登录再发");
		send(w);
		waitToast(OK);
		assertNotEquals("stale", AccoutUtils.getAccout("common").getSessionId());

		// With the stored password changed as well, the silent login fails, and the screen shows
		// the password toast and a login dialog.
		Env.dbHelper.getWritableDatabase().execSQL("update account_data set session_id='stale', password='old' where type='common'");
		// Reset so the dialog read below can only be one this send opened.
		ShadowAlertDialog.reset();
		w = writeFrom(a);
		type(w, R.id.information_write_comments_edittext, "密码改了以后再发一次");
		send(w);
		waitToast("系统检测到您的账户密码已修改,请重新登录！");
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing() && d.findViewById(R.id.login_username_edit) != null);
		assertFalse(w.isFinishing());

		w = writeFrom(a);
		type(w, R.id.information_write_comments_edittext, "登录服务出错时再发一次");
		// The login path comes from Config's static interfaces map. Pointing intf-login at a
		// missing path makes the silent login hit a server error, and finally restores it for
		// later tests.
		Map<String, String> interfaces = ReflectionHelpers.getStaticField(Config.class, "interfaces");
		interfaces.put("intf-login", "/missing/passport/login");
		try {
			send(w);
			waitToast("服务器出错了，请稍候再试！");
		} finally {
			interfaces.put("intf-login", "/passport/login");
		}
		assertFalse(w.isFinishing());
	}
}
