package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shows the tip in the "text" extra. When the user chooses not to see it again, the boolean preference
 * named by the "identifier" extra is set true, which the callers check before showing the tip.
 */
public class dialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		final String identifier = getIntent().getStringExtra("identifier");
		((TextView) findViewById(R.id.tipText)).setText(getIntent().getStringExtra("text"));
		final CheckBox dontShow = (CheckBox) findViewById(R.id.dontShow);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dontShow.isChecked()) {
					getSharedPreferences("instantphotocopyappprefs", MODE_PRIVATE).edit()
							.putBoolean(identifier, true).commit();
				}
				finish();
			}
		});
	}
}
