package cn.com.fentara.android.browser;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

/**
 * Host support: Robolectric can't launch the embedded activities of an ActivityGroup or TabActivity (its
 * ActivityThread lacks what LocalActivityManager needs), so the tab host and the forum's segments run their
 * children through Robolectric's ActivityController instead, with the group as their parent.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private Activity parent;
	private final Map<String, ActivityController<? extends Activity>> children = new HashMap<String, ActivityController<? extends Activity>>();
	private String currentId;
	private final Set<String> stopped = new HashSet<String>();

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		// Same id but another activity: the old child is destroyed and a new one is built.
		if (child != null && !child.get().getComponentName().equals(intent.getComponent())) {
			child.pause().stop().destroy();
			child = null;
		}
		// Switching tabs only pauses the old child; it is not stopped.
		if (currentId != null && !currentId.equals(id)) {
			children.get(currentId).pause();
		}
		if (child == null) {
			try {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// The parent is set before create, so the child sees its group already in onCreate.
			shadowOf(child.get()).setParent(parent);
			child.create().start().postCreate(null);
			children.put(id, child);
		}
		// Resumes only on a switch; starting the current id again just returns its window.
		if (!id.equals(currentId)) {
			child.resume();
		}
		currentId = id;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	/** the host came back: its current child, stopped with it, restarts (Activity.onRestart) */
	@Implementation
	protected void dispatchResume() {
		// stopped pairs each restart with one stop, so an unmatched dispatchResume does nothing.
		if (currentId != null && stopped.remove(currentId)) {
			children.get(currentId).restart().resume();
		}
	}

	/**
	 * Pausing is left to dispatchStop, which pauses and stops the current child together.
	 */
	@Implementation
	protected void dispatchPause(boolean finishing) {
	}

	/** the host left the screen: its current child stops with it */
	@Implementation
	protected void dispatchStop() {
		// A second dispatchStop without a resume in between does nothing.
		if (currentId != null && stopped.add(currentId)) {
			children.get(currentId).pause().stop();
		}
	}

	/**
	 * Children are not destroyed with the host.
	 */
	@Implementation
	protected void dispatchDestroy(boolean finishing) {
	}
}
