/*
 * Backs a list of image paths, one row each, with a lazily loaded thumbnail and per-row controls
 * that call into the hosting InstantPhotocopy activity to reorder, remove, insert, crop or view
 * images. getView reuses rows through a Holder tag. It shows a cached thumbnail or starts a
 * ThumbnailTask, which decodes a downsampled bitmap off the UI thread, turns landscape images
 * upright, fills the shared LRU cache and shows the result only if the row still holds the same
 * path. The context, cache and selected index are static, so constructing a new adapter replaces
 * the context and cache seen by every static method and task. The context must be an
 * InstantPhotocopy, since every row button casts to it.
 */
package com.rallefen.instantphotocopy;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageDisplayAdapter extends BaseAdapter {
	/**
	 * This field is static so that the static ThumbnailTask can reach a ContentResolver.
	 */
	private static Context mContext;
	ArrayList<String> paths;
	/**
	 * thumbHeight is 310dp converted to pixels for the current screen density.
	 */
	int width,height, thumbHeight;
	/**
	 * Index of the row whose controls are shown, shared across rows and adapters. A value of -1
	 * means no row.
	 */
	static int selected = -1;
	private static LruCache<String, Bitmap> mMemoryCache;
	
	public ImageDisplayAdapter(Context c, ArrayList<String> paths, int width,
			int height) {
		mContext = c;
		this.paths = paths;
		this.width = width;
		this.height = height;
		this.thumbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, c.getResources().getDisplayMetrics());
		// Both the budget and sizeOf are in KiB, so the units match. A 64 MiB heap gives 65536 KiB
		// and a cache of 8192 KiB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
		    protected int sizeOf(String key, Bitmap bitmap) {
		        return bitmap.getByteCount() / 1024;
		    }
		};
	}
	
	/**
	 * An existing entry is never replaced, so the first bitmap stored for a path wins.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	public static Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}

	@Override
	public int getCount() {
		// paths must be non-null here.
		return paths.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Items and ids are not used; rows are addressed by position into paths.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int pos, View child, ViewGroup parent) {
		Holder mHolder = new Holder();

	    if (child == null) {
	    	LayoutInflater l = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        child = l.inflate(R.layout.listcell, parent, false);
	        mHolder.pic = (ImageView) child.findViewById(R.id.imageView1);
	        mHolder.up = (ImageButton) child.findViewById(R.id.moveUp);
	        mHolder.down = (ImageButton) child.findViewById(R.id.moveDown);
	        mHolder.inspect = (ImageButton) child.findViewById(R.id.inspect);
	        mHolder.remove = (ImageButton) child.findViewById(R.id.remove);
	        mHolder.insert = (ImageButton) child.findViewById(R.id.insert);
	        mHolder.crop = (ImageButton) child.findViewById(R.id.crop);
	        mHolder.controls = (LinearLayout) child.findViewById(R.id.controls);
	        mHolder.progress = (LinearLayout) child.findViewById(R.id.progress);
	        
	        child.setTag(mHolder);
	    } else {
	        mHolder = (Holder) child.getTag();
	    }
	    
	    // The position and path are recorded on the holder so that a ThumbnailTask finishing later
	    // can tell whether the row was recycled for another image.
	    mHolder.position = pos;
		
		String d = paths.get(pos);
	    mHolder.path = d;
		
		final String imageKey = d;

		Bitmap bitmap = getBitmapFromMemCache(imageKey);
		
		if(bitmap != null) {
			mHolder.pic.setImageBitmap(bitmap);
			// A recycled row may still show the spinner of a thumbnail that it was loading.
			mHolder.progress.setVisibility(View.GONE);
			mHolder.pic.setVisibility(View.VISIBLE);
		}
		else{
			// On a cache miss the spinner is shown and a new task starts. A row bound again before
			// its task finishes starts another task.
			mHolder.pic.setVisibility(View.GONE);
		    mHolder.progress.setVisibility(View.VISIBLE);
		    new ThumbnailTask(pos, mHolder, d, thumbHeight).execute();			
		}
		
		if(pos == selected){
			mHolder.controls.setVisibility(View.VISIBLE);
			
		}
		else
			mHolder.controls.setVisibility(View.GONE);
		
		final int index = pos;
		// getChildAt(2) relies on the row layout putting the controls as the third child of the
		// button's parent.
		mHolder.pic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				InstantPhotocopy caller = (InstantPhotocopy) mContext;
				caller.hideControls();
				((ViewGroup) view.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
				selected = index;
			}
			
		});
		
		mHolder.up.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				InstantPhotocopy caller = (InstantPhotocopy) mContext;
				caller.moveItemUp(index);
				caller.hideControls();
					((ViewGroup) v.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
					// selected follows the moved item to its new index, so a later bind shows the
					// controls on the row that now holds it.
					selected = index-1;
			}
		});	
		
		mHolder.down.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				InstantPhotocopy caller = (InstantPhotocopy) mContext;
				caller.moveItemDown(index);
				caller.hideControls();
				((ViewGroup) v.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
				selected = index+1;
			}	
		});	
		// The path is captured per bind, so view and crop act on the image this row showed when it
		// was bound.
		final String path		= mHolder.path;
		mHolder.inspect.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // Opens the file in any app that handles ACTION_VIEW for images.
                intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                mContext.startActivity(intent);
			}
			
		});
		
		mHolder.crop.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				InstantPhotocopy caller = (InstantPhotocopy) mContext;
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                cropIntent.putExtra("crop", "true");
                // The crop app writes to a fresh file and returns no data. The target path and row
                // are therefore stored in InstantPhotocopy's static fields before the CROP request
                // is launched.
                File file = CustomCamera.getOutputMediaFile();
                String newPath = file.getAbsolutePath();
                Log.e("problema", newPath);
                cropIntent.putExtra("output", Uri.fromFile(file));
                cropIntent.putExtra("return-data", false);
                InstantPhotocopy.pathToCrop = newPath;
                InstantPhotocopy.indexToCrop = index;
                try {
                    // The result comes back to the activity's onActivityResult under the CROP
                    // request code. That handler has only the static fields to go on.
                    caller.startActivityForResult(cropIntent, InstantPhotocopy.CROP);
                } catch (ActivityNotFoundException e) {
                    // display an error message
                    String errorMessage = "There are no apps on your device that can handle this action";
                    caller.openDialog(errorMessage);
                }
			}
			
		});
		mHolder.remove.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				InstantPhotocopy caller = (InstantPhotocopy) mContext;
				caller.removeItem(index);
			}
			
		});
		
		mHolder.insert.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				InstantPhotocopy caller = (InstantPhotocopy) mContext;
				Intent intent = new Intent(mContext, Insert.class);
				// Passes index+1 so that inserted images go directly after this row.
				intent.putExtra("index", index+1);
				caller.startActivityForResult(intent, InstantPhotocopy.INSERT);
			}
			
		});
		
		return child;
	}
	
	public class Holder {
	    int position = -1;
	    ImageView pic;
	    String path;
	    LinearLayout controls, progress;
	    ImageButton up,down,remove,insert,crop,inspect;
	}
	
	/**
	 * A raw AsyncTask whose result is a Bitmap typed as Object. Being static, it holds the row
	 * holder but not the adapter.
	 */
	private static class ThumbnailTask extends AsyncTask {
	    private int mPosition;
	    private Holder mHolder;
	    private String mPath;
	    private int mHeight;

	    public ThumbnailTask(int mPosition, Holder mHolder, String path, int thumbHeight) {
	        this.mPosition   = mPosition;
	        this.mHolder 	 = mHolder;
	        this.mPath		 = path;
	        this.mHeight	 = thumbHeight;
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	        // The bitmap is shown only if the holder still shows the same path at the same position.
	        // The cache is filled either way.
	        if (mHolder.position == mPosition && mPath.equals(mHolder.path)) {
	            mHolder.pic.setImageBitmap((Bitmap)result);
	            mHolder.progress.setVisibility(View.GONE);
	            mHolder.pic.setVisibility(View.VISIBLE);
	        }
	    }

		@Override
		protected Object doInBackground(Object... params) {
			Bitmap thumbImage = getBitmap(mContext, mPath);
			// A missing or unreadable file gives no thumbnail.
			if (thumbImage == null) return null;
			
			Matrix matrix = new Matrix();
			// Landscape images are turned 90 degrees clockwise, so every cached thumbnail is at
			// least as tall as it is wide.
			if(thumbImage.getWidth() > thumbImage.getHeight()){
				
				matrix.postRotate(90);
				thumbImage = Bitmap.createBitmap(thumbImage, 0, 0, 
						thumbImage.getWidth(), thumbImage.getHeight(), matrix, true);
			}
			// The rotated version is what gets cached, keyed by file path.
			addBitmapToMemoryCache(mPath, thumbImage);
	        return thumbImage;

		}
		

		/**
		 * Decodes in two passes. The first reads only the bounds. The loop then raises the scale
		 * until the area falls to 120000 pixels or less, and backs off one step to the last scale
		 * still above the limit. For 3264x2448 (7990272 px), scale 9 gives 98645, so 8 is used.
		 * 408x306 is then resized with y = sqrt(120000/(408/306)) = 300 and x = 400.
		 */
		private Bitmap getBitmap(Context context, String path) {
			Uri uri = Uri.fromFile(new File(path));
			ContentResolver mContentResolver=context.getContentResolver();
			try {
				InputStream in = mContentResolver.openInputStream(uri);
				//Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, o);
				in.close();



				int scale = 1;
				int maxSize = 120000; // max bitmap pixels
				double area = o.outWidth * o.outHeight * (1/(Math.pow(scale,2)));
				  while(area > maxSize) {
				    scale++;
				    area = o.outWidth * o.outHeight * (1/(Math.pow(scale,2)));
				  }
					in = mContentResolver.openInputStream(uri);
					Bitmap bitmap;
					// Images already at or below 120000 pixels are decoded at full size with no
					// resizing.
					if (scale > 1) {
						scale--;         
						// scale to max possible                
						BitmapFactory.Options o2 = new BitmapFactory.Options();                
						o2.inSampleSize = scale;                
						Bitmap b = BitmapFactory.decodeStream(in, null, o2);  
						int height = b.getHeight();                
						int width = b.getWidth();

						double y = Math.sqrt(maxSize / (((double) width) / height));                
						double x = (y / height) * width;

						bitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);                
						b.recycle();
						// Only asks for a collection after the intermediate bitmap is recycled.
						// Nothing depends on it running.
						System.gc();
						} 
					else          
						bitmap = BitmapFactory.decodeStream(in);
					in.close();


				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees. An unreadable file counts as normal and
	 * gives 0. Orientations not listed, such as mirrored ones, keep the default of 90.
	 */
	public static float getOrientationValue(String location){
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(new File(location).getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
				: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		float rotate = 90;
		Log.e("problema", orientation+"");
		switch (orientation) {
		 case ExifInterface.ORIENTATION_ROTATE_90: 
		        rotate = 90; break;
		    case ExifInterface.ORIENTATION_ROTATE_180: 
		        rotate = 180; break;
		    case ExifInterface.ORIENTATION_ROTATE_270: 
		        rotate = 270; break;
		    case ExifInterface.ORIENTATION_NORMAL: 
		        rotate = 0; break;
		}
		return rotate;
	}

}
