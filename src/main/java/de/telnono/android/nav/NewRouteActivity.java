/*
 * Shows one small form built in code at runtime, picked by the integer "Mode" extra of the
 * starting intent, and hands what the user typed back to the caller through setResult and finish.
 * onCreate reads the mode and other extras, then calls the Add* helpers in a fixed order, because
 * each helper anchors its view below a view that an earlier helper stored in a field. onClick
 * reacts to view ids 20 (OK) and 21 (address lookup), and on OK the current Mode picks the result
 * code and extra keys. The address lookup starts a second activity, and onActivityResult turns its
 * answer into this activity's result.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

public class NewRouteActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * The Add* helpers create these views and keep them in fields, so later helpers can anchor
	 * below them by id and onClick can read their text. Any view not built for the current Mode
	 * stays null.
	 */
	private EditText Edit1;
	private EditText Edit2;
	private EditText Edit3;
	private TextView Label1;
	private TextView Label2;
	private TextView Label3;
	private ImageView Sep1;
	private ImageView Sep2;
	private Button ButtonOK;
	private Button ButtonAddress;
	/**
	 * Current form type. It stays MODE_NEWROUTE (0) when the intent has no extras, and onCreate
	 * rewrites MODE_MESSAGE to MODE_MESSAGE_REPLY.
	 */
	private int Mode = 0;
	/**
	 * These mode values are compared with the "Mode" extra and choose both the layout in onCreate
	 * and the result in onClick.
	 */
	private static final int MODE_VOICE_COMMAND = 131;
	private final int MODE_NEWDATABASE = 1;
	private final int MODE_NEWROUTE = 0;
	private final int MODE_RENAMEROUTE = 2;
	private final int MODE_FILE = 3;
	private final int MODE_SENDSMS = 4;
	private final int MODE_ADDRESS = 5;
	private final int MODE_LOGIN = 6;
	private final int MODE_REGISTRATION = 7;
	private final int MODE_TRACKINGREQUEST = 8;
	private final int MODE_MESSAGE = 9;
	private final int MODE_MESSAGE_REPLY = 10;
	private final int MODE_KEYWORD = 11;
	private final int MODE_RENAMEDATABASE = 12;
	private final int MODE_POINTTITLE = 13;
	/**
	 * Text prefilled into the first field in new route, new database and point title modes. It
	 * stays empty unless the "name" extra is present.
	 */
	private String name_suggest = "";
	/**
	 * Comes from the "ResCode" extra. When it is above zero it replaces code 8 for rename results
	 * and for the back-key result of the name modes.
	 */
	private int CustomResCode = 0;
	/**
	 * Recipient address and display name for a reply, read from the "to" and "name" extras when
	 * the mode is rewritten to MODE_MESSAGE_REPLY.
	 */
	private String email, name;

	/**
	 * Adds the OK button. onCreate always passes id 20, which onClick matches. A RelID of zero or
	 * less adds no BELOW rule, so the button sits at the top of the layout.
	 */
	private void AddButtonOK(RelativeLayout layout, int NewID, int RelID) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (RelID > 0) llp.addRule(RelativeLayout.BELOW,RelID);
		llp.setMargins(30,10,30,10); 
        ButtonOK = new Button(this);
        ButtonOK.setLayoutParams(llp);
        ButtonOK.setTextColor(getResources().getColor(R.color.TextForeground));
        ButtonOK.setText(getString(R.string.app_ok));
        ButtonOK.setOnClickListener(this);
        ButtonOK.setId(NewID);
        ButtonOK.setTextSize(Settings.TextSize);
        layout.addView(ButtonOK);
	}

	/**
	 * Adds the first single-line field. With BelowLabel1 true, Label1 must already exist, or getId
	 * is called on a null field. Address and tracking-request modes pass false and have no label
	 * above the field.
	 */
	private void AddEdit1(RelativeLayout layout, int NewID, String Hint, String NewValue, boolean BelowLabel1) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(30,0,30,0);
		if (BelowLabel1) llp.addRule(RelativeLayout.BELOW,Label1.getId());
        Edit1 = new EditText(this);
        Edit1.setLayoutParams(llp);
        Edit1.setTextColor(getResources().getColor(R.color.TextForeground));
        Edit1.setHint(Hint);
        Edit1.setText(NewValue);
        Edit1.setTextSize(Settings.TextSize);
        Edit1.setSingleLine(true);
        Edit1.setId(NewID);
        layout.addView(Edit1);
	}

	/**
	 * Adds the second field, always below Label2 whatever the flag says, so AddLabel2 must run
	 * first.
	 */
	private void AddEdit2(RelativeLayout layout, int NewID, String Hint, String NewValue, boolean BelowLabel2) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(30,0,30,0);
		llp.addRule(RelativeLayout.BELOW,Label2.getId());
        Edit2 = new EditText(this);
        Edit2.setLayoutParams(llp);
        Edit2.setTextColor(getResources().getColor(R.color.TextForeground));
        Edit2.setHint(Hint);
        Edit2.setText(NewValue);
        Edit2.setTextSize(Settings.TextSize);
        Edit2.setSingleLine(true);
        Edit2.setId(NewID);
        layout.addView(Edit2);
	}

	/**
	 * Adds the caption for the first field. It has no BELOW rule, so it sits at the top of the
	 * layout.
	 */
	private void AddLabel1(RelativeLayout layout, int NewID, String Text) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(30,0,30,0); 
        Label1 = new TextView(this);
        Label1.setLayoutParams(llp);
        Label1.setTextColor(getResources().getColor(R.color.TextForeground));
        Label1.setTextSize(Settings.TextSize);
        Label1.setText(Text);
        Label1.setId(NewID);
        layout.addView(Label1);
	}

	/**
	 * Adds the caption for the second field below Sep1, so AddSeparator must already have run.
	 */
	private void AddLabel2(RelativeLayout layout, int NewID, String Text) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(30,0,30,0); 
		llp.addRule(RelativeLayout.BELOW,Sep1.getId());
        Label2 = new TextView(this);
        Label2.setLayoutParams(llp);
        Label2.setTextColor(getResources().getColor(R.color.TextForeground));
        Label2.setTextSize(Settings.TextSize);
        Label2.setText(Text);	
        Label2.setId(NewID);
        layout.addView(Label2);
	}

	private void AddSeparator(RelativeLayout layout, int NewID) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,3);
		llp.addRule(RelativeLayout.BELOW,Edit1.getId());
        Sep1 = new ImageView(this);
        Sep1.setLayoutParams(llp);
        Sep1.setBackgroundColor(getResources().getColor(R.color.divColor));
        Sep1.setId(NewID);
        layout.addView(Sep1);		
	}

	/**
	 * Adds the same 3-pixel line under Edit2 and stores it in Sep2, which anchors the OK button in
	 * two-field forms.
	 */
	private void AddSeparator2(RelativeLayout layout, int NewID) {
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,3);
		llp.addRule(RelativeLayout.BELOW,Edit2.getId());
        Sep2 = new ImageView(this);
        Sep2.setLayoutParams(llp);
        Sep2.setBackgroundColor(getResources().getColor(R.color.divColor));
        Sep2.setId(NewID);
        layout.addView(Sep2);		
	}
	
	/**
	 * Starts OptionsListActivity with mode 23, the typed text as "Address" and request code 0. The
	 * chosen address comes back through onActivityResult. Without a network, or with empty text,
	 * it only shows a toast.
	 */
	private void GetAddresses(String Name) {
		if (Common.isNetworkAvailable()) {
			if (Name.length() > 0) {
				Intent address_intent = new Intent(this, OptionsListActivity.class);
				address_intent.putExtra("Mode", 23);
				address_intent.putExtra("Address", Name);
				startActivityForResult(address_intent, 0);
			} else {
				Common.toastMessage(getString(R.string.main_addressunavailable));
			}
		} else {
			Common.toastMessage(getString(R.string.app_connectionerr));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		 // Handles only result code 1 carrying an "Address" extra. The address is put into Edit1
		 // and returned at once under "address" with code 8, just as OK does in address mode, so
		 // no further press of OK is needed.
		 super.onActivityResult(requestCode, resultCode, data);
		 if ((resultCode == 1) && (data.hasExtra("Address")==true)) {
			 Edit1.setText(data.getExtras().getString("Address"));
			 Intent intent = new Intent();
			 intent.putExtra("address",Edit1.getText().toString());
			 setResult(8, intent);
			 finish();
		 }
    }
	
	@Override
	public void onClick(View view) {
		// The ids are assigned in onCreate: 20 is the OK button and 21 the address lookup button.
		switch (view.getId()) {
		case 20: // OK
			switch (Mode) {
			// An empty name shows a toast and keeps the form open. Otherwise "DB" is 1 for a new
			// database and 0 for a new route. For example, typing Trip in database mode returns
			// Name=Trip and DB=1 with code 8.
			case MODE_NEWROUTE:
			case MODE_NEWDATABASE:
				if (Edit1.getText().length() > 0) {
					boolean is_db = Mode == MODE_NEWDATABASE;
					Intent intent = new Intent();
					intent.putExtra("Name", Edit1.getText().toString());
					intent.putExtra("DB", is_db ? 1 : 0);
					setResult(8, intent);
					finish();
				} else {
					Common.toastMessage(getString(R.string.newroute_routenamemissing));
				}
				break;
			
			case MODE_KEYWORD:
				// Declared here and reused by the later cases, since all cases share one switch
				// scope. The keyword is returned with code 2 even when it is empty.
				Intent intent = new Intent();
				intent.putExtra("key",Edit1.getText().toString());
				setResult(2, intent);
				finish();
				break;

			case MODE_ADDRESS:
				intent = new Intent();
				intent.putExtra("address",Edit1.getText().toString());
				setResult(8, intent);
				finish();
				break;
				
			// Login returns both fields with code 7 and does not check for empty values.
			case MODE_LOGIN:
				intent = new Intent();
				intent.putExtra("LoginName",Edit1.getText().toString());
				intent.putExtra("LoginPassword",Edit2.getText().toString());
				setResult(7, intent);
				finish();
				break;
				
			case MODE_REGISTRATION:
				// All three fields must be non-empty. If any is empty, a toast is shown and the
				// form stays open.
				if ((Edit1.getText().length() > 0) && (Edit2.getText().length() > 0) && (Edit3.getText().length() > 0)) {
					intent = new Intent();
					intent.putExtra("mail",Edit1.getText().toString());
					intent.putExtra("name",Edit2.getText().toString());
					intent.putExtra("password",Edit3.getText().toString());
					setResult(14, intent);
					finish();
				} else {
					Common.toastMessage(getString(R.string.login_empty));
				}
				break;
				
			case MODE_RENAMEROUTE:
			case MODE_RENAMEDATABASE:
				intent = new Intent();
				intent.putExtra("Name",Edit1.getText().toString());
				// A CustomResCode above zero replaces the default 8. For example, ResCode 5
				// returns the new name with code 5.
				setResult(CustomResCode > 0 ? CustomResCode : 8, intent);
				finish();
				break;
				
			case MODE_TRACKINGREQUEST:
				intent = new Intent();
				intent.putExtra("WatchName",Edit1.getText().toString());
				// A tracking request returns the typed address under "WatchName" with code 10,
				// even when empty.
				setResult(10, intent);
				finish();
				break;
				
			case 	MODE_MESSAGE:
				if ((Edit1.getText().toString().length()==0) || (Edit2.getText().toString().length()==0)) {
					Common.toastMessage("empty value");
					return;
				}
				intent = new Intent();
				intent.putExtra("to",Edit1.getText().toString());
				intent.putExtra("mess",Edit2.getText().toString());
				setResult(15, intent);
				finish();
				break;
			// A reply sends Edit1 as the message to the address kept from the "to" extra, with
			// code 15 like a new message. Empty text is refused.
			case 	MODE_MESSAGE_REPLY:
				if ((Edit1.getText().toString().length()==0)) {
					Common.toastMessage("empty value");
					return;
				}
				intent = new Intent();
				intent.putExtra("to",email);
				intent.putExtra("mess",Edit1.getText().toString());
				setResult(15, intent);
				finish();
				break;
				
			case 		MODE_POINTTITLE:
				intent = new Intent();
				intent.putExtra("title",Edit1.getText().toString());
				setResult(151, intent);
				// Hides the soft keyboard through the clicked button's window token before
				// finishing.
				if (view != null) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(view.getWindowToken(),0);
				} 
				finish();
				break;

			// File name and SMS text are both returned under the "File" key with code 8.
			case MODE_FILE:		
			case MODE_SENDSMS:		
				intent = new Intent();
				intent.putExtra("File",Edit1.getText().toString());
				setResult(8, intent);
				finish();
				break;
				
			// A voice command also comes back under "File" with code 8.
			case MODE_VOICE_COMMAND:
				intent = new Intent();
				intent.putExtra("File",Edit1.getText().toString());
				setResult(8, intent);
				finish();
				break;
					
			}
			break;
			
			
		case 21:
			// Looks up addresses for the text typed so far. The result arrives later in
			// onActivityResult.
			GetAddresses(Edit1.getText().toString());
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("DW","NewRoute.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_route);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 for a missing "Mode", which means MODE_NEWROUTE.
			Mode = extras.getInt("Mode");
			if (extras.containsKey("ResCode")) CustomResCode = extras.getInt("ResCode");
			// MODE_MESSAGE from the caller is rewritten to MODE_MESSAGE_REPLY, keeping the
			// recipient address and name for the title and for onClick.
			if (Mode == MODE_MESSAGE) {
				Mode = MODE_MESSAGE_REPLY;
				email = extras.getString("to");
				name = extras.getString("name");
			}
			// Titulek ve spodní liště
			if (Mode == MODE_NEWROUTE) {
				setTitle(getString(R.string.newroute_newroute));
				if (extras.containsKey("name")) name_suggest = extras.getString("name"); 
				// A "title" extra overrides the default title set just above.
				if (extras.containsKey("title")) setTitle(extras.getString("title")); 
			}
			if (Mode == MODE_POINTTITLE) {
				setTitle(getString(R.string.editpoint_newpoint));
				// Point title mode takes the same "name" suggestion and "title" override as a new
				// route.
				if (extras.containsKey("name")) name_suggest = extras.getString("name"); 
				if (extras.containsKey("title")) setTitle(extras.getString("title")); 
			}
		}
		
		// Základní konteiner
		RelativeLayout dialogShell = (RelativeLayout) findViewById(R.id.dialogRoute);
		
		// These four modes share the first-field layout, and login adds a password field below it.
		// The local name here hides the field of the same name only inside this block.
		if ((Mode == MODE_NEWROUTE) || (Mode == MODE_NEWDATABASE) || (Mode == MODE_LOGIN) || (Mode == MODE_POINTTITLE)) {
			// Kontrolka pro název záznamu
			String name = "", name_prompt = "", passw = "", passw_prompt = "";
			if ((Mode == MODE_NEWROUTE) || (Mode == MODE_POINTTITLE)) {
				name_prompt = getString(R.string.newroute_hintname);
				if (name_suggest.length() > 0) name = name_suggest;
			}
			if (Mode == MODE_NEWDATABASE) {
				setTitle(getString(R.string.db_menu_new));
				name_prompt = getString(R.string.newroute_hintname);
				// A new database gets its own title but the same hint and suggestion handling as a
				// new route.
				if (name_suggest.length() > 0) name = name_suggest;
			}
			if (Mode == MODE_LOGIN) {
				setTitle(getString(R.string.track_account));
				// Login prefills both fields from the "LoginName" and "LoginPassword" extras.
				name = extras.getString("LoginName");
				name_prompt = getString(R.string.login_email);
				passw = extras.getString("LoginPassword");
				passw_prompt = getString(R.string.login_password);
			}
			// The order matters: label, field, then separator, each placed below the one before by
			// id.
			AddLabel1(dialogShell, 10, name_prompt);
			AddEdit1(dialogShell, 11, name_prompt, name, true);
			AddSeparator(dialogShell, 12);
			if (Mode == MODE_LOGIN) {
				AddLabel2(dialogShell, 13, passw_prompt);
				AddEdit2(dialogShell, 14, passw_prompt, passw, true);
				// Masks the typed password characters.
				Edit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AddSeparator2(dialogShell, 15);
				// In login mode the OK button goes below the second separator, so it is added here
				// rather than in the block below.
				AddButtonOK(dialogShell, 20, Sep2.getId());
			}
			if ((Mode == MODE_NEWROUTE) || (Mode == MODE_NEWDATABASE) || (Mode == MODE_POINTTITLE)) {
				AddButtonOK(dialogShell, 20, Sep1.getId());
				// With a suggested name, focusing the field selects all of its text so typing
				// replaces it, and the soft keyboard is forced open.
				if (name_suggest.length() > 0) {
					Edit1.setSelectAllOnFocus(true);
				    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
			
		} else
		if ((Mode == MODE_SENDSMS) || (Mode == MODE_FILE) ||  (Mode == MODE_VOICE_COMMAND) || (Mode == MODE_KEYWORD) || (Mode==MODE_RENAMEDATABASE) || (Mode ==MODE_RENAMEROUTE)) {
			// Single-field modes. Each sets its own title, hint and prefilled text, then the same
			// label, field, separator and OK sequence is built.
			String hint = "", text= ""  ;
			if (Mode == MODE_KEYWORD) {
				// Keyword mode uses a "title" extra when present, otherwise a default title.
				if (extras.containsKey("title"))
					setTitle(extras.getString("title"));
				else setTitle(getString(R.string.app_places));
				hint = getString(R.string.poi_keyword);
			}
			if (Mode == MODE_RENAMEROUTE) {
				if (extras.containsKey("title"))
					setTitle(extras.getString("title"));
				else
					setTitle(getString(R.string.newroute_rename));
				hint = getString(R.string.newroute_hintname);
				// Both rename modes prefill the field from the "RouteName" extra.
				text = extras.getString("RouteName");
			}
			if (Mode == MODE_RENAMEDATABASE) {
				setTitle(getString(R.string.db_menu_rename));
				hint = getString(R.string.newroute_hintname);
				text = extras.getString("RouteName");
			}
			if (Mode == MODE_FILE) {
				setTitle(getString(R.string.newroute_file));
				hint = getString(R.string.newroute_hintname);
				// File, SMS and voice command modes prefill the field from the "File" extra.
				text = extras.getString("File");
			}
			if (Mode == MODE_SENDSMS) {
				setTitle(getString(R.string.settings_layout_SMS));
				hint = getString(R.string.settings_smshint);
				text = extras.getString("File");
			}
			if (Mode==MODE_VOICE_COMMAND) {
				setTitle(getString(R.string.Command_INF_VOICE_COMMAND));
				hint = "";
				text = extras.getString("File");
			}

			AddLabel1(dialogShell, 10, hint);
			AddEdit1(dialogShell, 11, hint, text, true);
			AddSeparator(dialogShell, 12);
			AddButtonOK(dialogShell, 20, Sep1.getId());
		} else
		if (Mode == MODE_ADDRESS) {
			setTitle(getString(R.string.editpoint_menu_address));			
			// Address mode has no label. The field sits at the top, and the lookup button (id 21)
			// and OK button stack below the separator.
			AddEdit1(dialogShell, 11,getString(R.string.editpoint_menu_address),"", false);
			AddSeparator(dialogShell, 12);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW,Sep1.getId());
			lp.setMargins(30,10,30,10);
	        ButtonAddress = new Button(this);
	        ButtonAddress.setLayoutParams(lp);
	        ButtonAddress.setTextColor(getResources().getColor(R.color.TextForeground));
	        ButtonAddress.setText(getString(R.string.get_address));
	        ButtonAddress.setOnClickListener(this);
	        ButtonAddress.setTextSize(Settings.TextSize);
	        ButtonAddress.setId(21);
	        dialogShell.addView(ButtonAddress);
	        
			// OK is anchored below the lookup button, so it must be added after it.
			AddButtonOK(dialogShell, 20, ButtonAddress.getId());
		} else
		if (Mode == MODE_REGISTRATION) {
			// Registrace na serveru
			setTitle(getString(R.string.login_registration));
			// Registration builds three captioned fields. The third is built inline with ids 16,
			// 17 and 18, following the same label, field, separator pattern.
			String prompt1 = getString(R.string.login_email);
			String prompt2 = getString(R.string.login_name);
			String prompt3 = getString(R.string.login_password);
			AddLabel1(dialogShell, 10, prompt1);
			AddEdit1(dialogShell, 11, prompt1, "", true);
			AddSeparator(dialogShell, 12);

			AddLabel2(dialogShell, 13, prompt2);
			AddEdit2(dialogShell, 14, prompt2, "", true);
			AddSeparator2(dialogShell, 15);
			
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(30,0,30,0); 
			llp.addRule(RelativeLayout.BELOW,Sep2.getId());
	        Label3 = new TextView(this);
	        Label3.setLayoutParams(llp);
	        Label3.setTextColor(getResources().getColor(R.color.TextForeground));
	        Label3.setTextSize(Settings.TextSize);
	        Label3.setText(prompt3);
	        Label3.setId(16);
	        dialogShell.addView(Label3);

			llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(30,0,30,0);
			llp.addRule(RelativeLayout.BELOW,Label3.getId());
	        Edit3 = new EditText(this);
	        Edit3.setLayoutParams(llp);
	        Edit3.setTextColor(getResources().getColor(R.color.TextForeground));
	        Edit3.setHint(prompt3);
	        Edit3.setText("");
	        Edit3.setTextSize(Settings.TextSize);
	        Edit3.setSingleLine(true);
	        Edit3.setId(17);
	        // Masks the registration password.
	        Edit3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        dialogShell.addView(Edit3);

			llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,3);
			llp.addRule(RelativeLayout.BELOW,Edit3.getId());
	        ImageView sep3 = new ImageView(this);
	        sep3.setLayoutParams(llp);
	        sep3.setBackgroundColor(getResources().getColor(R.color.divColor));
	        sep3.setId(18);
	        dialogShell.addView(sep3);		

			AddButtonOK(dialogShell, 20, sep3.getId());
		} else
		if (Mode == MODE_TRACKINGREQUEST) {
			setTitle(getString(R.string.peers_add));
			String prompt1 = getString(R.string.login_email);
			// A tracking request shows only an address field with no caption above it.
			AddEdit1(dialogShell, 11, prompt1, "", false);
			AddSeparator(dialogShell, 12);
			AddButtonOK(dialogShell, 20, Sep1.getId());
		}
		else
		if (Mode==MODE_MESSAGE) {
			// Two-field message form: recipient prefilled from email, then the message text.
			setTitle(getString(R.string.track_message));
			String prompt1 = getString(R.string.login_email);
			AddLabel1(dialogShell, 10, prompt1);
			AddEdit1(dialogShell, 11, prompt1,email, true);
			AddSeparator(dialogShell, 12);
			AddLabel2(dialogShell, 13, getString(R.string.track_message));
			AddEdit2(dialogShell, 14, getString(R.string.track_message),"", true);
			AddSeparator2(dialogShell, 15);
			AddButtonOK(dialogShell, 20, Sep2.getId());
		}
		else
		if (Mode==MODE_MESSAGE_REPLY) {
			// The reply form shows the recipient's name in its title and uses a single empty field
			// for the message text.
			setTitle(getString(R.string.track_messagefor)+" "+name);
			AddLabel1(dialogShell, 10, "");
			AddEdit1(dialogShell, 11, "","", true);
			AddSeparator(dialogShell, 12);
			AddButtonOK(dialogShell, 20, Sep1.getId());
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back in the name modes returns an empty Name and Description, with "DB" set as for OK,
		// and code CustomResCode when it is above zero, otherwise 8.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Back without a name returns an empty one
			if ((Mode == MODE_NEWROUTE) || (Mode == MODE_RENAMEROUTE) || (Mode == MODE_RENAMEDATABASE) || (Mode == MODE_NEWDATABASE)) {
				Intent intent = new Intent();
				intent.putExtra("Name","");
				intent.putExtra("Description","");
				intent.putExtra("DB",Mode == MODE_NEWDATABASE ? 1 : 0);
				setResult(CustomResCode > 0 ? CustomResCode : 8, intent);
				finish();
			}
			// Login, registration and tracking request return RESULT_OK with an intent carrying no
			// extras.
			if ((Mode == MODE_LOGIN) || (Mode == MODE_REGISTRATION) || (Mode == MODE_TRACKINGREQUEST)) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		// The key is still passed to the superclass, including after finish was called above.
		return super.onKeyDown(keyCode, event);
	}

}
