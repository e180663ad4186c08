/*
 * Exercises the photo gallery: the group grid on the Gallery tab, the full-screen viewer
 * GalleryPhotoShowActivity, its thumbnail grid, saving into Env.downloadDir, and
 * GalleryAsyncImageLoader's download cache. Expected names, ids and counts come from gallery.json
 * on the test server, fetched again on each groups call. firstGroup is the shared entry point: it
 * waits until the grid matches the JSON groups in order, taps the first group, and builds the
 * viewer from the started intent. The static collections GalleryPhotoShowActivity.imagesInfo,
 * loadedPhoto (URL to cached file path) and loadingPhoto (URLs being fetched) are shared by
 * activities and tests. Tests that need an empty cache entry therefore use unique URLs, and
 * Env.appID is put back in a finally block.
 */
package cn.com.fentara.android.browser.module.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;

public class GalleryTest extends AppTest {

	/**
	 * Fetches and parses the file on every call, so calls inside loops and wait conditions each
	 * refetch it. The array order is the order the grid must show.
	 */
	private static JSONArray groups() throws Exception {
		return server.readJson("gallery.json").getJSONArray("groups");
	}

	/**
	 * Returns the next intent recorded for a started activity and consumes it, so consecutive
	 * calls see different intents.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** the viewer of the first group, started as the Gallery tab starts it, with its first photo shown */
	private static ActivityController<GalleryPhotoShowActivity> firstGroup() throws Exception {
		final GridView grid = (GridView) tab(main(), "gallery").findViewById(R.id.gallery_image_connection_grid);
		waitFor("the groups with their names", () -> {
			// The condition stays false until the grid has exactly one child per group and each
			// child's caption equals that group's name at the same index; a partly filled grid
			// fails the count check.
			for (int i = 0; i < groups().length(); i++) {
				if (grid.getChildCount() != groups().length() || !groups().getJSONObject(i).getString("name")
						.equals(((TextView) grid.getChildAt(i).findViewById(R.id.gallery_grid_image_dec)).getText().toString())) {
					return false;
				}
			}
			return true;
		});
		// Tapping position 0 only records the viewer's intent; the test then builds and sets up
		// the viewer from it.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ActivityController<GalleryPhotoShowActivity> viewer = Robolectric.buildActivity(GalleryPhotoShowActivity.class, nextStarted()).setup();
		final Gallery gallery = (Gallery) viewer.get().findViewById(R.id.photo_gallery);
		// A BitmapDrawable on the selected view means the first photo was downloaded and decoded,
		// not merely laid out.
		waitFor("the first photo", () -> gallery.getSelectedView() != null
				&& ((ImageView) gallery.getSelectedView()).getDrawable() instanceof BitmapDrawable);
		return viewer;
	}

	/**
	 * Reads one field of a photo in the first group; for example, photo(2, "name") is the third
	 * photo's name.
	 */
	private static String photo(int i, String key) throws Exception {
		return groups().getJSONObject(0).getJSONArray("photos").getJSONObject(i).getString(key);
	}

