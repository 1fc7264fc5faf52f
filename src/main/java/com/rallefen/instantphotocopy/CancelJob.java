/*
 * Asks the user to confirm cancelling a print job or, when the "retry" extra is true, retrying it.
 * Yes cancels by broadcasting the job id under action "cancelPrintJob", or retries by starting
 * PhotoUploadService with all the incoming extras. No simply closes the screen.
 */
package com.rallefen.instantphotocopy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CancelJob extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_job);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras; the retry flag is false when the key is missing.
		final boolean retry = extras.getBoolean("retry");
		final int job_id;
		
		TextView label = (TextView) findViewById(R.id.textView1);
		if(retry){
			label.setText("Do you want to retry this job?");
			setTitle("Retry job?");
		}
		
		Button yesButton = (Button) findViewById(R.id.yesButton);
		Button noButton = (Button) findViewById(R.id.noButton);
		
		// A missing job_id becomes 0.
		job_id = getIntent().getIntExtra("job_id", 0);
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(!retry){
        			Intent intent = new Intent();
        			intent.setAction("cancelPrintJob");
        			intent.putExtra("job_id", job_id);
        			sendBroadcast(intent);
        			finish();
                }else{
                	Intent intent = new Intent(CancelJob.this, PhotoUploadService.class);
        			// Passes every received extra on unchanged, so the service gets the same job
        			// data that opened this screen.
        			intent.putExtras(extras);
        			startService(intent);
        			finish();
                }
			}
		});
		
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
