/*
 * Lets the user choose where new pages come from and returns that choice to the caller through
 * setResult on its own launching intent. The spinner lists the back camera's supported picture
 * sizes as "WIDTHxHEIGHT" strings, with the camera's current size preselected. The native-camera
 * box disables the spinner, and the pick button asks for a gallery selection instead. The size
 * list and the preselected position survive recreation through the saved state, but the camera is
 * still opened on every onCreate to read its sizes.
 */
package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.List;

public class Insert extends Activity {
	private Spinner resolutions;
	private CheckBox nativeCam;
	/**
	 * Position passed in by the caller as the "index" extra, or -1 when absent; it is echoed back
	 * so the caller knows where to insert new pages.
	 */
	private int index;
	public String[] arraySpinner;
	/**
	 * Position in arraySpinner of the camera's current picture size; it stays -1 if no supported
	 * size equals it.
	 */
	int defaultRes=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert);
		if (savedInstanceState!=null) {
			arraySpinner = savedInstanceState.getStringArray("arraySpinner");
			defaultRes = savedInstanceState.getInt("defaultRes", -1);

		}
		index=getIntent().getIntExtra("index", -1);
		View newJob = findViewById(R.id.newJob);
		resolutions = (Spinner) findViewById(R.id.resolution);
		nativeCam = (CheckBox) findViewById(R.id.nativeCam);
		// Only the non-native path reads a size from the spinner, so the spinner is locked while
		// the box is checked.
		nativeCam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (nativeCam.isChecked()){
					resolutions.setEnabled(false);
				}
				else {
					resolutions.setEnabled(true);
				}
				
			}
		});
		newJob.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reusing the launching intent keeps any extras the caller sent, with the choice
				// added on top.
				Intent intent= getIntent();
				intent.putExtra("startCamera", "yes");
				if (nativeCam.isChecked()) intent.putExtra("native", true);
				else { 
					intent.putExtra("native", false);
					// Each entry has the form built in onCreate, so "1920x1080" splits into width
					// 1920 and height 1080.
					String[] resolution = resolutions.getSelectedItem().toString().split("x");
					int width = Integer.valueOf(resolution[0]);
					int height = Integer.valueOf(resolution[1]);
					intent.putExtra("height", height);
					intent.putExtra("width", width);
					intent.putExtra("index", index);
				}
				// Clearing this static guard lets InstantPhotocopy.start launch a camera again
				// when it handles this result.
				InstantPhotocopy.stopCamera=false;
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		View picker = findViewById(R.id.pick);
		picker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent= getIntent();
				// The gallery flag makes InstantPhotocopy.start open the picture chooser instead
				// of a camera.
				intent.putExtra("gallery", true);
				intent.putExtra("index", index);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// The camera is opened only to read its parameters and is released before the list is
		// built, so it is not held while this screen is shown.
		Camera mCamera = Camera.open(findBackFacingCamera());
		Camera.Parameters params = mCamera.getParameters();
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		Camera.Size defaultSize = params.getPictureSize();

		mCamera.release();

		// After a restore, the saved list and defaultRes are used and the sizes just read are
		// ignored.
		if (arraySpinner==null) {

			arraySpinner = new String[sizes.size()];
	        for (int i=0;i<sizes.size();i++) {
	        	Camera.Size size = sizes.get(i);
	        	arraySpinner[i] = size.width + "x" + size.height;
	        	// Camera.Size equality compares width and height, so the entry matching the
	        	// current picture size becomes the default.
	        	if (defaultSize.equals(sizes.get(i))) {
	        		defaultRes=i;
	        	}

	        }
		}
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, arraySpinner);
        resolutions.setAdapter(adapter);
        resolutions.setSelection(defaultRes);
	}
	
    /**
     * Returns the id of the first back-facing camera, scanning ids upward from 0, or -1 when there
     * is none.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraId = i;
                        break;
                }
        }
        return cameraId;
}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArray("arraySpinner", arraySpinner);
        savedInstanceState.putInt("defaultRes", defaultRes);

    }
}
