package cn.com.fentara.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import server.StubServer;

/**
 * Base of the app's tests: the stand-in server runs once per JVM on stubs/data, and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final StubServer server;

	static {
		try {
			// Runs once per JVM, before any test builds the Application. A failure here fails
			// every test of every subclass.
			server = StubServer.start(new File("stubs/data"), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Set only after the server is up, so the address the app reads is already live.
		System.setProperty("fentara.server", server.base());
	}

	/** Starts the server before the first test's Application, which fetches the ads at its start. */
	@BeforeClass
	public static void serverFirst() {
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper runs posted work such as image callbacks. Background threads
			// make progress during the sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so it gets one last try at the limit.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Starts the screen the app asked for, once it has asked; the intent must name that class. */
	public static <T extends Activity> T follow(Class<T> cls) throws Exception {
		waitFor("the next screen", new Callable<Boolean>() {
			public Boolean call() {
				// Peeking here doesn't consume the intent, which getNextStartedActivity takes
				// below.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Waits until the latest toast shows the text. */
	public static void waitToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Starts the tab host as the launcher does. */
	public static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Selects a tab of the tab host and returns its activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		// Idle first, so that the tab's activity is started before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getLocalActivityManager().getActivity(tag);
	}
}
