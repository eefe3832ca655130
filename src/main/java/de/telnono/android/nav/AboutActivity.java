/*
 * Shows a block of text passed in the launching Intent as one TextView per line, and offers call
 * and web buttons when that text holds a phone number or a link. onCreate hides both buttons and
 * reads the "Title" and "Content" extras into fields. It then builds one view per line and only
 * afterwards runs ExploreLinks, which needs those fields already set. The click handlers read
 * thisPhoneNumber and thisWebPAgeAddress when pressed, so they use whatever the scan stored last.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

public class AboutActivity extends AppCompatActivity {

	/**
	 * Starts empty, so with no extras the split yields one empty line and the scan finds nothing.
	 */
	private String Content = "";
	private String thisTitle = "";
	private String thisPhoneNumber = "";
	private String thisWebPAgeAddress = "";
	
	private ImageButton btPhoneCall;
	private ImageButton btOpenWebPage;

	// shows the call / web buttons when the Foursquare text contains a phone number or a link
	private void ExploreLinks(){
		if (thisTitle.equals("Foursquare")) {
			String[] lines = Content.split("\n");
			for (String line : lines) {
				// Lines of nine characters or fewer are skipped entirely; a short "+1234" is never
				// taken as a number.
				if (line.length()>9){
					// Only a line beginning with '+' counts, and a later match overwrites an
					// earlier one, so the last number wins.
					if (line.contains("+") && line.charAt(0)=='+'){
						btPhoneCall.setVisibility(View.VISIBLE);
						thisPhoneNumber = line;
					}
					// "http" may appear anywhere in the line; the whole line is stored and only
					// trimmed when opened.
					if (line.contains("http")){
						Log.e("DW","web link "+line);
						btOpenWebPage.setVisibility(View.VISIBLE);
						thisWebPAgeAddress = line;
					}
				}
			}
		}
	}
	
	private void MakeCall(String number){
		String phone = "tel:"+number.trim();
		 // ACTION_CALL places the call directly rather than showing the dialer, which on Android
		 // needs the CALL_PHONE permission.
		 Intent callIntent = new Intent(Intent.ACTION_CALL);
		 callIntent.setData(Uri.parse(phone));
		 startActivity(callIntent);
	}
	
	private void OpenWebPage(String address){
		try {
			String sURL = address.trim();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sURL));
			startActivity(intent);
		} catch(Exception e){
			Common.toastMessage(e.getMessage());
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(getString(R.string.textinfo_title));

		btPhoneCall=(ImageButton)findViewById(R.id.imagebutton_call);
		btPhoneCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MakeCall(thisPhoneNumber);
				}
		});
		// INVISIBLE keeps the button's layout space, so revealing it later does not shift the
		// other views.
		btPhoneCall.setVisibility(View.INVISIBLE);

		btOpenWebPage=(ImageButton)findViewById(R.id.imagebutton_web);
		btOpenWebPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenWebPage(thisWebPAgeAddress);
			}
		});
		btOpenWebPage.setVisibility(View.INVISIBLE);
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			thisTitle=extras.getString("Title");
			setTitle(thisTitle);
			Content=extras.getString("Content");
		  }

		LinearLayout ll = (LinearLayout) findViewById(R.id.info);
		ll.setBackgroundColor(getResources().getColor(R.color.TextBackground));
		int i=0;
		String[] lines = Content.split("\n");
		for (String line : lines) {
			TextView tw = new TextView(this);
			tw.setTextColor(getResources().getColor(R.color.TextForeground));
			i++;
			// Ids count up from 1 in line order.
			tw.setId(i);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
					   ViewGroup.LayoutParams.FILL_PARENT,
					   ViewGroup.LayoutParams.FILL_PARENT);
			lp.setMargins(0,5,0,0); //Left, Top, Right, Bottom
			tw.setLayoutParams(lp);
			// Every line uses the shared Settings.TextSize.
			tw.setTextSize(Settings.TextSize);
			// drop one leading space
			if (line.length()>0)
				if (line.charAt(0)==' ')
					line=line.substring(1);
			tw.setText(line);
			ll.addView(tw);
		}
		
		// last of all 
		ExploreLinks();
	}
}
