/*
 * Sends one HTTPS POST to the copy service, for either an account task or a print job, and hands
 * the server's text reply back to the calling activity. onCreate checks connectivity, picks job or
 * account arguments from the intent, and starts Connector. doInBackground builds the page and form
 * body from the task name, posts it and reads the reply, and onPostExecute returns that reply as
 * the "result" extra with RESULT_OK. Result code 12345 signals no network and 54321 a reply
 * starting with "expired". A successful job request also starts PhotoUploadService with the paths
 * saved in onCreate.
 */
package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

//This class will connect to the internet and get 
//the reply from the web server.
public class Connect extends Activity {
	/**
	 * These job fields are filled only on the job branch of onCreate; paths is later handed to
	 * PhotoUploadService.
	 */
	private ArrayList<String> paths;
	private int job_id, pages, copies;
	private String color;
	private boolean delete;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploading);
		//Check for network connectivity
		if(!isNetworkAvailable()){
			Intent intent = getIntent();
			// Code 12345 tells the caller no network was found; the return keeps the request from
			// being started.
			setResult(12345, intent);
			finish();
			return;
		}
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Connector connector = new Connector();
		
		//Save all job params
		if(extras.getString("color") != null){
			job_id = extras.getInt("job_id");
			pages = extras.getInt("pages");
			paths = extras.getStringArrayList("paths");
			copies = extras.getInt("copies");
			color = extras.getString("color");
			delete = extras.getBoolean("delete");
			String computerName = extras.getString("computerName");
			String computerPass = extras.getString("computerPass");
	        // This order fixes the indices read in doInBackground: 0 "job", 1 job_id, 2 pages, 3
	        // copies, 4 color, 5 delete, 6 computer name, 7 computer password.
	        connector.execute("job", String.valueOf(job_id), String.valueOf(pages), String.valueOf(copies), color, String.valueOf(delete), computerName, computerPass);
	    }else{
		    String task = extras.getString("task");
		    String username = extras.getString("username");
		    String password = extras.getString("password");
		    String machine_name = extras.getString("machine_name");
		    
	        // The indices here are 0 task, 1 username, 2 password and 3 machine_name, which is
	        // null when the intent lacks it.
	        connector.execute(task, username, password, machine_name);
	    }
    }
    
    /**
     * Joins the username, a fixed string and the password, hashes the result with MD5, and returns
     * 32 lowercase hex characters. It returns null if MD5 is unavailable.
     */
    public static String MD5(String usern, String pass){
        String salted = usern+"SALT_PLACEHOLDER"+pass;
        String md5hex = null;
        try {
             MessageDigest md = MessageDigest.getInstance("MD5");
             // getBytes() uses the platform default charset.
             byte[] array = md.digest(salted.getBytes());
             StringBuffer sb = new StringBuffer();
             
             for(int i = 0; i < array.length; i++){
                  // OR-ing with 0x100 forces three hex digits so a leading zero survives. For
                  // example, byte 0x0A gives "10a" and the substring gives "0a"; byte -1 masks to
                  // 0xFF, giving "1ff" and then "ff".
                  sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
             }
          
             md5hex = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
             //catch nothing
        }
        return md5hex;
    }
	
    private boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager
    	= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// With no active network, getActiveNetworkInfo returns null, which is treated as offline.
    	return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
 // This class will connect to the URL and get the reply
    private class Connector extends AsyncTask<String, Void, String> {
        private String params;
		protected String doInBackground(String... args) {
        	String webPage = "", result = "";
        	// The form body is reset at the start of each run.
        	params = "";
			String username;
			// Uses Starter.username first, then the saved preference with default "empty". This
			// value is used only as the job's author.
			if(Starter.username != null)
				username = Starter.username;
			else{
				SharedPreferences sharedPref = getSharedPreferences("instantphotocopyappprefs", Context.MODE_PRIVATE);
				username = sharedPref.getString("username", "empty");
			}
			// Host and path come from the system property instantphotocopy.site when it is set,
			// otherwise from the default.
			String site = System.getProperty("instantphotocopy.site", "www.copyservice.example/instantphotocopy");
			
			try {
				// The first form field is MM_insert for tasks that write and MM_get for signin and
				// listPCs. For a job it is the MD5 of the machine name and password, and otherwise
				// of the username and password. An unknown task leaves webPage empty, so new
				// URL("") throws MalformedURLException and "" is returned.
				if(args[0].equals("job")){
					webPage = "https://"+site+"/new_job.php";
					params = "MM_insert="+MD5(args[6], args[7])+"&machine_name="+args[6]+"&password="+args[7]+"&job_id="+args[1]+
						"&pages="+args[2]+"&copies="+args[3]+"&color="+args[4]+"&author="+username;
				}else if (args[0].equals("signup")){
					webPage = "https://"+site+"/new_user.php";
					params = "MM_insert="+MD5(args[1], args[2])+"&username="+args[1]+"&password="+args[2];
				}else if (args[0].equals("signin")){
					webPage = "https://"+site+"/user_signin.php";
					params = "MM_get="+MD5(args[1], args[2])+"&username="+args[1]+"&password="+args[2];
				}else if (args[0].equals("addPC")){
					webPage = "https://"+site+"/user_add_machine.php";
					params = "MM_insert="+MD5(args[1], args[2])+"&username="+args[1]+"&password="+args[2]+"&machine_name="+args[3];
				}else if (args[0].equals("removePC")){
					webPage = "https://"+site+"/user_delete_machine.php";
					params = "MM_insert="+MD5(args[1], args[2])+"&username="+args[1]+"&password="+args[2]+"&machine_name="+args[3];
				}else if (args[0].equals("listPCs")){
					webPage = "https://"+site+"/list_machines.php";
					params = "MM_get="+MD5(args[1], args[2])+"&username="+args[1]+"&password="+args[2];
				}
					
				URL url = new URL(webPage);
			
				HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
				urlConnection.setRequestMethod("POST");
				// Content-Length is the byte count of the same default-charset bytes that are
				// written below.
				byte[] postData = params.getBytes();
				int postDataLength = postData.length;
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
				urlConnection.setUseCaches(false);
				
				//Install an up-to-date security provider and set up a TLSv1.2 context
				ProviderInstaller.installIfNeeded(getApplicationContext());
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				sslContext.createSSLEngine();
				
				DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
				wr.write( postData );
					
				//Get the response from the server
				InputStream is = urlConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);

				int numCharsRead;
				char[] charArray = new char[1024];
				StringBuffer sb = new StringBuffer();
				// read returns -1 at end of stream, which ends the loop, so the whole reply is
				// gathered into one string.
				while ((numCharsRead = isr.read(charArray)) > 0) {
				    sb.append(charArray, 0, numCharsRead);
				}
				result = sb.toString();
				
				// A reply starting with "expired" is reported with result code 54321.
				if(result.startsWith("expired")){
					Intent intent = getIntent();
					setResult(54321, intent);
					finish();
				}
				
				// Only an exact "success" for a job starts the upload. job_id and delete are
				// passed as the strings from args, not as int and boolean.
				if(result.equals("success")){
					if(args[0].equals("job")){
						Intent intent = new Intent(Connect.this, PhotoUploadService.class);
						intent.putExtra("paths", paths);
						intent.putExtra("job_id", args[1]);
						Log.d("problema", String.valueOf(job_id));
						intent.putExtra("delete", args[5]);
						intent.putExtra("machine_name", args[6]);
						intent.putExtra("password", args[7]);
						startService(intent);
					}
				}
			} catch (UnknownHostException ex) {
				// An unknown host is handled like no network, with code 12345. Other failures are
				// only logged, and the method returns whatever result holds: "" if the failure
				// came before the reply was read.
				Logger.getLogger(Connect.class.getName()).log(Level.SEVERE, null, ex);
				exitWithNoNet();
			} catch (MalformedURLException ex) {
				Logger.getLogger(Connect.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(Connect.class.getName()).log(Level.SEVERE, null, ex);
			} catch (GooglePlayServicesRepairableException e) {
				// Google Play Services is either not installed or not up to date.
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				// The ProviderInstaller is not able to install an up-to-date Provider.
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				// The runtime does not have the requested algorithm available.
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
			return result;
        }
         
        private void exitWithNoNet(){
			setResult(12345);
        	finish();
        }
        
        /**
         * Puts the reply, which may be "", into the launching intent as "result" with RESULT_OK.
         * AddMachine compares it with "success" and "duplicate".
         */
        protected void onPostExecute(String result) {
			Intent intent = getIntent();
        	intent.putExtra("result", result);
			setResult(Activity.RESULT_OK, intent);
			finish();
        }
    }
}
