/*
 * Runs the app's own camera screen against a shadowed camera and preview surface, from the
 * resolution shown on Starter to the cropped page file in the job's page list. ShootingCamera and
 * PreviewSurface hold state the test steers: the JPEG to deliver, the pending shot, and whether
 * parameters were set. surfaceChanged fires the preview callback the screen waits for, and it is
 * fired again after the resume, as a device would. The test also checks that leaving the camera
 * without a shot keeps the pages, and that an unconfigured camera returns no paths.
 */
package com.rallefen.instantphotocopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = { CameraTest.ShootingCamera.class, CameraTest.PreviewSurface.class })
public class CameraTest extends AppTestBase {

	/**
	 * The device's camera: a shot needs a running preview and stops it, and its JPEG, which the test
	 * puts in front of the camera, arrives when the test runs shot.
	 */
	@Implements(Camera.class)
	public static class ShootingCamera extends ShadowCamera {
		/**
		 * These are static so that the test can set and run them from outside the shadow the app's
		 * camera gets; they carry over between tests unless they are set again.
		 */
		static byte[] jpeg;
		static Runnable shot;
		static boolean configured;
		@RealObject
		Camera camera;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			configured = true;
			super.setParameters(parameters);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			// Stopping the preview makes a second takePicture throw until the preview restarts, as
			// on a device.
			stopPreview();
			// The JPEG is delivered only when the test runs shot, so the test decides when the
			// picture arrives.
			shot = () -> jpegCallback.onPictureTaken(jpeg, camera);
		}
	}

	/** The device's preview surface, which exists once the screen shows. */
	@Implements(SurfaceView.class)
	public static class PreviewSurface extends ShadowSurfaceView {
		/**
		 * There is one holder per surface view, so the holder the screen registered its callback
		 * on is the one surfaceChanged drives; getSurface gives a Surface object instead of null.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return Shadow.newInstanceOf(Surface.class);
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	// Reports a 1280x720 preview surface with format 0, the event on which the screen sets up the
	// camera.
	static void surfaceChanged(CustomCamera camera) {
		((ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) camera.findViewById(R.id.camera_preview)).getHolder())
				.emitSurfaceChanged(0, 1280, 720);
	}

	@Test
	public void theBuiltInCameraSavesShotsCroppedToThePaperAndTheyBecomeThePages() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The test keeps these parameters to read the flash mode back later, and sets the picture
		// and preview sizes the app chooses from.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("picture-size-values", "640x480,1280x720");
		parameters.setPictureSize(1280, 720);
		parameters.set("preview-size-values", "640x360,1280x720,800x600");
		// Flash is declared present so that the flash button has an effect.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		signedIn("lee");

		Starter starter = launch(Starter.class, new Intent());
		assertEquals("1280x720", ((Spinner) starter.findViewById(R.id.resolution)).getSelectedItem());
		click(starter, R.id.newJob);
		Activity photocopy = follow(starter);
		ActivityController<CustomCamera> controller = Robolectric.buildActivity(CustomCamera.class,
				shadowOf(photocopy).getNextStartedActivity()).setup();
		CustomCamera camera = controller.get();
		surfaceChanged(camera);

		Spinner paper = (Spinner) camera.findViewById(R.id.aspect);
		paper.setSelection(1);
		idle();
		// Paper selection 1 gives 47-pixel side borders on the 1280x720 preview; selection 0 gives
		// 131 below.
		assertEquals(47, camera.findViewById(R.id.camera_upper_border).getLayoutParams().width);
		// Back from another screen, the camera opened anew is configured for the chosen paper.
		ShootingCamera.configured = false;
		controller.pause().resume();
		surfaceChanged(camera);
		assertTrue(ShootingCamera.configured);
		assertEquals(47, camera.findViewById(R.id.camera_upper_border).getLayoutParams().width);
		paper.setSelection(0);
		idle();
		assertEquals(131, camera.findViewById(R.id.camera_upper_border).getLayoutParams().width);
		assertEquals(0, camera.findViewById(R.id.camera_left_border).getLayoutParams().height);

		click(camera, R.id.flash);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());

		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		// A blank 1280x720 JPEG, the full picture size, is what the camera will deliver.
		Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
		ShootingCamera.jpeg = shot.toByteArray();
		click(camera, R.id.button_capture);
		// A second tap before the shot is saved takes no picture.
		click(camera, R.id.button_capture);
		// Running the held shot delivers the one JPEG; had the second tap reached takePicture,
		// ShootingCamera would have thrown, because the first tap stopped the preview.
		ShootingCamera.shot.run();
		click(camera, R.id.button_done);
		returnResult(photocopy, camera);

		List<String> pages = pages(photocopy);
		assertEquals(1, pages.size());
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Only the bounds are decoded, so the check reads the saved size without loading pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pages.get(0), size);
		// 1280 − 2 × 131 = 1018, the width between the two borders, while the full 720 height is
		// kept.
		assertEquals(1018, size.outWidth);
		assertEquals(720, size.outHeight);

		// Inserting with the built-in camera and leaving it without a shot keeps the pages.
		List<String> before = new ArrayList<String>(pages);
		row(photocopy, 0).insert.performClick();
		Activity insert = follow(photocopy);
		// In the screen opened by insert, newJob chooses the built-in camera, which the job screen
		// then opens.
		click(insert, R.id.newJob);
		returnResult(photocopy, insert);
		camera = (CustomCamera) follow(photocopy);
		click(camera, R.id.button_done);
		returnResult(photocopy, camera);
		assertEquals(before, pages(photocopy));

		// A picture size whose shape no preview size has leaves the camera unconfigured.
		camera = launch(CustomCamera.class, new Intent().putExtra("width", 640).putExtra("height", 480));
		surfaceChanged(camera);
		click(camera, R.id.button_capture);
		click(camera, R.id.button_done);
		// The result intent exists but holds no paths list, so no shot was saved.
		assertNull(shadowOf(camera).getResultIntent().getStringArrayListExtra("paths"));
	}
}
