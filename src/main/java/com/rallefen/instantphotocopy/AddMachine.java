/*
 * Lets a signed-in user register a computer by name and password. Both entered values are checked
 * against a character pattern, then handed to Connect with task "addPC" and a request for a
 * result. A "success" reply adds the pair to Starter's shared lists and returns RESULT_OK to the
 * caller, while any other reply shows an error dialog. The fields machine_name and password carry
 * the submitted values from the click through to onActivityResult.
 */
package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddMachine extends ActionBarActivity {
	/**
	 * username is the account owner sent with each request. machine_name and password are set on
	 * each valid click and read back in onActivityResult, so they hold the last pair submitted.
	 */
	private String username, machine_name, password;
	private TextView user, pass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_machine);
		
		// The in-memory Starter.username is preferred. When it is null, the value saved in private
		// preferences is used, or "empty" if none was stored.
		if(Starter.username != null)
			this.username = Starter.username;
		else{
			SharedPreferences sharedPref = getSharedPreferences("instantphotocopyappprefs", Context.MODE_PRIVATE);
			this.username = sharedPref.getString("username", "empty");
		}
		
		Button signin = (Button) findViewById(R.id.signin);
		user = (TextView) findViewById(R.id.user);
		pass = (TextView) findViewById(R.id.pass);

		signin.setOnClickListener(listener);
		
		TextView link = (TextView) findViewById(R.id.link);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AddMachine.this, Link.class);
	            startActivity(intent);
			}
		});
	}
	
	/**
	 * Validates both fields before launching Connect. The name field is checked first, so when
	 * both are invalid only the username message is shown.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AddMachine.this, Connect.class);
			// matches() needs the whole text to fit, and + needs at least one character, so empty
			// input fails. For example, "my-pc_2" passes while "my pc" fails on the space.
			Pattern p = Pattern.compile("[-\\p{Alnum}_]+",Pattern.CASE_INSENSITIVE);
			//Must check if username matches criteria  
			Matcher m = p.matcher(user.getText());
			if (m.matches()){
				Matcher m2 = p.matcher(pass.getText());
				if(m2.matches()){
					intent.putExtra("task", "addPC");
					machine_name = user.getText().toString();
					password = pass.getText().toString();
					// Connect reads these as task, username, password, machine_name, in that
					// order, for its request.
					intent.putExtra("username", username);
					intent.putExtra("machine_name", machine_name);
					intent.putExtra("password", password);
					// Uses request code 0; the reply arrives in onActivityResult.
					startActivityForResult(intent, 0);			
				}else{
					openDialog("Password may only contain alphanumeric characters, underscores, and/or dashes.");
				}
			}else{
				openDialog("Username may only contain alphanumeric characters, underscores, and/or dashes.");
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Connect can finish without a "result" extra, for example with code 12345 when there is
		// no network. That gives null here, which falls through to the generic error.
		String result = (data != null && data.getExtras() != null) ? data.getExtras().getString("result") : null;
		if("success".equals(result)){
			Intent intent = getIntent();
			// Both lists are appended together so that index i of the names matches index i of the
			// passwords.
			Starter.computerNames.add(machine_name);
			Starter.computerPasswords.add(password);
			// The intent that started this activity is returned as the result data.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}else if("duplicate".equals(result)){
			openDialog("You already have this computer in your list");
		}else{
			openDialog("An error occurred. Please try again later");
		}
	}
	
    /**
     * Shows a cancelable dialog titled "Error" with the given text and a single OK button that
     * dismisses it. It serves both the validation failures and the server replies.
     */
    void openDialog(String text){
		//Create alert dialog box
		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
        builder.setMessage(text);
        builder.setCancelable(true);
        
		builder.setNeutralButton(
				android.R.string.ok,
                new DialogInterface.OnClickListener() {
            		@Override
                    public void onClick(DialogInterface dialog, int id) {
            			dialog.cancel();
            		}
            	});

	    alert = builder.create();
	    alert.show();
    };
}
