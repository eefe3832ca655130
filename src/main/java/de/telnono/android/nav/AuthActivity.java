/*
 * Asks the user for a line of authorization text while showing the "IMEI" extra for reference, and
 * returns the answer to the caller. button1 returns the typed text under "AuthRet". button2
 * returns an empty string under the same key. Both use result code 99, so the caller tells a
 * cancel apart only by the empty value.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

public class AuthActivity extends Activity {

	private TextView imei;
	private EditText authline;

	public void onClick(View v) {
		Intent intent;
	    // Views with any other id fall through, and the activity stays open.
	    switch(v.getId())
	    {
	        case R.id.button1:
	        	intent = new Intent();
	        	intent.putExtra("AuthRet",authline.getText().toString());
	        	setResult(99, intent);
	        	finish();
	            break;
	        case R.id.button2:
	        	intent = new Intent();
	        	// An empty string, not a missing extra, marks a cancel, so the caller can read the
	        	// extra on both paths.
	        	intent.putExtra("AuthRet","");
	        	setResult(99, intent);
	        	finish();
	            break;
	     }
	    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		setTitle(getString(R.string.auth_title));

		// views
		authline = (EditText) findViewById(R.id.editTextAuth);
		imei = (TextView)findViewById(R.id.textViewIMEI);
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imei.setText(extras.getString("IMEI"));
		  }

	}
}
