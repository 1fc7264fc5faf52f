/*
 * Robolectric tests that drive the Starter and InstantPhotocopy activities with a fake media
 * store, which a setup step registers before each test. Pages come from the camera app, from a
 * gallery pick or from a file Uri. The page rows are then moved, removed, inserted into, cropped
 * and opened, and their thumbnails and swipe gestures are checked. The tests also cover the
 * built-in camera's tip dialog and the privacy link. Several tests read the page list once and
 * assert on it after later clicks, so they depend on that list being the one the activity changes.
 */
package com.rallefen.instantphotocopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PagesTest extends AppTestBase {
	/**
	 * A new provider is made before each test, and every image added to it is what the app's media
	 * store queries return.
	 */
	MediaStoreProvider mediaStore;

	@Before
	public void signedInDevice() {
		signedIn("max");
		// Registering the provider under MediaStore.AUTHORITY sends the app's MediaStore Uri
		// queries to it; this has to happen before any activity launches.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	String path(String name) throws Exception {
		return image(name, Color.GRAY).getPath();
	}

	/** Drags the first row sideways by dx pixels, slowly. */
	static void drag(ListView list, int dx) {
		// Every event shares one down time and they are spaced 500 ms apart, which keeps the drag
		// slow; with dx = 250 the touch goes from x 20 to 145 to 270 over one second, at y 10,
		// inside the first row.
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_MOVE, 20 + dx / 2, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_MOVE, 20 + dx, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1500, MotionEvent.ACTION_UP, 20 + dx, 10, 0));
		idle();
	}

	@Test
	public void theImagesThatTheCameraAppAddsBecomeThePages() throws Exception {
		// This image exists before the camera starts, and the final assertion expects it not to
		// become a page.
		mediaStore.add(path("old.png"));
		Starter starter = launch(Starter.class, new Intent());
		click(starter, R.id.nativeCam);
		assertFalse(starter.findViewById(R.id.resolution).isEnabled());
		assertEquals(dialogActivity.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
		click(starter, R.id.newJob);

		// Gives ACTION_CHOOSER a matching activity in the shadow package manager so the chooser
		// intent resolves.
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), cameraApp);
		Activity photocopy = follow(starter);
		Intent camera = shadowOf(photocopy).getNextStartedActivity();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		String first = path("shot1.png"), second = path("shot2.png");
		mediaStore.add(first);
		mediaStore.add(second);
		// The result is cancelled and carries no data, yet the two shots added meanwhile are
		// expected as pages, so the pages come from the media store and not from the result.
		shadowOf(photocopy).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(first, second), pages(photocopy));
	}

	@Test
	public void aPictureFromTheGalleryBecomesAPage() throws Exception {
		String picture = path("scan.png");
		// The returned Uri ends in the image's 1-based index, which MediaStoreProvider.query
		// matches to give back this path.
		Uri picked = mediaStore.add(picture);
		Starter starter = launch(Starter.class, new Intent());
		click(starter, R.id.pick);
		Activity photocopy = follow(starter);
		Intent picker = shadowOf(photocopy).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(photocopy).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(Arrays.asList(picture), pages(photocopy));
	}

	@Test
	public void thePageListIsReorderedTrimmedAndExtended() throws Exception {
		String a = path("a.png"), b = path("b.png"), c = path("c.png");
		InstantPhotocopy photocopy = pick(launch(Starter.class, new Intent()), Uri.fromFile(new File(a)), Uri.fromFile(new File(b)), Uri.fromFile(new File(c)));
		// Every assertion below reuses this one reference.
		List<String> pages = pages(photocopy);

		// Clicking a thumbnail shows that row's controls and hides the other rows' controls.
		row(photocopy, 1).pic.performClick();
		assertEquals(View.VISIBLE, row(photocopy, 1).controls.getVisibility());
		assertEquals(View.GONE, row(photocopy, 0).controls.getVisibility());
		// Moving up turns [a, b, c] into [b, a, c], and the controls stay with page a, now in row
		// 0.
		row(photocopy, 1).up.performClick();
		assertEquals(Arrays.asList(b, a, c), pages);
		assertEquals(View.VISIBLE, row(photocopy, 0).controls.getVisibility());
		// Row 1 now holds a, so moving it down turns [b, a, c] into [b, c, a].
		row(photocopy, 1).down.performClick();
		assertEquals(Arrays.asList(b, c, a), pages);
		row(photocopy, 0).remove.performClick();
		assertEquals(Arrays.asList(c, a), pages);

		// Inserting at row 0 and picking d puts d after c: [c, a] becomes [c, d, a].
		row(photocopy, 0).insert.performClick();
		Activity insert = follow(photocopy);
		click(insert, R.id.pick);
		returnResult(photocopy, insert);
		String d = path("d.png");
		Intent picker = shadowOf(photocopy).getNextStartedActivity();
		shadowOf(photocopy).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(d))));
		assertEquals(Arrays.asList(c, d, a), pages);

		row(photocopy, 2).crop.performClick();
		Intent crop = shadowOf(photocopy).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(new File(a)), crop.getData());
		// The cropper is expected to write into the file named by the output extra, so copying a
		// there acts as the crop.
		File cropped = new File(crop.<Uri>getParcelableExtra("output").getPath());
		Files.copy(new File(a).toPath(), cropped.toPath());
		shadowOf(photocopy).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(c, d, cropped.getPath()), pages);
		row(photocopy, 0).crop.performClick();
		// A cancelled crop leaves the list unchanged.
		shadowOf(photocopy).receiveResult(shadowOf(photocopy).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(c, d, cropped.getPath()), pages);

		row(photocopy, 1).inspect.performClick();
		Intent viewer = shadowOf(photocopy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(new File(d)), viewer.getData());
	}

	/** The colour of a row's thumbnail, or 0 while the row shows its spinner. */
	static int shown(ImageDisplayAdapter.Holder row) {
		// A returned 0 cannot be mistaken for red, green or blue.
		return row.pic.getVisibility() != View.VISIBLE ? 0 : ((BitmapDrawable) row.pic.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void rowsShowTheirOwnPagesThumbnailWhenMovedWhileLoading() throws Exception {
		InstantPhotocopy photocopy = pick(launch(Starter.class, new Intent()), Uri.fromFile(image("a.png", Color.RED)),
				Uri.fromFile(image("b.png", Color.GREEN)), Uri.fromFile(image("c.png", Color.BLUE)));
		// Only the third thumbnail is ready when the first page and then the new second page move
		// down; the first two thumbnails finish after that.
		Runnable a = background.poll(), b = background.poll();
		// The three queued tasks are taken to be the loads for a, b and c in that order; only c's
		// load runs now.
		background.poll().run();
		idle();
		// The two moves give [a, b, c] → [b, a, c] → [b, c, a]. When the loads for a and b then
		// finish, rows 0 to 2 must show green, blue and red.
		holder(photocopy, 0).down.performClick();
		idle();
		holder(photocopy, 1).down.performClick();
		idle();
		a.run();
		b.run();
		draw();
		assertEquals(Color.GREEN, shown(holder(photocopy, 0)));
		assertEquals(Color.BLUE, shown(holder(photocopy, 1)));
		assertEquals(Color.RED, shown(holder(photocopy, 2)));
		// This move gives [c, b, a], so row 1 must now show b's green.
		holder(photocopy, 0).down.performClick();
		draw();
		assertEquals(Color.GREEN, shown(holder(photocopy, 1)));
	}

	@Test
	public void aPageWhoseFileIsGoneShowsNoThumbnail() throws Exception {
		// This file is never created.
		InstantPhotocopy photocopy = pick(launch(Starter.class, new Intent()), Uri.fromFile(new File(folder.getRoot(), "gone.png")));
		// A page whose file is missing shows no spinner.
		assertEquals(View.GONE, row(photocopy, 0).progress.getVisibility());
	}

	@Test
	public void aPageSwipedSidewaysLeavesTheListAndAShortDragDoesNot() throws Exception {
		String a = path("a.png"), b = path("b.png");
		InstantPhotocopy photocopy = pick(launch(Starter.class, new Intent()), Uri.fromFile(new File(a)), Uri.fromFile(new File(b)));
		draw();
		// A 40-pixel drag keeps both pages and returns the row to a translation of 0; the
		// 250-pixel drag after it removes page a.
		drag(list(photocopy), 40);
		assertEquals(Arrays.asList(a, b), pages(photocopy));
		assertEquals(0f, list(photocopy).getChildAt(0).getTranslationX(), 0f);
		drag(list(photocopy), 250);
		assertEquals(Arrays.asList(b), pages(photocopy));
	}

	@Test
	public void aTipShowsUntilTheUserChoosesNotToSeeItAgain() throws Exception {
		Starter starter = launch(Starter.class, new Intent());
		click(starter, R.id.nativeCam);
		Activity tip = follow(starter);
		assertTrue(((TextView) tip.findViewById(R.id.tipText)).getText().toString().startsWith("Instant Photocopy's built-in camera"));
		click(tip, R.id.ok);
		assertTrue(tip.isFinishing());
		click(starter, R.id.nativeCam);
		click(starter, R.id.nativeCam);
		tip = follow(starter);
		((CheckBox) tip.findViewById(R.id.dontShow)).setChecked(true);
		click(tip, R.id.ok);
		// Ticking the box stores nativeCamTip as true, and after that the built-in camera starts
		// no tip activity.
		assertTrue(prefs().getBoolean("nativeCamTip", false));
		click(starter, R.id.nativeCam);
		click(starter, R.id.nativeCam);
		assertNull(shadowOf(starter).getNextStartedActivity());
	}

	@Test
	public void thePrivacyLinkOpensThePolicyInABrowser() {
		Starter starter = launch(Starter.class, new Intent());
		click(starter, R.id.privacy);
		Intent browser = shadowOf(starter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.photocopy-site.example/privacy.html", browser.getDataString());
	}
}
