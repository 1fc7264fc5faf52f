/*
 * Collects a username and password and has Connect either sign in or sign up with them, with a
 * radio group switching between the two forms. Either button validates the password's characters,
 * and sign-up also checks the confirmation field before Connect is started. onActivityResult reads
 * Connect's "result" extra: on "success" it returns the credentials on its own launching intent
 * and finishes, and otherwise it shows a matching error and keeps the form open.
 */
package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for signing in and signing up
 *
 */
public class Login extends Activity {
	private RadioGroup radios;
	private Button signin;
	private Button signup;
	private TextView user;
	private EditText pass;
	private TextView confirmText;
	private EditText confirmEdit;
	/**
	 * Captured when Connect is launched, so the credentials returned on success are the ones that
	 * were sent, even if the fields change meanwhile.
	 */
	private String username;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		signin = (Button) findViewById(R.id.signin);
		signup = (Button) findViewById(R.id.signup);
		user = (TextView) findViewById(R.id.user);
		pass = (EditText) findViewById(R.id.pass);
		confirmText=(TextView) findViewById(R.id.textConfirm);
		confirmEdit=(EditText) findViewById(R.id.confirmPass);
		radios = (RadioGroup) findViewById(R.id.radio1);
		
		signin.setOnClickListener(listener);
		signup.setOnClickListener(listener);
		radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// button1 selects sign-in mode; any other checked id shows the confirmation field
				// and the sign-up button.
				if (id==R.id.button1) {
					confirmText.setVisibility(View.GONE);
					confirmEdit.setVisibility(View.GONE);
					signin.setVisibility(View.VISIBLE);
					signup.setVisibility(View.GONE);
				}
				else {
					confirmText.setVisibility(View.VISIBLE);
					confirmEdit.setVisibility(View.VISIBLE);
					signup.setVisibility(View.VISIBLE);
					signin.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by their label text.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Login.this, Connect.class);
			// matches() requires the whole password to fit, and + needs at least one character, so
			// an empty password fails and "ab-1_" passes while "a b" fails.
			Pattern pattern = Pattern.compile("[-\\p{Alnum}_]+", Pattern.CASE_INSENSITIVE); // allowing alphanumeric characters, underscores, and dashes
			Matcher matcher = pattern.matcher(pass.getText());
			if (!matcher.matches()) openDialog("Password may only contain alphanumeric characters, underscores, and/or dashes.");
			else {
				// Any button whose label is not exactly "Sign in" takes the sign-up path.
				if (((Button) v).getText().toString().equals("Sign in")) {
					intent.putExtra("task", "signin");
				}
				else {
					// A mismatched confirmation returns before Connect is started.
					if (!pass.getText().toString().equals(confirmEdit.getText().toString())) {
						openDialog("Password fields do not match");
						return;
					}
					intent.putExtra("task", "signup");
				}
				username = user.getText().toString();
				password = pass.getText().toString();
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				// Request code 0 is not checked in onActivityResult, which handles every result
				// the same way.
				startActivityForResult(intent, 0);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==12345) {
			openDialog("You are not connected to the internet. You need a working internet connection to use InstantPhotocopy.");
		}
		else if (resultCode ==54321) {
			openDialog("The beta version has expired. Please download the release version of Instant Photocopy from the Play Store");
		}
		else if (data != null) {	
			// Leaving the connection screen with back returns no data, which leaves the form open.
			// "success" returns the credentials and "duplicate" means the username is taken. Any
			// other value is treated as bad credentials.
			String result = data.getExtras().getString("result");
			// The raw result string is shown as a toast before it is handled.
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			if (result.equals("success")){
				// The credentials go back on this activity's launching intent so the caller can
				// read them from the result.
				Intent intent = getIntent();
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (result.equals("duplicate")){
				openDialog("This username already exists. Please choose another and retry.");
			}
			else {
				openDialog("Username / password combination incorrect.");
			}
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
	
}