	// groups → first photo → thumbnails → the third photo → save
	@Test
	public void j22BrowseAGroupAndSaveAPhoto() throws Exception {
		ActivityController<GalleryPhotoShowActivity> viewer = firstGroup();
		GalleryPhotoShowActivity show = viewer.get();
		final Gallery gallery = (Gallery) show.findViewById(R.id.photo_gallery);
		final TextView name = (TextView) show.findViewById(R.id.gallery_photo_name);
		int count = groups().getJSONObject(0).getJSONArray("photos").length();
		// The viewer holds one item per photo of the group and starts on index 0.
		assertEquals(count, gallery.getCount());
		assertEquals(0, gallery.getSelectedItemPosition());
		assertEquals(photo(0, "name"), name.getText().toString());

		// A tap on the photo makes the name bar visible before the thumbnail button is used.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0); // a tap shows the bars
		assertEquals(View.VISIBLE, name.getVisibility());
		show.findViewById(R.id.gallery_gridphotobutton).performClick();
		GalleryGridPhotoShowActivity thumbs = Robolectric.buildActivity(GalleryGridPhotoShowActivity.class, nextStarted()).setup().get();
		final GridView grid = (GridView) thumbs.findViewById(R.id.photo_grid);
		// The grid is ready only when it has one cell per photo and every cell's image has a
		// drawable.
		waitFor("all thumbnails", () -> {
			for (int i = 0; i < count; i++) {
				if (grid.getChildCount() != count
						|| ((ImageView) grid.getChildAt(i).findViewById(R.id.gallery_gridphotoshow_image_item)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		// Choosing the third thumbnail finishes the grid screen. The viewer is then taken through
		// stop and restart, as when it returns to the front, and must end up with index 2 selected
		// and loaded.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertTrue(thumbs.isFinishing());
		viewer.pause().stop().restart().start().resume();
		waitFor("the third photo", () -> gallery.getSelectedItemPosition() == 2 && gallery.getSelectedView() != null
				&& ((ImageView) gallery.getSelectedView()).getDrawable() instanceof BitmapDrawable);
		assertEquals(photo(2, "name"), name.getText().toString());

		// With storage mounted, saving writes name + id + ".jpg" into Env.downloadDir; a photo
		// named A with id 5 becomes A5.jpg.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(show).clickMenuItem(R.id.savemenu);
		assertEquals("已保存在" + Env.downloadDir.getAbsolutePath() + "目录下!", ShadowToast.getTextOfLatestToast());
		File saved = new File(Env.downloadDir, photo(2, "name") + photo(2, "id") + ".jpg");
		String url = GalleryPhotoShowActivity.imagesInfo.get(2).getUrl();
		// The saved bytes must equal the cached download for that URL, so the save copies the
		// cached file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(GalleryAsyncImageLoader.loadedPhoto.get(url)).toPath()),
				Files.readAllBytes(saved.toPath()));
	}

	// the syrerel flavour: the cover flow lists the same groups and opens the viewer
	@Test
	public void j22CoverFlow() throws Exception {
		// An appID of 7 makes the gallery tab a SyrerelCoverFlowActivity. The finally block sets
		// it back to 6, so later tests see that value even when an assertion here fails.
		Env.appID = 7;
		try {
			SyrerelCoverFlowActivity flow = tab(main(), "gallery");
			final Gallery covers = (Gallery) flow.findViewById(R.id.syrerel_gallery_flow);
			waitFor("the covers", () -> covers.getCount() == groups().length() && covers.getSelectedView() != null
					&& ((ImageView) covers.getSelectedView().findViewById(R.id.gallery_flow_image)).getDrawable() instanceof BitmapDrawable);
			covers.performItemClick(covers.getSelectedView(), 0, 0);
			Intent viewer = nextStarted();
			// The viewer intent carries the group's photo list URL, /piclib/photos/ followed by
			// the group id, and the group name as photoName.
			assertEquals(server.url("/piclib/photos/" + groups().getJSONObject(0).getString("id")), viewer.getStringExtra("url"));
			assertEquals(groups().getJSONObject(0).getString("name"), viewer.getStringExtra("photoName"));
			GalleryPhotoShowActivity show = Robolectric.buildActivity(GalleryPhotoShowActivity.class, viewer).setup().get();
			final Gallery gallery = (Gallery) show.findViewById(R.id.photo_gallery);
			waitFor("the first photo", () -> gallery.getCount() == groups().getJSONObject(0).getJSONArray("photos").length()
					&& gallery.getSelectedItemPosition() == 0 && gallery.getSelectedView() != null
					&& ((ImageView) gallery.getSelectedView()).getDrawable() instanceof BitmapDrawable);
			assertEquals(photo(0, "name"), ((TextView) show.findViewById(R.id.gallery_photo_name)).getText().toString());
		} finally {
			Env.appID = 6;
		}
	}

	// the viewer opened without a photo set says so, and the user can come back to it
	@Test
	public void viewerWithoutPhotoSet() throws Exception {
		// Only an empty photoName is passed and no url extra, so the viewer shows its error text
		// instead of photos.
		Intent none = new Intent(RuntimeEnvironment.getApplication(), GalleryPhotoShowActivity.class).putExtra("photoName", "");
		ActivityController<GalleryPhotoShowActivity> viewer = Robolectric.buildActivity(GalleryPhotoShowActivity.class, none).setup();
		TextView text = (TextView) viewer.get().findViewById(R.id.gallery_exceptionText);
		assertEquals("该图片不存在，请稍后在试...", text.getText().toString());
		// The error text must still be visible after the viewer is stopped and restarted.
		viewer.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, text.getVisibility());
	}

	// save: no SD card; the photo not loaded yet; a name that leads out of the download folder
	@Test
	public void saveRefusesWhatItCannotWrite() throws Exception {
		GalleryPhotoShowActivity show = firstGroup().get();
		// With storage removed, saving is refused with the SD-card message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(show).clickMenuItem(R.id.savemenu);
		assertEquals("保存失败,SD卡不存在!", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Image shown = GalleryPhotoShowActivity.imagesInfo.get(0);
		// Removing the cached path of the shown photo makes save fail with the network message,
		// even though the photo is still on screen.
		GalleryAsyncImageLoader.loadedPhoto.remove(shown.getUrl());
		shadowOf(show).clickMenuItem(R.id.savemenu);
		assertEquals("保存失败,网络异常!", ShadowToast.getTextOfLatestToast());

		final Bitmap[] loaded = new Bitmap[1];
		// Loading the photo again puts it back in the cache, so the next failure can only come
		// from the name.
		new GalleryAsyncImageLoader().loadBitmap(shown.getUrl(), (b, u) -> loaded[0] = b);
		waitFor("the photo again", () -> loaded[0] != null);
		// This name would resolve above downloadDir; save must refuse with the plain failure
		// message and leave no file at that path.
		shown.setName("../../escape");
		shadowOf(show).clickMenuItem(R.id.savemenu);
		assertEquals("保存失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Env.downloadDir, "../../escape" + photo(0, "id") + ".jpg").exists());
	}

	// loader: downloaded once then cached, every waiting caller called; null on failure; loadingPhoto emptied
	@Test
	public void loaderCachesDownloadsAndReportsFailures() throws Exception {
		GalleryAsyncImageLoader loader = new GalleryAsyncImageLoader();
		// nanoTime makes the URL unique, so no earlier call can have cached or queued it.
		final String url = server.url("/img/loader-" + System.nanoTime() + ".png");
		final List<Object[]> calls = new ArrayList<Object[]>();
		// the download can neither be cached nor end before the second caller waits
		synchronized (GalleryAsyncImageLoader.loadedPhoto) {
			synchronized (GalleryAsyncImageLoader.loadingPhoto) {
				// Both calls return null because nothing is cached yet, and each registers its own
				// callback.
				assertNull(loader.loadBitmap(url, (b, u) -> calls.add(new Object[] { b, u })));
				assertNull(loader.loadBitmap(url, (b, u) -> calls.add(new Object[] { b, u })));
			}
		}
		// Once the monitors are released, the one download must reach both callbacks.
		waitFor("both callbacks", () -> calls.size() == 2);
		for (Object[] call : calls) {
			assertEquals(url, call[1]);
			assertEquals(80, ((Bitmap) call[0]).getWidth());
		}
		// The two callers receive distinct Bitmap objects decoded from the same 80-pixel-wide
		// image.
		assertTrue(calls.get(0)[0] != calls.get(1)[0]);
		assertTrue(GalleryAsyncImageLoader.loadingPhoto.isEmpty());
		assertTrue(new File(GalleryAsyncImageLoader.loadedPhoto.get(url)).exists());
		// A call for a cached URL returns the bitmap at once, 60 pixels high. As the count check
		// after idling the main looper shows, its callback is never called.
		Bitmap cached = loader.loadBitmap(url, (b, u) -> calls.add(null));
		assertNotNull(cached);
		assertEquals(60, cached.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls.size());
		assertTrue(GalleryAsyncImageLoader.loadingPhoto.isEmpty());

		// This URL yields no bitmap: the callback gets null and the very same URL instance,
		// nothing is cached, and the pending set ends up empty.
		final String bad = server.url("/piclib/photos/999");
		final Object[] result = { "none", "none" };
		assertNull(loader.loadBitmap(bad, (b, u) -> { result[0] = b; result[1] = u; }));
		// The initial "none" values let the wait tell a callback that passed null apart from no
		// callback yet; the reference comparison works because the callback stores the URL object
		// itself.
		waitFor("the failure", () -> result[1] != "none");
		assertNull(result[0]);
		assertSame(bad, result[1]);
		assertFalse(GalleryAsyncImageLoader.loadedPhoto.containsKey(bad));
		assertTrue(GalleryAsyncImageLoader.loadingPhoto.isEmpty());
		// A null callback is accepted; the download is still cached and removed from the pending
		// set.
		loader.loadBitmap(url + "?prefetch", null); // no callback: a prefetch only
		waitFor("the prefetch", () -> GalleryAsyncImageLoader.loadedPhoto.containsKey(url + "?prefetch"));
		waitFor("no pending download", () -> GalleryAsyncImageLoader.loadingPhoto.isEmpty());
	}
}
