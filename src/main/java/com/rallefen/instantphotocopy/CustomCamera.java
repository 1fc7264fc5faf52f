/*
 * Shows a live camera preview framed by four border views sized to a chosen paper shape, takes
 * photos, crops each one to that shape and saves it, then hands the list of saved paths back to
 * the launching activity. onCreate reads the requested picture size from the intent or saved state
 * and wires the spinner and the buttons. onResume opens the shared camera, and surfaceChanged then
 * runs initPreview, which configures the camera once per opening before starting the preview. A
 * capture stops the preview, and the picture callback decodes, crops and writes the image, records
 * its path and restarts the preview. onPause releases the camera and clears both flags, so the
 * next surface change configures it again.
 */
package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomCamera extends Activity {
	private SurfaceView preview = null;
	private LinearLayout topBorder,bottomBorder,rightBorder,leftBorder;
	private SurfaceHolder previewHolder = null;
	/**
	 * Opened in onResume and released and nulled in onPause, so it is only usable between those
	 * two calls.
	 */
	private static Camera camera = null;
	/**
	 * inPreview is true only while frames are flowing. cameraConfigured gates startPreview and the
	 * one-time parameter setup in initPreview.
	 */
	private boolean inPreview = false;
	private boolean cameraConfigured = false;

	private boolean flashOn;
	private ArrayList<String> paths;
	private Context myContext;
	/**
	 * Requested picture size in camera orientation. It is set as the camera's picture size and
	 * cropImage uses it to build the crop rectangle. Both are 0 if the intent carries no extras.
	 */
	static int picWidth, picHeight;
	private ImageButton doneBtn,capture;
	private Spinner aspect;
	/**
	 * Paper name from the spinner that cropImage crops to. It stays empty until the spinner
	 * reports a selection.
	 */
	private String paperSize = "";
	/**
	 * Preview size picked by getBestPreviewSize. It is 0 until the camera has been configured.
	 */
	private int previewHeight, previewWidth;

	/* Initializes all the views and configures the preview surface. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);
		picWidth = getIntent().getIntExtra("width", 0);
		picHeight = getIntent().getIntExtra("height", 0);

		// Saved values overwrite the intent extras, so a recreated activity keeps its captured
		// paths and size.
		if (savedInstanceState != null) {
			paths = savedInstanceState.getStringArrayList("paths");
			picWidth = savedInstanceState.getInt("picWidth");
			picHeight = savedInstanceState.getInt("picHeight");
			flashOn = savedInstanceState.getBoolean("flashOn");
		}

		myContext = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		preview = (SurfaceView) findViewById(R.id.camera_preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		topBorder = (LinearLayout) findViewById(R.id.camera_upper_border);
		bottomBorder = (LinearLayout) findViewById(R.id.camera_lower_border);
		rightBorder = (LinearLayout) findViewById(R.id.camera_right_border);
		leftBorder = (LinearLayout) findViewById(R.id.camera_left_border);
		aspect = (Spinner) findViewById(R.id.aspect);

		String[] aspects = { "A4", "Legal", "Letter" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, aspects);
		aspect.setAdapter(adapter);

		aspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				String size = aspect.getSelectedItem().toString();
				// Before the camera is configured both preview dimensions are 0, so crop computes
				// 0/0 = NaN, neither comparison holds and every border gets size 0.
				cropPreview(size);
				paperSize = size;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		capture = (ImageButton) findViewById(R.id.button_capture);
		capture.setOnClickListener(captureListener);
		
		doneBtn = (ImageButton) findViewById(R.id.button_done);
		doneBtn.setOnClickListener(doneListener);
		
		final ImageButton flash = (ImageButton) findViewById(R.id.flash);

		if (myContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {

			flash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each toggle stops the preview, swaps between torch and off, and restarts it.
					// Torch keeps the light on continuously rather than firing at capture.
					if (flashOn == true) {
						final Camera.Parameters p = camera.getParameters();
						camera.stopPreview();
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(p);
						camera.startPreview();
						flashOn = false;
					} else {
						final Camera.Parameters p = camera.getParameters();
						camera.stopPreview();
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(p);
						camera.startPreview();
						flashOn = true;
					}
				}
			});
		} else {
			flash.setVisibility(View.GONE);
		}
	}

	/* Opens camera when the activity resumes. Also starts the preview */
	@Override
	public void onResume() {
		super.onResume();
		camera = Camera.open();
		// On a first resume this does nothing, because cameraConfigured is still false. The
		// preview starts from surfaceChanged once initPreview has run.
		startPreview();
	}

	/* Stops preview and releases camera when activity pauses. */
	@Override
	public void onPause() {
		// stopPreview is called only when a preview is running. After a capture whose callback has
		// not yet restarted it, inPreview is false and only release runs.
		if (inPreview) {
			camera.stopPreview();
		}

		camera.release();
		camera = null;
		inPreview = false;
		cameraConfigured = false;

		super.onPause();
	}

	/*
	 * Finds the largest supported preview size that fits within the given
	 * size and has the same aspect ratio.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		// Keeps only sizes that fit inside the target and whose float ratio exactly equals the
		// target's, and among those takes the largest area. For a 1920x1080 target, 1280x720 and
		// 1920x1080 both match at 1.777…, 640x480 is skipped, and 1920x1080 wins.
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if ((float) size.width / size.height == (float) width / height) {
					Log.e("problema", size.width + " " + size.height);

					if (result == null) {
						result = size;
					} else {
						int resultArea = result.width * result.height;
						int newArea = size.width * size.height;

						if (newArea > resultArea && (float) size.width / size.height == (float) width / height)
							result = size;
					}
				}
			}
		}

		// Records the chosen preview size, because cropPreview sizes the borders from it. With no
		// match the result is null and nothing is recorded.
		if (result != null) {
			previewWidth = result.width;
			previewHeight = result.height;
		}
		return (result);
	}

	/**
	 * The surface's width and height are not used here; the preview size is chosen against
	 * picWidth and picHeight. It needs both an opened camera and an existing surface.
	 */
	private void initPreview(int width, int height) {
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e("PreviewDemo-surfaceCallback",
						"Exception in setPreviewDisplay()", t);
				Toast.makeText(CustomCamera.this, t.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			// Parameters are applied once to each opened camera, since onPause clears the flag when
			// it releases the camera. Later calls only reattach the display surface.
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(picWidth, picHeight, parameters);

				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					// Continuous-picture focus keeps refocusing during preview without explicit
					// autofocus calls.
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					// The picture size has to match picWidth and picHeight, because cropImage
					// builds its rectangle from those values and not from the decoded bitmap.
					parameters.setPictureSize(picWidth, picHeight);
					camera.setParameters(parameters);
					// Starts with the borders of the paper that the spinner shows. The capture
					// callback exists only once configuration has succeeded.
					cropPreview(aspect.getSelectedItem().toString());
					mPicture = getPictureCallback();
					camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}

	private void startPreview() {
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview = true;

		}
	}

	/**
	 * surfaceChanged fires after the surface is created and again on every size change. Each call
	 * re-attaches the display and, once configured, starts the preview.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// No-op -- wait until surfaceChanged()
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// No-op
		}
	};

	OnClickListener doneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The launching intent is reused as the result. Its paths extra is null if nothing was
			// captured or restored.
			Intent myIntent = getIntent();
			myIntent.putExtra("paths", paths);
			setResult(Activity.RESULT_OK, myIntent);
			finish();
		}
	};
	
	OnClickListener captureListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// takePicture stops the preview. The callback saves the image and restarts the
			// preview; a tap while the preview is stopped is ignored.
			if (inPreview) {
				inPreview = false;
				Toast.makeText(myContext,"Saving picture..", Toast.LENGTH_SHORT).show();
				camera.takePicture(null, null, mPicture);
			}
		}
	};

	
	/**
	 * Pair returned by crop. Here width and height hold margins to trim on each side, not a frame
	 * size.
	 */
	private class Size
	{
		int width,height;
		private Size(int width,int height){
			this.width = width;
			this.height = height;
		}
		
		private int getWidth(){
			return this.width;
		}
		
		private int getHeight(){
			return this.height;
		}
	}
	
	/**
	 * Width and height are swapped before calling crop. The margin on crop's height axis then sets
	 * the width of the top and bottom borders, and the margin on its width axis sets the height of
	 * the left and right borders. For a 1920x1080 preview and A4, crop(1080, 1920) gives 1920/1080
	 * = 1.778 > 1.414. The target is (int)(1080*1.414) = 1527, so top and bottom get (1920-1527)/2
	 * = 196 and left and right get 0.
	 */
	private void cropPreview(String paper) {
		int tempWidth = previewHeight;
		int tempHeight = previewWidth;
		
		Size size = crop(tempWidth,tempHeight,paper);

		ViewGroup.LayoutParams params = topBorder.getLayoutParams();
		params.width = size.getHeight();
		topBorder.setLayoutParams(params);

		params = bottomBorder.getLayoutParams();
		params.width = size.getHeight();
		bottomBorder.setLayoutParams(params);

		params = rightBorder.getLayoutParams();
		params.height = size.getWidth();
		rightBorder.setLayoutParams(params);

		params = leftBorder.getLayoutParams();
		params.height = size.getWidth();
		leftBorder.setLayoutParams(params);

	}
	
	/**
	 * Returns the margin per side that trims the frame to the paper's height/width ratio. Only one
	 * axis is trimmed, and equal ratios give zero margins. An unrecognised name leaves aspect 0,
	 * so for any positive frame the first branch runs with target 0 and the margin is half the
	 * height.
	 */
	private Size crop(int width,int height,String paper){
		float a4aspect = 1.414f;
		float legalAspect = 1.647f;
		float letterAspect = 1.294f;
		float aspect =0;
		int resultWidth = 0, resultHeight = 0;
		if (paper.equals("A4")) {
			aspect = a4aspect;
		} else if (paper.equals("Legal")) {
			aspect =  legalAspect;
		} else if (paper.equals("Letter")) {
			aspect = letterAspect;
		}
		float pictureAspect = (float) height / width;
		if (pictureAspect > aspect) {
			int targetHeight = (int) (width * aspect);
			resultHeight = (height - targetHeight) / 2;
		} else if (pictureAspect < aspect) {
			int targetWidth = (int) (height / aspect);
			resultWidth = (width - targetWidth) / 2;
		}

		Size size = new Size(resultWidth,resultHeight);
		return size;

	}

	/**
	 * Uses the same swap as cropPreview, so the margins land on the long side of the
	 * camera-oriented image. For 1920x1080 and A4 the rectangle runs from 196 to 1724 across and
	 * covers the full 1080 down, which gives a 1528x1080 bitmap.
	 */
	private Bitmap cropImage(Bitmap bitmapOriginal) {
		int tempWidth = picHeight;
		int tempHeight = picWidth;
		
		Size size = crop(tempWidth,tempHeight,paperSize);

		Rect rect = new Rect(size.getHeight(), size.getWidth(), 
				tempHeight - size.getHeight(),
				tempWidth - size.getWidth());
		Log.e("problema",bitmapOriginal.getHeight()+" "+bitmapOriginal.getWidth());
		Log.e("problema",rect.left + " " + rect.top + " " + rect.width() + " " +rect.height());
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmapOriginal, rect.left,
				rect.top, rect.width(), rect.height());

		return croppedBitmap;
	}

	/**
	 * Stays null until initPreview has configured the camera. captureListener passes it to
	 * takePicture.
	 */
	private PictureCallback mPicture;

	private PictureCallback getPictureCallback() {
		PictureCallback picture = new PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				File pictureFile = getOutputMediaFile();
				// Returning here also skips the preview restart at the end. inPreview therefore
				// stays false and capture taps keep being ignored.
				if (pictureFile == null) {
					return;
				}
				try {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					bitmap = cropImage(bitmap);

					// The bitmap is written in PNG format at full quality, whatever extension the
					// file name has.
					FileOutputStream fos = new FileOutputStream(pictureFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					
					// The list is created on the first successful save, so it stays null until
					// then unless it was restored.
					if (paths == null)
						paths = new ArrayList<String>();

					paths.add(pictureFile.getPath());

					Toast.makeText(myContext, "Picture Captured",
							Toast.LENGTH_SHORT).show();

				} catch (FileNotFoundException e) {
					Toast.makeText(myContext, "Picture not saved", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(myContext, "Picture not saved", Toast.LENGTH_SHORT).show();
				}
				// This runs after a save and after a failed write alike, so later captures are
				// possible again.
				camera.startPreview();
				inPreview = true;
			}
		};
		return picture;
	}

	/**
	 * Stops the preview on the camera passed in, but restarts the shared static camera, and only
	 * if it is configured.
	 */
	protected void refreshCamera(Camera camera) {

		camera.stopPreview();
		startPreview();

	}

	/**
	 * Static so the adapter can reuse it for crop output. Names have millisecond resolution, so
	 * shots taken within the same second get files of their own. Returns null if the folder cannot
	 * be made.
	 */
	static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory().getPath(),
				"Instant Photocopy");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// The folder is created on demand. A null return means mkdirs failed.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("paths", paths);
		savedInstanceState.putBoolean("flashOn", flashOn);
		savedInstanceState.putInt("picWidth", picWidth);
		savedInstanceState.putInt("picHeight", picHeight);

	}
	
}
