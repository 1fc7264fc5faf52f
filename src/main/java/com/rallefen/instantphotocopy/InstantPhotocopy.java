/*
 * Builds an ordered list of image file paths for a print job and sends it, with the copy count,
 * colour mode and delete option, to a chosen computer. start() reads the launching intent's extras
 * and opens the custom camera, the device camera app, or the gallery chooser. onActivityResult
 * switches on the request code and merges the returned pages into paths at the requested position,
 * then refreshes the swipeable list. The done button opens ManagePCs, and the computer chosen
 * there leads to Connect. The static stopCamera flag and gallerySet keep a source from being
 * launched twice; both are saved with paths across recreation, and if the first source returns no
 * pages the process exits.
 */
package com.rallefen.instantphotocopy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstantPhotocopy extends ActionBarActivity {
	public static final int CROP=6;
	private static final int SELECT_PC = 2;
	public static final int INSERT = 5;
	private static final int NATIVE_CAM = 4;
	private static final int NEW_JOB = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how
	 * the returned data is merged.
	 */
	private static final int CAPTURE_IMAGES_FROM_CAMERA = 0;
	private static final int FROM_GALLERY = 3;
	private EditText copies;
	private CheckBox delete;
	private Spinner color;
	private static final int THUMBSIZE = 64;
	/**
	 * Page file paths in print order, null until the first source returns pages; inserts, moves
	 * and removals edit it in place and then call notifyDataSetChanged.
	 */
	private ArrayList<String> paths;
	private ListView pics;
	/**
	 * MediaStore image count taken before the device camera app is launched; rows past this count
	 * are treated as the new shots.
	 */
	private int image_count_before;
	/**
	 * Static so that Insert can clear it before returning; while true, start() will not launch
	 * another camera.
	 */
	public static boolean stopCamera;
	private boolean gallerySet;
	/**
	 * Receives a 64x64 thumbnail for each new device-camera shot found by getImagePaths.
	 */
	ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	ImageDisplayAdapter adapter;
	/**
	 * Insertion position for pages coming from the gallery or the device camera app; -1 when none
	 * is pending.
	 */
	private int nativeIndex=-1;
	static String pathToCrop="";
	/**
	 * Crop target set outside this class; the CROP result replaces paths at indexToCrop with
	 * pathToCrop.
	 */
	static int indexToCrop=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instant_photocopy);
		pics = (ListView) findViewById(R.id.computers);
		// The list is rebuilt only when pages were saved; otherwise paths stays null until a
		// source returns.
		if (savedInstanceState!=null) {
			stopCamera= savedInstanceState.getBoolean("stopCamera");
			gallerySet = savedInstanceState.getBoolean("gallerySet");
			ArrayList<String> temp = savedInstanceState.getStringArrayList("paths");
			if (temp !=null) {
				paths = temp;
				initAdapter();
			}
		}
		copies = (EditText) findViewById(R.id.copies);
		delete = (CheckBox) findViewById(R.id.delete);
		color = (Spinner) findViewById(R.id.colorSelect);
        // The selected label is sent to Connect unchanged as the "color" extra.
        String[] arraySpinner = {
                "Black and white", "Grayscale", "Color"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, arraySpinner);
        color.setAdapter(adapter);

		View doneBtn = findViewById(R.id.done);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isMyServiceRunning(PhotoUploadService.class)) {
					openDialog("There is another uploading job in progress. Please wait until it's done.");
				}
				else if (copies.getText().length()==0 || Integer.valueOf(copies.getText().toString())<1){
					openDialog("Copies should be at least 1");
				}
				else {
					Intent intent = new Intent(InstantPhotocopy.this, ManagePCs.class);
					intent.putExtra("mode", "select");
					startActivityForResult(intent, SELECT_PC);
				}
			}
		});
		start(getIntent());
		
	}
	/**
	 * Chooses the source from the extras: with "gallery" true and no chooser already open it opens
	 * the picker, and with "gallery" false and stopCamera clear it opens a camera. For example, a
	 * restored activity with stopCamera true and no gallery request falls through to the final
	 * exit.
	 */
	private void start(Intent receivedIntent) {
		boolean gallery = receivedIntent.getBooleanExtra("gallery", false);
		int index = receivedIntent.getIntExtra("index", -1);
		if (gallery && !gallerySet) {
			gallerySet=true;
			Intent intent = new Intent();
        	intent.setType("image/*");
        	// EXTRA_ALLOW_MULTIPLE lets the user pick several pages, which come back as ClipData.
        	intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        	nativeIndex = index;
        	intent.setAction(Intent.ACTION_GET_CONTENT);
        	startActivityForResult(Intent.createChooser(intent,"Select Picture"), FROM_GALLERY);
		}
		else if (!stopCamera && !gallery){
			// Set before launching, so a second start() call, such as one after recreation, does
			// not open another camera.
			stopCamera = true;
			boolean nativeCam = receivedIntent.getBooleanExtra("native", false);
			if (!nativeCam) {
				Intent cameraIntent = new Intent(InstantPhotocopy.this, CustomCamera.class);
				// Width and height default to 0 when the caller sent no size.
				int width = receivedIntent.getIntExtra("width", 0);
				int height = receivedIntent.getIntExtra("height", 0);
				cameraIntent.putExtra("width", width);
				cameraIntent.putExtra("height",height);
				cameraIntent.putExtra("index", index);
				startActivityForResult(cameraIntent, CAPTURE_IMAGES_FROM_CAMERA);
			}
			else startCameraActivity(index);
		}
		else if (paths==null && stopCamera) System.exit(0);
		else System.exit(0);
	}
	
	/**
	 * Swaps the page with the one above it, so position 2 trades places with 1; position 0 is left
	 * as is.
	 */
	public void moveItemUp(int position){
		if (position>0) {
			Collections.swap(paths, position, position-1);
			pics.smoothScrollToPosition(position-1);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Swaps with the page below; the last page is left as is.
	 */
	public void moveItemDown(int position){
		if (position<paths.size()-1) {
			Collections.swap(paths, position, position+1);
			pics.smoothScrollToPosition(position+1);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only the rows currently on screen are ListView children, so only their control panels are
	 * hidden; each row's tag is cast to the adapter's Holder.
	 */
	public void hideControls() {
		for (int i=0; i<pics.getChildCount(); i++){
			ImageDisplayAdapter.Holder v = (ImageDisplayAdapter.Holder) pics.getChildAt(i).getTag();
			v.controls.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Positions at or past the end are ignored.
	 */
	public void removeItem(int position){
		if (position<paths.size()) {
			paths.remove(position);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Matches the class name against every running service reported by ActivityManager.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		stopCamera=false;
		gallerySet=false;
	}
	
	/**
	 * The image count is taken before launch so exitingCamera can treat every later MediaStore row
	 * as a new shot; a toast replaces the launch when no app handles the still-image action.
	 */
	public void startCameraActivity (int index) {
		nativeIndex=index;
		Cursor cursor = loadCursor();
    	image_count_before = cursor.getCount();
    	cursor.close();
		Intent cameraIntent = 	Intent.createChooser(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), "Select Camera");
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(cameraIntent, 0);
		if (activities.size()>0) startActivityForResult( cameraIntent, NATIVE_CAM);
		else Toast.makeText(this, "No camera App installed", Toast.LENGTH_SHORT).show();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These two result codes are checked before the request code, so either one shows its
		// dialog whichever activity returned it.
		if (resultCode==12345) {
			openDialog("You are not connected to the internet. You need a working internet connection to use InstantPhotocopy.");
		}		
		else if (resultCode ==54321) {
			openDialog("The beta version has expired. Please download the release version of Instant Photocopy from the Play Store");
		}
		else switch (requestCode) {
		case CAPTURE_IMAGES_FROM_CAMERA:
			if (resultCode ==RESULT_OK) {
				ArrayList<String> temp = data.getStringArrayListExtra("paths");
				int index =data.getIntExtra("index", -1);
				// No pages yet and none returned ends the process.
				if (temp==null && paths==null) System.exit(0);
				if (paths==null) {
					paths = temp;
					initAdapter();
				}
				else if (temp!=null) {
					// Inserts at the index the camera returned: with paths [a,b,c], index 1 and
					// temp [x,y], the list becomes [a,x,y,b,c].
					paths.addAll(index, temp);
					adapter.notifyDataSetChanged();
				}
			}
			else {
				// A cancelled capture exits only when there are no pages yet; otherwise the
				// existing list is kept.
				if (paths==null) System.exit(0);
			}
			showTip();
			break;
		case NEW_JOB:
			// Leaving the connection screen with back returns no data.
			if (data==null) break;
			// Any value other than "success" is reported as a changed password.
			if (data.getStringExtra("result").equals("success")) {
				Toast.makeText(this, "Starting upload..", Toast.LENGTH_LONG).show();
			}
			else 
				openDialog("The password to this computer seems to have been changed. Contact the computer administrator for the new password.");
			break;
		case SELECT_PC:
			if (data!=null) {
				Bundle extras = data.getExtras();
				// ManagePCs reports "done" and the chosen computer's position in the Starter name
				// and password lists.
				boolean done = extras.getBoolean("done");
				if (done){
					int position = extras.getInt("index");
					Intent intent = new Intent(InstantPhotocopy.this, Connect.class);
					// Math.random() is below 1, so the job id falls in 0 to 9999999.
					intent.putExtra("job_id", (int) (Math.random()*10000000));
					intent.putExtra("pages", adapter.getCount());
					intent.putExtra("paths", paths);
					intent.putExtra("color", color.getSelectedItem().toString());
					intent.putExtra("delete", delete.isChecked());
					intent.putExtra("copies", Integer.valueOf(copies.getText().toString()));
					intent.putExtra("computerName", Starter.computerNames.get(position));
					intent.putExtra("computerPass", Starter.computerPasswords.get(position));
					startActivityForResult(intent, NEW_JOB);
				}
			}
			break;
		case FROM_GALLERY:
			if (resultCode==RESULT_OK){
				// A single pick comes back in getData with no ClipData, so both forms are read.
				ClipData clipData = data.getClipData();
				ArrayList<String> temp = new ArrayList<String>();
				if (clipData==null) {
					Uri selected = data.getData();
					temp.add(RealPathUtil.getRealPath(this, selected));
				}
				else{
					// Exits only when there are no pages yet and the selection is empty.
					if (paths==null && clipData.getItemCount()==0) System.exit(0);
					for (int i=0; i<clipData.getItemCount(); i++){
						Uri uri = clipData.getItemAt(i).getUri();
						temp.add(RealPathUtil.getRealPath(InstantPhotocopy.this, uri));
					}
				}
				if (paths==null) {
					paths = temp;
					initAdapter();
				}
				else {
					// New pages go in at the position Insert supplied, and the pending position is
					// then cleared.
					paths.addAll(nativeIndex, temp);
					adapter.notifyDataSetChanged();
					nativeIndex=-1;
				}
			}
			else {
				if (paths==null) System.exit(0);
			}
			// Cleared on success and on cancel alike, so a later gallery request can open the
			// chooser again.
			gallerySet=false;
			showTip();
			break;
		case NATIVE_CAM:
			// The device camera app returns no paths, so new pages are found by comparing
			// MediaStore counts.
			exitingCamera();
			showTip();
			break;
		case INSERT:
			if (resultCode==RESULT_OK) {
				Log.e("problema", "insert") ;
				start (data); //need to pass data instead of getIntent() because getIntent returns the intent that called the activity during creation
			}
			break;
		case CROP:
			// -1 means no crop is pending. A cancelled crop keeps the page.
			if (resultCode==RESULT_OK && indexToCrop!=-1){
				// Replaces the page in place with the cropped file's path.
				paths.set(indexToCrop, pathToCrop);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * Shows a cancelable error dialog whose OK button only closes it.
	 */
	void openDialog(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(text);
		builder.setCancelable(true);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public Cursor loadCursor(){
		String[] projection = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
		// Sorted by DATE_ADDED ascending, so images added after image_count_before was taken sit
		// at the end of the cursor.
		return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
	}
	
	/**
	 * Returns the DATA paths from row start to the end and adds a thumbnail for each one, or null
	 * when there are none. For example, with 105 rows and start 102, rows 102 to 104 give three
	 * paths.
	 */
	public ArrayList<String> getImagePaths(Cursor cursor, int start) {
		ArrayList<String> paths;
		int size = cursor.getCount()-start;
		if (size<=0) paths=null;
		else {
        	paths = new ArrayList<String>();
			int dataColumnIndex =  cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			for (int count=start;count<cursor.getCount();count++){
				String temp;
				// to get each image file from the cursor
				cursor.moveToPosition(count);
				temp=  cursor.getString(dataColumnIndex);
				paths.add(temp);
				thumbnails.add(ThumbnailUtils.extractThumbnail(
		                BitmapFactory.decodeFile(temp),
		                THUMBSIZE, THUMBSIZE));
			}
        }
		return paths;
	}
	
	private void exitingCamera(){
		Cursor cursor = loadCursor();
    	ArrayList<String> temp = getImagePaths(cursor, image_count_before);
    	// No pages yet and no new shots ends the process.
    	if (temp==null && paths==null) System.exit(0);
    	if (paths==null) {
			paths = temp;
			initAdapter();
		}
    	else if (temp!=null) {
    		// New shots go in at the position recorded by startCameraActivity.
    		paths.addAll(nativeIndex, temp);
    		adapter.notifyDataSetChanged();
    	}
    	cursor.close();
	}
	
	/**
	 * Builds the list adapter with the screen size in pixels and wires swipe-to-dismiss removal
	 * onto paths.
	 */
	void initAdapter(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		adapter = new ImageDisplayAdapter(InstantPhotocopy.this, 
				paths, metrics.widthPixels, metrics.heightPixels);
		pics.setAdapter(adapter);
		SwipeDismissListViewTouchListener touchListener =
		        new SwipeDismissListViewTouchListener(
		                pics,
		                new SwipeDismissListViewTouchListener.DismissCallbacks() {
		                    @Override
		                    public boolean canDismiss(int position) {
		                        return true;
		                    }
		
		                    @Override
		                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		                        // The positions arrive in descending order, so each removal leaves
		                        // the positions still to be removed unchanged.
		                        for (int position : reverseSortedPositions) {
		                            paths.remove(position);
		                        }
		                        adapter.notifyDataSetChanged();
		                    }
		                });
		pics.setOnTouchListener(touchListener);
		pics.setOnScrollListener(touchListener.makeScrollListener()); // Setting this scroll listener is required to ensure that during ListView scrolling, we don't look for swipes.
		pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
			
		});
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The tip is shown until the "instantPhotoTip" preference is true; this method never sets it
	 * and passes the key to dialogActivity with the text.
	 */
	void showTip(){
    	String identifier = "instantPhotoTip";
		SharedPreferences prefs =getSharedPreferences("instantphotocopyappprefs", 0);
		if (!prefs.getBoolean(identifier, false )) {
			String text = "Tap an image to show some useful controls which let you move it up or down, remove it, open it in your your image viewer of choice, or crop it.";
			Intent intent = new Intent(this, dialogActivity.class);
    		intent.putExtra("text", text);
    		intent.putExtra("identifier",identifier);
    		startActivity(intent);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArrayList("paths", paths);
        savedInstanceState.putBoolean("stopCamera", stopCamera);
        savedInstanceState.putBoolean("gallerySet", gallerySet);

    }
}
