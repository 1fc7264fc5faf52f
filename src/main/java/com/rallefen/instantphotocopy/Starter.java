/*
 * Starter is the app's home screen. On creation it makes sure a login is saved, launching Login if
 * not. It fills a spinner with the back camera's supported picture sizes, and its buttons start
 * InstantPhotocopy (camera or gallery), ManagePCs, or Login again after sign-out. Credentials and
 * the computer lists live in static fields and in the "instantphotocopyappprefs" preferences file.
 * They are refreshed in onActivityResult and carried across recreation through the saved instance
 * state.
 */
package com.rallefen.instantphotocopy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class Starter extends ActionBarActivity {
	/**
	 * Static, so every Starter instance sees the same credentials, and they outlive a single
	 * activity instance.
	 */
	static String username;
	static String password;
	/**
	 * Parallel to computerPasswords: index i of one list belongs with index i of the other, since
	 * both are appended together in onActivityResult.
	 */
	static ArrayList<String> computerNames = new ArrayList<String>();
	static ArrayList<String> computerPasswords = new ArrayList<String>();
	/**
	 * Request codes for startActivityForResult, alongside signin (0); onActivityResult branches on
	 * them.
	 */
	static final int getPCs = 1, managePC=2;
	private final int signin=0;
	private SharedPreferences sharedPref;
	private Spinner resolutions;
	public String[] arraySpinner;
	/**
	 * Index into arraySpinner of the camera's current picture size, or -1 when none was found.
	 */
	int defaultRes = -1;
	private CheckBox nativeCam;
	/**
	 * Set before Login is launched and saved with the instance state, so a recreated Starter does
	 * not start a second Login.
	 */
	private boolean loginStarted;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_starter);
		if(savedInstanceState!=null){
			username = savedInstanceState.getString("username");
			password = savedInstanceState.getString("password");
			computerNames = savedInstanceState.getStringArrayList("computerNames");
			computerPasswords = savedInstanceState.getStringArrayList("computerPasswords");
			arraySpinner = savedInstanceState.getStringArray("arraySpinner");
			defaultRes = savedInstanceState.getInt("defaultRes",-1);
			loginStarted = savedInstanceState.getBoolean("loginStarted");
		}
		// If the launching intent has no "arraySpinner" extra, this sets the field to null, and
		// the list is then rebuilt from the camera further down.
		arraySpinner = getIntent().getStringArrayExtra("arraySpinner");
		final View newJob = findViewById(R.id.newJob);
		nativeCam = (CheckBox) findViewById(R.id.nativeCam);
		nativeCam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With the native camera chosen, the spinner is disabled because the intent built
				// for a new job then carries no width or height.
				if (nativeCam.isChecked())
				{
					resolutions.setEnabled(false);
					showTip();
				} else
				{
					resolutions.setEnabled(true);
					
				}
				
			}
		});
		newJob.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Starter.this, InstantPhotocopy.class);
				intent.putExtra("startCamera", "yes");
				if (nativeCam.isChecked()==true)
				{
					intent.putExtra("native", true);
				} else
				{
					intent.putExtra("native", false);
					// Items have the form "WIDTHxHEIGHT", so "1600x1200" splits into width 1600
					// and height 1200.
					String selectedItem = resolutions.getSelectedItem().toString();
					String[]temp = selectedItem.split("x");
					int width = Integer.valueOf(temp[0]);
					int height = Integer.valueOf(temp[1]);
					intent.putExtra("height", height);
					intent.putExtra("width", width);
				}
				startActivity(intent);
			}
		});
		final View signout = findViewById(R.id.signout);
		signout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// clear() wipes every key in the shared file, including the "nativeCamTip" flag
				// that showTip reads, so the tip shows again after signing out.
				SharedPreferences.Editor clearPrefs = sharedPref.edit().clear();
				clearPrefs.commit();
				Intent intent = new Intent(Starter.this, Login.class);
				startActivityForResult(intent,signin);
			}
		});
		View picker = findViewById(R.id.pick);
		picker.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (Starter.this, InstantPhotocopy.class);
				intent.putExtra("gallery", true);
				startActivity(intent);
			}
		});
		View manage = findViewById(R.id.manageComputers);
		manage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (Starter.this, ManagePCs.class);
				intent.putExtra("mode", "manage");
				startActivityForResult(intent,managePC);
				
			}
		});
		sharedPref = getSharedPreferences("instantphotocopyappprefs",MODE_PRIVATE);
		// "empty" is the marker for no saved login; onCreate checks for it just below.
		username = sharedPref.getString("username", "empty");
		password = sharedPref.getString("password", "empty");
		// A Starter recreated while its Login is open waits for that Login's result.
		if (username.equals("empty") && !loginStarted){
			Intent intent = new Intent(Starter.this, Login.class);
			loginStarted = true;
			startActivityForResult(intent,signin);
		}
		resolutions = (Spinner) findViewById(R.id.resolution);
		// Initial load of camera Sizes into a Spinner
	    Camera mCamera = Camera. open (findBackFacingCamera());
	    Camera.Parameters parameters = mCamera.getParameters();
	    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
	    Camera.Size defaultSize = parameters.getPictureSize();
	    mCamera.release();
	    if (arraySpinner==null){
	    	ArrayList<String>temp = new ArrayList<String> ();
		    for (int i=0;i<sizes.size();i++)
		    {
		    	Camera.Size size = sizes.get(i);
		    	temp.add(size.width+"x"+size.height);
		    	// If no listed size equals the current one, defaultRes keeps its earlier value (-1
		    	// or the restored one).
		    	if (defaultSize.equals(sizes.get(i)))
		    	{
		    		defaultRes = temp.size()-1;
		    	}
		    }
		    arraySpinner = new String[temp.size()];
		    for(int i=0;i<temp.size();i++){
		    	arraySpinner[i]=temp.get(i);
		    }
	    }
		    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner);
		    resolutions.setAdapter(spinnerAdapter);
		    resolutions.setSelection(defaultRes);
		  }
	/**
	 * Returns the index of the first back-facing camera, or -1 when there is none.
	 */
	private int findBackFacingCamera () {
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two special result codes are checked before the request code; each only opens an
		// error dialog and leaves Starter running.
		if (resultCode==12345) {
			openDialog("You are not connected to the internet. You need a working internet connection to use InstantPhotocopy.");
		} else if (resultCode==54321)
		{
			openDialog("The beta version has expired. Please download the release version of Instant Photocopy from the Play Store");
		} else {
		// A cancelled Login ends the process, as does any other non-OK result for signin in the
		// final else branch.
		if (requestCode==signin && resultCode==RESULT_CANCELED) {System.exit(0);}
		if(resultCode==RESULT_OK){
			
			final Bundle extras = data.getExtras();
			if(requestCode==signin){
				String temp = extras.getString("username");
				// An OK result from Login without a username also ends the process; otherwise the
				// credentials are persisted for the next onCreate.
				if(temp==null)System.exit(0);
				else {
					username = temp;
					password = extras.getString("password");
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("username",temp);
					editor.putString("password", password);
					editor.commit();
				}
			}
			if (requestCode==getPCs){
				// Expects "name:password" pairs joined by "|". For example, "pc1:a|pc2:b" appends
				// pc1 and pc2 to the names and a and b to the passwords. Existing entries are
				// kept, so repeated results accumulate.
				String [] temp = extras.getString("result").split("\\|");
				for(String x : temp){
					computerNames.add(x.split(":")[0]);
					computerPasswords.add(x.split(":")[1]);
				}
			}
		} else if (requestCode==signin) System.exit(0);
		}
	}
	
	/**
	 * Builds a cancellable dialog titled "Error" whose single OK button just dismisses it.
	 */
	void openDialog(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(text);
		builder.setCancelable(true);
		builder.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	 void showTip(){
		 String identifier = "nativeCamTip";
		 SharedPreferences prefs;
		 prefs = getSharedPreferences("instantphotocopyappprefs",MODE_PRIVATE);
		 // This method only reads the flag and never sets it; the identifier is passed along with
		 // the text to dialogActivity.
		 boolean temp = prefs.getBoolean(identifier, false);
		 if (!temp){
			 String text = "Instant Photocopy's built-in camera allows you to " +
			 		"set the picture size to various paper sizes, and lets" +
				 		" you use your flash lamp as a torch for more even lighting." +
				 		" Your device's native camera app might not have these features.";
			 Intent intent = new Intent(Starter.this, dialogActivity.class);
			 intent.putExtra("text", text);
			 intent.putExtra("identifier", identifier);
			 Starter.this.startActivity(intent);
		 }
	 }
	 /**
	  * Its signature takes the clicked View, as a click handler does; v itself is unused.
	  */
	 public void privacyOpen(View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photocopy-site.example/privacy.html"));
			startActivity(browserIntent);

	}
	 @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
			// The keys written here must match those read back in onCreate; loginStarted and
			// defaultRes have defaults there when absent.
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putStringArray("arraySpinner", arraySpinner);
			savedInstanceState.putString("username", username);
			savedInstanceState.putString("password", password);
			savedInstanceState.putStringArrayList("computerNames", computerNames);
			savedInstanceState.putStringArrayList("computerPasswords", computerPasswords);
			savedInstanceState.putInt("defaultRes", defaultRes);
			savedInstanceState.putBoolean("loginStarted", loginStarted);
		
	}
}
