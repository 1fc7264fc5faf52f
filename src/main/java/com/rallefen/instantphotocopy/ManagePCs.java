/*
 * Shows the user's computers from the shared name and password lists in Starter, and lets the user
 * refresh, add or remove them; in "select" mode a tap returns the chosen position to the caller.
 * Refresh and removal start Connect with a task extra, and adding starts AddMachine. Every child
 * reply comes back through onActivityResult, which rebuilds or edits the two parallel lists,
 * notifies the adapter and updates the empty-list label. A long press stores the position in
 * index, which the confirm dialog reads and the removal reply reads again.
 */
package com.rallefen.instantphotocopy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Pattern;

public class ManagePCs extends ActionBarActivity {

	private SwipeRefreshLayout swipeLayout;
	private ListView computerList;
	private ArrayAdapter<String> adapter;
	private String username, password;
	/**
	 * Position of the last long-pressed row; it must still point at the same entry when the
	 * removal reply arrives, because both lists are trimmed at it then.
	 */
	private int index;
	/**
	 * Request codes for startActivityForResult, told apart from Starter.getPCs in
	 * onActivityResult.
	 */
	private final int add = 2, remove = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_pcs);

		// Initialize username and password
		if (Starter.username != null) {
			username = Starter.username;
			password = Starter.password;
		} else {
			// Get saved username and password
			SharedPreferences sharedPref = getSharedPreferences(
					"instantphotocopyappprefs", Context.MODE_PRIVATE);
			// With nothing saved, the literal "empty" becomes the username or password sent to
			// Connect.
			username = sharedPref.getString("username", "empty");
			password = sharedPref.getString("password", "empty");
		}

		// The launching intent must carry a "mode" extra; only "select" adds tap-to-return, and
		// any other value leaves just the manage actions.
		String mode = getIntent().getExtras().getString("mode");

		TextView label = (TextView) findViewById(R.id.label);

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		swipeLayout.setRefreshing(false);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getComputers();
			}
		});

		String text = "Long press a computer to delete. \nSwipe down to refresh.";
		if (mode.equals("select")) {
			setTitle("Select Computer");
			text = "Tap a computer name to send. " + text;
		}
		label.setText(text);

		computerList = (ListView) findViewById(R.id.computers);

		// Fetches only when the shared list is empty, so reopening the screen reuses names already
		// loaded.
		if (Starter.computerNames.size() == 0) {
			getComputers();
		}

		// The adapter wraps Starter.computerNames itself, so clearing or adding to that list shows
		// on screen after notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, Starter.computerNames);

		computerList.setAdapter(adapter);

		if (mode.equals("select")) {
			computerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Reuses the launching intent as the result, so the caller gets its own extras
					// back plus index and done.
					Intent result = getIntent();

					result.putExtra("index", position);
					result.putExtra("done", true);
					setResult(RESULT_OK, result);
					finish();

				}
			});
		}

		computerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				index = position;

				new AlertDialog.Builder(ManagePCs.this)
						.setMessage("Remove this computer?")
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();

				return true;
			}
		});

		Button addPC = (Button) findViewById(R.id.addPC);

		addPC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagePCs.this, AddMachine.class);

				// On RESULT_OK the add reply only triggers notifyDataSetChanged; this activity
				// puts nothing into the lists itself.
				startActivityForResult(intent, add);

			}
		});

	}

	/**
	 * Asks Connect for the account's computer list; the reply is parsed under Starter.getPCs in
	 * onActivityResult, which also stops the swipe spinner.
	 */
	private void getComputers() {
		Intent intent = new Intent(this, Connect.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("task", "listPCs");
		startActivityForResult(intent, Starter.getPCs);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Either of these two result codes is passed unchanged to this activity's caller and the
		// activity finishes, though the rest of this method still runs.
		if (resultCode == 12345 | resultCode == 54321) {
			setResult(resultCode);
			finish();
		}

		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();

			if (requestCode == Starter.getPCs) {

				// Both lists are cleared together so that names and passwords stay aligned index
				// for index.
				Starter.computerNames.clear();
				Starter.computerPasswords.clear();

				String result = extras.getString("result");

				// Entries are split on "|" and each entry on ":"; for example "pc1:aa|pc2:bb"
				// yields names pc1 and pc2 with the decrypted forms of aa and bb.
				if (result.contains(":")) {
					String[] temp = result.split(Pattern.quote("|"));

					for (String s : temp) {
						Starter.computerNames.add(s.split(Pattern.quote(":"))[0]);
						
						MCrypt mcrypt = new MCrypt();
						String encrypted = s.split(Pattern.quote(":"))[1];
						String decrypted = "";
						try {
							// If decryption throws, an empty string is stored, so the password
							// list still matches the name list in length.
							decrypted = new String(mcrypt.decrypt(encrypted));
						} catch (Exception e) {
							e.printStackTrace();
						}

						Starter.computerPasswords.add(decrypted);
					}

					adapter.notifyDataSetChanged();
				}
			} else if (requestCode == add) {
				adapter.notifyDataSetChanged();
			} else if (requestCode == remove) {
				// The entry leaves both lists only after Connect reports RESULT_OK for the
				// removal.
				Starter.computerNames.remove(index);
				Starter.computerPasswords.remove(index);
				adapter.notifyDataSetChanged();
			}
		}

		// Runs for every reply, cancelled ones included, so the empty-list label always follows
		// the current list size.
		TextView noPCs = (TextView) findViewById(R.id.noPCs);
		
		if(Starter.computerNames.size() == 0) {
			noPCs.setVisibility(View.VISIBLE);
		} else {
			noPCs.setVisibility(View.GONE);
		}
		
		swipeLayout.setRefreshing(false);
	}

	/**
	 * Shows an error dialog whose single OK button only dismisses it.
	 */
	void openDialog(String error) {

		// prepare the alert box
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		// set the message to display
		alertbox.setTitle("Error");
		alertbox.setMessage(error);
		alertbox.setCancelable(true);

		alertbox.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// show it
		AlertDialog alert = alertbox.create();
		alert.show();
	}

	/**
	 * Yes sends the stored name and decrypted password at index, plus the username, to Connect as
	 * "removePC" under the remove request code; No does nothing.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				Intent intent = new Intent(ManagePCs.this, Connect.class);
				intent.putExtra("task", "removePC");

				String machine_name = Starter.computerNames.get(index);
				String password = Starter.computerPasswords.get(index);

				intent.putExtra("username", username);
				intent.putExtra("machine_name", machine_name);
				intent.putExtra("password", password);
				
				startActivityForResult(intent, remove);

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// No button clicked
				break;
			}
		}
	};
}
