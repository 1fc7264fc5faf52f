/*
 * Uploads a job's images one page at a time, each as a multipart POST to new_page.php on a host
 * read from a system property, with upload progress shown in a notification keyed by the job id. A
 * "cancelPrintJob" broadcast carrying this job id sets flags that the page loop checks. An upload
 * exception replaces the notification's tap action with a CancelJob retry that carries the failed
 * page as counter, so a later run resumes from there. Only when every page succeeds does the
 * notification show completion and, if asked, delete the source files. onDestroy disconnects and
 * finalizes the notification on a separate thread, then unregisters the receiver.
 */
package com.rallefen.instantphotocopy;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhotoUploadService extends IntentService {
   
   private NotificationManager mNotifyManager;
   private NotificationCompat.Builder mBuilder;
   /**
    * cancelled keeps a failure caused by the user's cancel from offering a retry; stopped ends the
    * page loop and skips the completion step; retry tells onDestroy to keep the retry tap action.
    */
   private boolean cancelled, stopped = false, retry;
   /**
    * Holds the most recently opened connection, so onDestroy can disconnect it.
    */
   private HttpURLConnection connection;
   /**
    * Parsed from the string extra; it serves both as the notification id and as the key for
    * matching cancel broadcasts.
    */
   int job_id;
   
   protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
       @Override public void onReceive(Context context, Intent intent) {
           
           // A broadcast without job_id reads as 0 and matches only a job whose id is 0.
           int broadCastId = intent.getIntExtra("job_id", 0);
           
       // Stop the service if the cancel broadcast is meant for this job.
           if(job_id == broadCastId){
               
               cancelled = true;
               
               mBuilder.setContentText("Job canceled").setProgress(0,0,false).setOngoing(false);
               stopped = true;
               // The loop checks stopped before starting the next page, so later pages are
               // skipped.
               stopSelf();

           }

       }
   };

	public PhotoUploadService() {
		super("PhotoUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    
		String website = System.getProperty("instantphotocopy.uploadsite", "www.uploadserver.example/instantphotocopy");

		Bundle extras = intent.getExtras();

		ArrayList<String> paths = extras.getStringArrayList("paths");
		String job_id = extras.getString("job_id");
		// Integer.valueOf throws NumberFormatException if the job_id extra is not numeric.
		this.job_id = Integer.valueOf(job_id);
		String delete = extras.getString("delete");
		String machine_name = extras.getString("machine_name");
		String password = extras.getString("password");
		// A 1-based page to resume from; it reads as 0 when the extra is absent, which the check
		// below turns into 1.
		int counter = extras.getInt("counter");

		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle("Uploading job").setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
		
		Intent cancelIntent = new Intent(this, CancelJob.class);
		cancelIntent.putExtra("job_id", this.job_id);
		// While the upload runs, tapping the notification opens CancelJob for this job;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent that matches it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(contentIntent);
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cancelPrintJob");
        registerReceiver(stopServiceReceiver, intentFilter);
		
		// Resume from the stored page when retrying, otherwise start at the first page
		if (counter <= 0) {
			counter = 1;
		}
		

		// i is the 1-based page number and the path index is i - 1; for example, counter 3 with 5
		// paths uploads pages 3, 4 and 5.
		for (int i = counter; i <= paths.size() && !stopped; i++) {

			String whichImage = paths.get(i - 1);
			mBuilder.setContentText("Uploading picture " + i + " of " + paths.size());
			BufferedInputStream fileInputStream = null;
			try {
				
			    String url = "https://" + website + "/new_page.php";
			    // These fields are later split on "&" and on the first "=", so no value may
			    // contain "&"; the first field is the salted MD5 of the machine name and password.
			    String charset = "UTF-8", query = "MM_insert=" + MD5(machine_name, password)+"&machine_name="+machine_name+"&password="+password+"&job_id="+job_id+"&page_number=" + i;
			    File binaryFile = new File(whichImage);
			    // Line separator required by multipart/form-data.
			    String CRLF = "\r\n";
			 
			    // Use the current time as a unique boundary value.
			    String boundary = Long.toHexString(System.currentTimeMillis());
			    
			        connection = (HttpURLConnection) new URL(url).openConnection();
			        connection.setDoOutput(true);
			        connection.setDoInput(true);
			        connection.setUseCaches(false);
			        
			        connection.setRequestMethod("POST");
			        connection.setRequestProperty("Connection", "Keep-Alive");
			        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			        
			        StringBuilder postData = new StringBuilder();
			        StringBuilder beginningStuff = new StringBuilder();
			        String endingStuff = CRLF;
			        String endingBoundary = "--" + boundary + "--" + CRLF;
			        
			        String[] params = query.split("&");
                    
                    for(String x: params) {
                        String name = x.split("=")[0];
                        // The limit of 2 keeps any "=" inside a value.
                        String value = x.split("=", 2)[1];
                        
                        postData.append("--" + boundary).append(CRLF);
                        postData.append("Content-Disposition: form-data; name=\"" + name + "\"").append(CRLF);
                        postData.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                        postData.append(CRLF).append(value).append(CRLF);
                    }
			        
			        beginningStuff.append("--" + boundary).append(CRLF);
	                beginningStuff.append("Content-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + binaryFile.getName() + "\"").append(CRLF);
	                beginningStuff.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
	                beginningStuff.append("Content-Transfer-Encoding: binary").append(CRLF);
	                beginningStuff.append(CRLF);
			        
			        // Fixed-length streaming needs the exact body size up front: the UTF-8 byte
			        // counts of both text parts, the ASCII CRLF and closing boundary, and the file
			        // size.
			        long length = postData.toString().getBytes(charset).length + beginningStuff.toString().getBytes(charset).length + endingStuff.length() + endingBoundary.length() + binaryFile.length();
			        
			        connection.setRequestProperty("Content-length", "" + length);
			        // The int cast assumes the whole body is under 2 GB.
			        connection.setFixedLengthStreamingMode((int) length);
			        
			        OutputStream printout = connection.getOutputStream();
			        // Text parts go through the writer and file bytes go straight to printout;
			        // flushing after each writer append keeps them in order on the wire.
			        PrintWriter writer = new PrintWriter(new OutputStreamWriter(printout, charset),true);
			        writer.append(postData.toString()).flush();
			        writer.append(beginningStuff.toString()).flush();
			        
			        fileInputStream = new BufferedInputStream(new FileInputStream(binaryFile));
			        
			            final byte[] buffer = new byte[1024];

			            int bytesRead = 0;
			            long total = 0;
			            
			            long fileSize = binaryFile.length();

			            while (true) {

			                bytesRead = fileInputStream.read(buffer);

			                if (bytesRead == -1) {
			                    break;

			                }

			                printout.write(buffer, 0, bytesRead);

			                total += bytesRead;
	                    	printout.flush();
	                    	
	                    	// For example, 512 of 2048 bytes sent gives 25.
	                    	int percent = (int) (((float) total / (float) fileSize) * 100);
	                    	
	                    	mBuilder.setProgress(100, percent, false);
	                        // Issues the notification
	                    mNotifyManager.notify(this.job_id, mBuilder.build());
			            }
			            fileInputStream.close();
			            writer.append(CRLF).flush();
			            writer.append(endingBoundary).flush();
			            // HttpURLConnection throws here on an error status, which sends the page
			            // to the retry path; the body read into sb is not inspected.
			            InputStream is = connection.getInputStream();
	                    InputStreamReader isr = new InputStreamReader(is);
	                    
	                    int numCharsRead;
	                    char[] charArray = new char[1024];
	                    StringBuffer sb = new StringBuffer();
	                    while ((numCharsRead = isr.read(charArray)) > 0) {
	                        sb.append(charArray, 0, numCharsRead);
	                    }

			} catch (Exception ex) {
			    if(!cancelled) {
			        Logger.getLogger(PhotoUploadService.class.getName()).log(
			                Level.SEVERE, null, ex);
			        
			        Intent retry = new Intent(this, CancelJob.class);
			        
			        this.retry = true;
			        
			        retry.putExtra("retry", this.retry);
			        retry.putExtra("job_id", job_id);
			        retry.putExtra("paths", paths);
                    // The retry resumes at the failed page rather than at page 1.
                    retry.putExtra("counter", i);
                    retry.putExtra("machine_name", machine_name);
                    retry.putExtra("password", password);
                    retry.putExtra("delete", delete);
                    // Both pending intents target CancelJob with request code 0, so this one
                    // replaces the cancel action, and a tap now carries retry = true.
                    PendingIntent pendingRetry = PendingIntent.getActivity(this, 0, retry, PendingIntent.FLAG_CANCEL_CURRENT);

		            mBuilder.setContentTitle("Job interupted.").setContentText("Tap to retry.").setProgress(0,0,false)
		            .setOngoing(false).setContentIntent(pendingRetry);
	                // Issues the notification
	                mNotifyManager.notify(this.job_id, mBuilder.build());
	                
	                // Skips the remaining pages as well as the completion and delete step.
	                stopped = true;
	                stopSelf();
			    }

			} finally {
			    // Covers exceptions thrown before the explicit close inside the try.
			    if (fileInputStream != null)
			        try { fileInputStream.close(); } catch (IOException e) { }
			}
		}

        // Reached without stopped only if every page uploaded with no cancel and no failure.
        if(!stopped) {
            mBuilder.setContentIntent(null);
            // When the loop is finished, updates the notification
            mBuilder.setContentText("Upload complete")
            // Removes the progress bar
            .setProgress(0,0,false);
            mNotifyManager.notify(this.job_id, mBuilder.build());
        
            // The files are deleted only after a full successful upload, and only if the extra
            // equals "true" in any case.
            if(delete.equalsIgnoreCase("true")) {
                for (String s : paths) {
                     File file = new File(s);
                     file.delete();
                     
                }
            }
        }
     }
	 
	 /**
	  * Hashes the machine name, a fixed string and the password joined in that order, and returns
	  * lowercase hex; it returns null if MD5 is unavailable.
	  */
	 public static String MD5(String machine_name, String password) {
		 
			String salted = machine_name + "MD5_SALT_PLACEHOLDER" + password;
		    try {
		        MessageDigest md;
		        md = MessageDigest.getInstance("MD5");
		        byte[] array = md.digest(salted.getBytes());
		        StringBuffer sb = new StringBuffer();
		        for (int i = 0; i < array.length; ++i) {
		          // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the low
		          // two; for example, byte 0x0A gives "10a", then "0a".
		          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		        }
		        return sb.toString();
		    } catch (NoSuchAlgorithmException e1) {
		    
		    }
		    return null;
		    
		}
	 
	 @Override
	    public void onDestroy(){
	        super.onDestroy();
	        
	        // Runs on a new thread; any exception in this block is only printed.
	        new Thread(new Runnable() {
	            @Override
	            public void run()
	            {
	                try {
	                    connection.disconnect();
	                    
	                     mBuilder.setProgress(0,0,false).setOngoing(false);
	                     
	                     if(!retry) {
	                         // Without a pending retry, the tap action is cleared so the final
	                         // notification opens nothing.
	                         mBuilder.setContentIntent(null);
	                     }
	                     
	                     mNotifyManager.notify(job_id, mBuilder.build());
	                     
	                     if(stopServiceReceiver != null)
	                         unregisterReceiver(stopServiceReceiver);
	                } catch(Exception ex) {
	                    ex.printStackTrace();
	                }
	            }
	        }).start();
	        
	    }

}
