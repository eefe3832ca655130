/*
 * Edits a title filter and a description filter and returns both as the "filter" and "filterdesc"
 * extras. The "Mode" extra selects the use. Filter mode (0) saves the text to Settings and returns
 * 12, or 11 on cancel. Point search (1) and data search (2) hide the cancel button and return 13,
 * or 14 on cancel. The OK button and the keyboard Done action both end in SaveAndClose.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

public class PointFilterActivity extends AppCompatActivity {

	private EditText TextFilter;
	private EditText DescFilter;
	/**
	 * Stays 0, the filter mode, when no extras are given or the "Mode" extra is missing.
	 */
	private int Mode = 0;

	private int MODE_SEARCH_FILTER = 0;
	private int MODE_SEARCH_POINT = 1;
	private int MODE_SEARCH_DATA = 2;


	/**
	 * Only filter mode writes the text to Settings. A Mode outside 0 to 2 finishes without setting
	 * a result.
	 */
	private void SaveAndClose() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("filter", TextFilter.getText().toString());
		returnIntent.putExtra("filterdesc", DescFilter.getText().toString());
		if (Mode == MODE_SEARCH_FILTER) {
			Settings.FilterTitle = TextFilter.getText().toString();
			Settings.FilterDescription = DescFilter.getText().toString();
			setResult(12, returnIntent);
		}
		if ((Mode == MODE_SEARCH_POINT) || (Mode == MODE_SEARCH_DATA))
			setResult(13, returnIntent);
		finish();
	}


	public void onClick(final View view) {
		Intent returnIntent;
		switch (view.getId()) {
			case R.id.button_pointfilter_ok:
				SaveAndClose();
				break;
			case R.id.button_pointfilter_cancel:
				// Cancel returns empty strings and leaves the saved Settings filter untouched.
				returnIntent = new Intent();
				returnIntent.putExtra("filter", "");
				returnIntent.putExtra("filterdesc", "");
				if (Mode == MODE_SEARCH_FILTER)
					setResult(11, returnIntent);
				else
					setResult(14, returnIntent);
				finish();
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_filter);
		setTitle(getString(R.string.main_menu_filter));
		TextFilter = (EditText)findViewById(R.id.editText_pointfilter);
		DescFilter = (EditText)findViewById(R.id.editText_descriptionfilter);
		TextFilter.setTextSize(Settings.TextSize);
		DescFilter.setTextSize(Settings.TextSize);
		Button btnOk = findViewById(R.id.button_pointfilter_ok);
		btnOk.setTextSize(Settings.TextSize);
		Button btnCancel = findViewById(R.id.button_pointfilter_cancel);
		btnCancel.setTextSize(Settings.TextSize);
		TextView tvf = findViewById(R.id.viewFilterName);
		tvf.setTextSize(Settings.TextSize);
		TextView tvd = findViewById(R.id.viewFilterDesc);
		tvd.setTextSize(Settings.TextSize);


		// A missing extra makes param null and length() throw. The catch then skips the remaining
		// extras but keeps a Mode already read.
		try {
			// get params from calling form
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Mode = extras.getInt("Mode");
				String param = extras.getString("Title");
				if (param.length() > 0)
					TextFilter.setText(param);
				param = extras.getString("Desc");
				if (param.length() > 0)
					DescFilter.setText(param);
				param = extras.getString("Dialog");
				if (param.length() > 0)
					setTitle(param);
			}
		} catch (Exception ex) {
		}

		if (Mode == MODE_SEARCH_POINT) {
			TextFilter.setHint(getString(R.string.search_title));
			DescFilter.setHint(getString(R.string.search_desc));
			btnCancel.setVisibility(View.INVISIBLE);
		} else {
			if (Mode == MODE_SEARCH_DATA) {
				DescFilter.setVisibility(View.INVISIBLE);
				tvd.setVisibility(View.INVISIBLE);
				btnCancel.setVisibility(View.INVISIBLE);
				TextFilter.setHint("");
				// With the description hidden, the OK button is moved directly below the title
				// field; the margins are in pixels.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, TextFilter.getId());
				lp.setMargins(30, 10, 30, 10);
				btnOk.setLayoutParams(lp);
				TextFilter.requestFocus();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			} else {
				if (Mode == MODE_SEARCH_FILTER) {
					// In filter mode non-empty saved values override text passed in the intent.
					if (Settings.FilterTitle.length() > 0)
						TextFilter.setText(Settings.FilterTitle);
					if (Settings.FilterDescription.length() > 0)
						DescFilter.setText(Settings.FilterDescription);
				}
			}

		}

		TextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masks off option flags so only the action id is compared. Returning true for
				// every action consumes all editor actions.
				actionId = actionId & EditorInfo.IME_MASK_ACTION;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					SaveAndClose();
					return true;
				}
				return true;
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items 0 and 1 exist only in filter mode and are handled in onOptionsItemSelected.
		if (Mode == MODE_SEARCH_FILTER) {
			menu.add(0, 0, 0, getString(R.string.filter_apply_name));
			menu.add(0, 1, 0, getString(R.string.filter_apply_desc));
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// The index must lie within the loaded points; -1 means no current target, and
				// then the field is left unchanged.
				if ((XmlPullParsing.CurrentTargetIndex > -1) && (XmlPullParsing.CurrentTargetIndex < XmlPullParsing.GetSize()))
					TextFilter.setText(XmlPullParsing.Point_Titles.get(XmlPullParsing.CurrentTargetIndex));
				break;
			case 1:
				if ((XmlPullParsing.CurrentTargetIndex > -1) && (XmlPullParsing.CurrentTargetIndex < XmlPullParsing.GetSize()))
					DescFilter.setText(XmlPullParsing.Point_Desc.get(XmlPullParsing.CurrentTargetIndex));
				break;
		}
		// Returns false even after handling an item.
		return false;
	}
}
