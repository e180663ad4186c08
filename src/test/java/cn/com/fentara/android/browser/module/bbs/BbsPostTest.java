/*
 * Posts new topics through the new-topic screen that forum 63's topic list opens, against the test
 * server. newTopic() builds that screen from the list's next started intent. Without a stored
 * account the screen opens a login dialog, which two tests fill in. The tests cover the picture
 * path from the album and from the camera, the screen's own title, content and login checks, a
 * refused password, and a session the server rejects.
 */
package cn.com.fentara.android.browser.module.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

public class BbsPostTest extends BbsTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** the new-topic screen as the topic list of forum 63 opens it */
	static BbsTopicNewActivity newTopic() throws Exception {
		BbsTopicListActivity list = topicList(63);
		list.findViewById(R.id.bbs_topic_send_topic).performClick();
		// Building the screen from the list's own started intent makes it open exactly as the list
		// starts it.
		return Robolectric.buildActivity(BbsTopicNewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** logged in through the dialog, a new topic with a picture is posted and opens with its text and image */
	@Test
	public void postTopicWithPicture() throws Exception {
		final BbsTopicNewActivity post = newTopic();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.login_username_edit)).setText("fentara");
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The login finishes asynchronously; the username text changing to the name marks it done.
		waitText(post, R.id.bbs_topic_new_username_text, "fentara");

		post.findViewById(R.id.bbs_topic_new_upload_image_layout).performClick();
		// Item 1 of the upload dialog is the album, which must start an ACTION_PICK on the
		// external images URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picked file is a real PNG from the test server, written to the cache dir and
		// returned as a file URI result.
		File picture = new File(post.getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(HttpUtils.invokeData(server.base() + "/img/album.png"));
		out.close();
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// nanoTime modulo 100000 adds at most five digits to the six-character prefix, so the
		// title stays within 5-30 characters and differs between runs.
		String title = "新车提车作业" + System.nanoTime() % 100000;
		type(post, R.id.bbs_topic_new_title, title);
		type(post, R.id.bbs_topic_new_content_edittext, "周末去提车，拍了几张照片。");
		post.findViewById(R.id.bbs_send_topic_button).performClick();
		waitToast("发帖成功!");
		final BbsTopicBrowserActivity topic = Robolectric.buildActivity(BbsTopicBrowserActivity.class,
				shadowOf(post).getNextStartedActivity()).setup().get();
		waitText(topic, R.id.bbs_topic_browser_page_num, "1/1");
		String page = BbsTopicTest.page(topic);
		assertTrue(page.contains("<h3>" + title + "</h3>"));
		assertTrue(page.contains("周末去提车，拍了几张照片。"));
		Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
		assertTrue(image.find());
		// The sent picture is read from temp.jpg in the download dir. More than 100 bytes rules
		// out an empty file, and the served image must match it byte for byte.
		byte[] sent = Files.readAllBytes(new File(Env.downloadDir, "temp.jpg").toPath());
		assertTrue(sent.length > 100);
		assertArrayEquals(sent, HttpUtils.invokeData(image.group(1)));
	}

	/** a camera picture that can't be read is refused, as an album one is */
	@Test
	public void unreadableCameraPicture() throws Exception {
		// With invalid image data disallowed, the shadow BitmapFactory cannot decode the text
		// bytes written below.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		BbsTopicNewActivity post = newTopic();
		FileOutputStream out = new FileOutputStream(new File(Env.downloadDir, "camera.jpg"));
		out.write("not a picture".getBytes("UTF-8"));
		out.close();
		post.onActivityResult(1, Activity.RESULT_OK, null);// the camera's answer: it wrote camera.jpg
		assertEquals("获取图片失败！", ShadowToast.getTextOfLatestToast());
	}

	/** the title must have 5 to 30 characters and the content 5 to 1000 (trimmed), and the poster be logged in */
	@Test
	public void titleAndContentChecks() throws Exception {
		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		BbsTopicNewActivity post = newTopic();
		// Each row is title, content and expected toast: a 4-character title, a 31-character
		// title, a content of 4 characters once its spaces are trimmed, and 1001 characters of
		// content.
		String[][] cases = {{"四个字符", "内容五个字", "帖子标题字数必须在5-30之间！"},
				{"标题有三十一个字标题有三十一个字标题有三十一个字标题有三十一个", "内容五个字", "帖子标题字数必须在5-30之间！"},
				{"  五个字标题  ", "  四个字符  ", "帖子内容字数必须在5-1000之间！"},
				{"五个字标题", new String(new char[1001]).replace('\0', '字'), "帖子内容字数必须在5-1000之间！"}};
		for (String[] c : cases) {
			type(post, R.id.bbs_topic_new_title, c[0]);
			type(post, R.id.bbs_topic_new_content_edittext, c[1]);
			// Resetting the toasts means each case sees only the toast of its own tap. The title
			// is the assertion message, so a failing case names itself.
			ShadowToast.reset();
			post.findViewById(R.id.bbs_send_topic_button).performClick();
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
		}
		type(post, R.id.bbs_topic_new_content_edittext, "内容五个字");
		// With an account stored, this tap leaves the prompt in the username text, and the next
		// send is refused for want of a login.
		post.findViewById(R.id.bbs_topic_new_login_button).performClick();
		assertEquals("请登录后发表帖子", text(post, R.id.bbs_topic_new_username_text));
		post.findViewById(R.id.bbs_send_topic_button).performClick();
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
	}

	/** a wrong password is refused in the dialog; a session the server doesn't know can't post */
	@Test
	public void postingNeedsTheSession() throws Exception {
		BbsTopicNewActivity post = newTopic();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.login_username_edit)).setText("fentara");
		((EditText) login.findViewById(R.id.login_password_edit)).setText("654321");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("登录失败，用户名或密码不正确!");
		assertTrue("the dialog stays to try again", login.isShowing());

		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		// Overwriting the stored session id gives the app a session the server does not know. A
		// new screen is built after the update so it reads the changed row.
		Env.dbHelper.getWritableDatabase().execSQL("update account_data set session_id='expired'");
		post = newTopic();
		type(post, R.id.bbs_topic_new_title, "过期的登录发帖");
		type(post, R.id.bbs_topic_new_content_edittext, "这个帖子发不出去。");
		post.findViewById(R.id.bbs_send_topic_button).performClick();
		waitToast("服务器繁忙，请稍后再试!");
	}
}
