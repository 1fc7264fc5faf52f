package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how a computer is linked: the name and password entered in AddMachine are the computer's own.
 */
public class Link extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link);
	}
}
