package cn.com.fentara.android.browser;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;

/**
 * The start command (README): starts the tab host under Robolectric against the stand-in server on stubs/data
 * and prints what the first screen shows. Not one of the tests: run it with -Dtest=AppStart.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + server.base());
		MainActivity main = main();
		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder names = new StringBuilder("tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Prints each tab's label, taken from its tab_text view.
			names.append(' ').append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText());
		}
		System.out.println(names);
		InformationBrowserActivity news = tab(main, "news");
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		// More than two rows means the news has arrived; waitFor fails after ten seconds.
		waitFor("the news list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 2;
			}
		});
		System.out.println("news:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.article_title);
			// Rows without an article_title view are skipped.
			if (title != null) {
				System.out.println("  " + title.getText());
			}
		}
	}
}
