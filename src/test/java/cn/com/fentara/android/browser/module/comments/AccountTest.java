package cn.com.fentara.android.browser.module.comments;

import static cn.com.fentara.android.browser.module.comments.CommentsTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreMainActivity;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.browser.module.more.MoreTest;
import cn.com.fentara.android.common.activity.CommonLoginActivity;
import cn.com.fentara.android.common.utils.AccoutUtils;

/** The site login: AccoutUtils' result codes and the login from the settings. */
public class AccountTest extends AppTest {

	/** Opens the settings from the More tab. */
	static ActivityController<MoreSettingActivity> settings() {
		MoreMainActivity more = tab(main(), "more");
		ListView menu = (ListView) more.findViewById(R.id.more_main_menu_list);
		// Row 0 of the More menu opens the settings.
		menu.performItemClick(null, 0, 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MoreSettingActivity.class.getName(), next.getComponent().getClassName());
		// Returns the controller so a test can pause and resume the screen.
		return Robolectric.buildActivity(MoreSettingActivity.class, next).setup();
	}

	/** Taps a row of the settings list. */
	static void tapRow(MoreSettingActivity s, int position) {
		MoreTest.tapSetting(s, position);
	}

	static String row(MoreSettingActivity s, int position) {
		ListView list = (ListView) s.findViewById(R.id.more_setting_listview);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.more_setting_list_title)).getText().toString();
	}

	// AccoutUtils.login: 1 stores the account with the session the server gave, -1 wrong password, -3 empty,
	// -2 an error answer, -4 no connection, -5 an answer that isn't the login JSON; logout forgets the account
	@Test
	public void loginResultCodes() {
		assertEquals(-3, AccoutUtils.login("", "123456"));
		assertEquals(-3, AccoutUtils.login("fentara", ""));
		assertEquals(-1, AccoutUtils.login("fentara", "654321"));
		// A refused login stores no account.
		assertFalse(AccoutUtils.isLogin("common"));
		String base = server.base();
		// fentara.server redirects the login. It is restored in finally so later tests reach the
		// test server again.
		try {
			System.setProperty("fentara.server", base + "/missing");
			// /missing gives an error answer (-2). /img answers with something that isn't the
			// login JSON (-5). Port 1 on localhost has no listener (-4).
			assertEquals(-2, AccoutUtils.login("fentara", "123456"));
			System.setProperty("fentara.server", base + "/img");
			assertEquals(-5, AccoutUtils.login("fentara", "123456"));
			System.setProperty("fentara.server", "http://127.0.0.1:1");
			assertEquals(-4, AccoutUtils.login("fentara", "123456"));
		} finally {
			System.setProperty("fentara.server", base);
		}
		// A second account, to check that user name and user id are stored with the session.
		assertEquals(1, AccoutUtils.login("车友小李", "li2012"));
		assertTrue(AccoutUtils.isLogin("common"));
		assertEquals("车友小李", AccoutUtils.getAccout("common").getUsername());
		assertEquals("10002", AccoutUtils.getAccout("common").getUserId());
		assertTrue(AccoutUtils.getAccout("common").getSessionId().length() > 0);
		assertTrue(AccoutUtils.logout("common"));
		assertNull(AccoutUtils.getAccout("common"));
	}

	// The settings' account row opens the login; an empty field keeps the dialog open, a wrong password is refused, a good one shows 登录成功！
	// and the row then shows the bound account, which it can log out
	@Test
	public void loginFromSettings() throws Exception {
		ActivityController<MoreSettingActivity> sc = settings();
		MoreSettingActivity s = sc.get();
		assertEquals("使用太平洋账号登陆", row(s, 1));
		tapRow(s, 1);
		follow(CommonLoginActivity.class);
		// An empty password keeps the dialog open and sends nothing, so no toast shows.
		AlertDialog d = logIn((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "fentara", "");
		assertTrue("the dialog stays", d.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		logIn(d, "fentara", "654321");
		waitToast("登录失败，用户名或密码不正确!");
		assertTrue(d.isShowing());
		assertFalse(AccoutUtils.isLogin("common"));
		logIn(d, "fentara", "123456");
		waitToast("登录成功！");
		assertFalse(d.isShowing());
		// The row reads the login state again only when the screen resumes.
		sc.pause().resume();
		assertEquals("已绑定太平洋通行证:fentara", row(s, 1));
		tapRow(s, 1);
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button logs the bound account out; the row shows the login prompt again.
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("使用太平洋账号登陆", row(s, 1));
	}

	// A wrong password on the first try also leaves the dialog open to try again
	@Test
	public void wrongPasswordFirst() throws Exception {
		// Started on its own, not from the settings, so this is the first try in the dialog.
		Robolectric.buildActivity(CommonLoginActivity.class).setup();
		AlertDialog d = logIn((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "fentara", "654321");
		waitToast("登录失败，用户名或密码不正确!");
		assertTrue(d.isShowing());
	}
}
