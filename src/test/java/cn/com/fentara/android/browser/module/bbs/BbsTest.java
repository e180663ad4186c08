package cn.com.fentara.android.browser.module.bbs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.R;

/** The forum tests' shared steps: open a forum's topics, open a topic from them, read what a screen shows. */
public abstract class BbsTest extends AppTest {

	static void idle() {
		// Runs everything queued on the main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** waits until the TextView shows the text */
	static void waitText(final Activity a, final int id, final String text) throws Exception {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	/** the topic list of a forum as BbsCategoryListActivity starts it, once it has loaded */
	static BbsTopicListActivity topicList(long forumId) throws Exception {
		// The id goes as a String extra, the way BbsCategoryListActivity passes it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BbsTopicListActivity.class).putExtra("id", Long.toString(forumId));
		final BbsTopicListActivity list = Robolectric.buildActivity(BbsTopicListActivity.class, intent).setup().get();
		waitFor("the topic list", new Callable<Boolean>() {
			public Boolean call() {
				// Loaded once the progress view is GONE or INVISIBLE.
				return list.findViewById(R.id.bbs_topic_list_loadprogress).getVisibility() != View.VISIBLE;
			}
		});
		return list;
	}

	/** taps the row of the topic list whose title ends with the text and starts the activity that the tap opens */
	static <T extends Activity> T tapTopic(BbsTopicListActivity list, String title, Class<T> opens) {
		ListView rows = (ListView) list.findViewById(R.id.bbs_topic_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// The first row whose title ends with the text wins; endsWith allows a prefix before
			// the title.
			if (text(rows.getAdapter().getView(i, null, rows), R.id.bbs_topic_title).endsWith(title)) {
				shadowOf(rows).performItemClick(i);
				return Robolectric.buildActivity(opens, shadowOf(list).getNextStartedActivity()).setup().get();
			}
		}
		// fail throws; the return only satisfies the compiler.
		fail("no topic " + title);
		return null;
	}

	/** the topic as the topic list opens it, once its first page is shown */
	static BbsTopicBrowserActivity topic(long forumId, String title) throws Exception {
		final BbsTopicBrowserActivity topic = tapTopic(topicList(forumId), title, BbsTopicBrowserActivity.class);
		waitFor("the topic", new Callable<Boolean>() {
			public Boolean call() {
				// A page number such as 1/2 appears only once the first page has loaded.
				return text(topic, R.id.bbs_topic_browser_page_num).length() > 0;
			}
		});
		return topic;
	}
}
