/*
 * Drives Weibo sharing under Robolectric: share presses an article's share button and answers the
 * page's JavaScript callback, bind fills and confirms the account dialog, and submit presses send.
 * The tests chain them in order (share, follow to WeiboLoginActivity, bind, then build
 * WeiboActivity from the intent the login screen started), so each screen is built from the intent
 * recorded by the one before it. The bound account is static state read through
 * WeiboLoginActivity.isWeiboLogin. A second share and the settings row therefore see it until
 * unbinding or logout clears it.
 */
package cn.com.fentara.android.browser.module.comments;

import static cn.com.fentara.android.browser.module.comments.AccountTest.row;
import static cn.com.fentara.android.browser.module.comments.AccountTest.settings;
import static cn.com.fentara.android.browser.module.comments.AccountTest.tapRow;
import static cn.com.fentara.android.browser.module.comments.CommentsTest.openFromNews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.activity.WeiboActivity;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;

/** Sharing to Weibo and the bad-account path. */
public class WeiboTest extends AppTest {

	/** Taps the article's share button; the page's JS answers with its first picture. */
	static void share(InformationArticleActivity a, String picture) throws Exception {
		a.findViewById(R.id.infomation_acticle_bottom_share).performClick();
		WebView web = (WebView) a.findViewById(R.id.information_article_webview);
		// The object registered under the name "webview" is taken from the WebView shadow. Its
		// jsReturn is found by reflection, and setAccessible lets it be invoked even when the
		// class or method is not public. The first argument is a fixed token; the second is the
		// picture URL the page reports.
		Object js = shadowOf(web).getJavascriptInterface("webview");
		Method m = js.getClass().getMethod("jsReturn", String.class, String.class);
		m.setAccessible(true);
		m.invoke(js, "token", picture);
	}

	/** Fills the Weibo account dialog that shows and taps 登录. */
	static void bind(String user, String password) {
		// Takes the latest dialog shown anywhere, so it must run right after the action that
		// opened the account dialog; with no dialog showing the cast value is null and the next
		// line fails.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.weibo_user_name)).setText(user);
		((EditText) d.findViewById(R.id.weibo_user_pass)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper by the login button before the caller checks where
		// the flow went.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Resets recorded toasts before pressing send, so the caller's waitToast cannot match a toast
	 * left by an earlier step.
	 */
	static void submit(WeiboActivity w) {
		ShadowToast.reset();
		w.findViewById(R.id.weibo_share_activity_submit).performClick();
	}

	// Sharing an article asks for the Weibo account once, composes 《title》url and sends it (with the
	// article's picture); the settings show the bound account and unbind it
	@Test
	public void shareArticle() throws Exception {
		InformationArticleActivity a = openFromNews("试驾大众帕萨特");
		// The picture URL comes from the test server, so the compose intent can be checked for the
		// same string under weiboFilepath.
		String picture = server.url("/img/news-1002.png");
		share(a, picture);
		WeiboLoginActivity login = follow(WeiboLoginActivity.class);
		bind("weibo_fan", "secret");
		// A successful bind finishes the login screen and starts the compose screen; that started
		// intent is what builds WeiboActivity below.
		assertTrue(login.isFinishing());
		Intent compose = shadowOf(login).getNextStartedActivity();
		assertEquals(picture, compose.getStringExtra("weiboFilepath"));
		WeiboActivity w = Robolectric.buildActivity(WeiboActivity.class, compose).setup().get();
		// The expected text is the title in 《》 brackets, followed by the article URL on the test
		// server and a fixed suffix.
		String text = "《试驾大众帕萨特1.8TSI 动力平顺油耗可观》" + server.url("/article/page/1002") + " (分享自@太平洋汽车网)";
		assertEquals(text, ((TextView) w.findViewById(R.id.weibo_share_activity_content)).getText().toString());
		// The counter shows 140 minus the text length; for example, a 60-character text gives
		// 还可以输入80字.
		assertEquals("还可以输入" + (140 - text.length()) + "字", ((TextView) w.findViewById(R.id.weibo_share_count)).getText());
		assertEquals("weibo_fan", ((TextView) w.findViewById(R.id.weibo_share_activity_displayname)).getText());
		submit(w);
		waitToast("分享成功.");
		assertTrue(w.isFinishing());

		// Clearing the recorded dialogs lets the null check below prove that a second share, with
		// the account still bound, skips the account dialog and goes straight to WeiboActivity.
		ShadowAlertDialog.reset();
		share(a, picture);
		login = follow(WeiboLoginActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(WeiboActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// Row 2 of the settings shows the bound name. Tapping it and confirming unbinds the
		// account, which is checked both through isWeiboLogin and through the row's label.
		MoreSettingActivity s = settings().get();
		assertEquals("已绑定微博账号:weibo_fan", row(s, 2));
		tapRow(s, 2);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(WeiboLoginActivity.isWeiboLogin());
		assertEquals("绑定新浪微博账号", row(s, 2));
	}

	// An empty Weibo account is refused with the bad-credentials message; the compose screen's 注销
	// forgets it. With weiboSetting the settings only bind the account.
	@Test
	public void emptyAccountIsRefused() throws Exception {
		// The intent carries share content and the file type network but no weiboFilepath.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboLoginActivity.class).putExtra("weiboContent", "空账号分享")
				.putExtra("weiboFileType", "network");
		Activity login = Robolectric.buildActivity(WeiboLoginActivity.class, intent).setup().get();
		// Empty credentials still pass the login dialog and open the compose screen. The refusal
		// only appears when submit sends.
		bind("", "");
		WeiboActivity w = Robolectric.buildActivity(WeiboActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		submit(w);
		waitToast("用户名或密码错误，请注销后重新登录！");
		// After the refusal the compose screen stays open, so the user can still reach its logout
		// button.
		assertFalse(w.isFinishing());
		// Logout clears the stored account and closes the compose screen.
		w.findViewById(R.id.weibo_share_activity_logout).performClick();
		assertFalse(WeiboLoginActivity.isWeiboLogin());
		assertTrue(w.isFinishing());

		// With weiboSetting true the login screen only stores the account. It finishes without
		// starting any screen, which the null next-intent proves.
		login = Robolectric.buildActivity(WeiboLoginActivity.class, new Intent().putExtra("weiboSetting", true)).setup().get();
		bind("weibo_fan", "secret");
		assertTrue(WeiboLoginActivity.isWeiboLogin());
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
