/*
 * Shows a two-level web help: on start it fetches the contents page and lists its links, and a tap
 * fetches the linked page and opens AboutActivity with its title and text. Both requests go
 * through MapService and come back to the one onResponseListener. RequestLevel must therefore be
 * set before each request, so onSuccess knows whether to parse a contents page or a topic page.
 * The tapped title waits in SelTitle until its topic arrives.
 */
package de.telnono.android.nav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebHelpActivity extends AppCompatActivity  {
	private ListView SelectListView;
	
	private ArrayList<String> DataList = new ArrayList<String>();
	private ArrayList<Integer> WebListIndex = new ArrayList<Integer>();
	/**
	 * ItemTitle and ItemHref are parallel lists filled from the same links, so index i in both,
	 * and row i of the list view, is one link.
	 */
	private ArrayList<String> ItemTitle = new ArrayList<String>();
	private ArrayList<String> ItemHref = new ArrayList<String>();
	private String SelTitle = "";
	
	private int RequestLevel = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_help);
		setTitle(getString(R.string.main_menu_help));
		
		SelectListView = findViewById(R.id.WebOptListView);
		
		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    
			    // Set before the request so the shared response handler parses the reply as a
			    // topic page.
			    RequestLevel = 2;
			    SelTitle = ItemTitle.get(position).toString();
			    
			    GetWebHelpItem(ItemHref.get(position).toString());
			}
		});
		
		RequestLevel = 1;
		GetWebHelpItem("contens.html");

	}
	
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
  	@Override
      public void onFailure(String errormessage) {
  		// A failure reported by MapService is shown in a dialog whose OK button only dismisses it;
  		// the activity stays open.
  		AlertDialog.Builder builder = new AlertDialog.Builder(WebHelpActivity.this);
          builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
          });
  		builder.setMessage("Failure. Message: " + errormessage);
          builder.show();
      }

      @Override
      public void onSuccess(String html) {
      	// Strip the "WebHelpText_OK" marker and parse the rest
		if (html.contains("WebHelpText_OK")) {
			// Without the marker the reply counts as unavailable. The first 14 characters, the
			// length of the marker, are dropped before parsing, so the marker is expected at the
			// very start.
			if (RequestLevel == 1) ReadHelpContens(html.substring(14));
			if (RequestLevel == 2) ReadHelpText(html.substring(14));
		} else {
			ConnFailed();
		}
      }
	};
	
	private void ConnFailed(){
		Toast.makeText(this, getString(R.string.unavailable), Toast.LENGTH_LONG).show();
		// Closing the activity here means a failed contents or topic reply ends the whole help
		// screen.
		finish();
	}

	private void GetWebHelpItem(String HelpItem){
		Log.e("DW", "HELP item: " + HelpItem);
		MapService mapservice = new MapService(this, "WebHelpText", onResponseListener);
        // The URL is Settings.ShareURL, then the app_lang string, then "/help/" and the item name,
        // so the start request ends in "/help/contens.html".
        mapservice.execute(Settings.ShareURL + "/" + getString(R.string.app_lang) + "/help/" + HelpItem, "200");
	}
	
	
  private void ReadHelpContens (String HTML_Data) {
      Document document = Jsoup.parse(HTML_Data);
      // Every link inside a div with id "contens" becomes one row; the lists are cleared first so
      // a repeated load does not append duplicates.
      Elements Contens = document.select("div#contens");
      
      ItemTitle.clear();
      ItemHref.clear();
      
      for (Element contens : Contens) {
        Elements items = contens.select("a[href]");
        for (Element item : items) {
        	ItemTitle.add(item.text());
        	ItemHref.add(item.attr("href").toString());
	        }
      }
      ListArrayAdapter adapter = new ListArrayAdapter(this, ItemTitle);
      SelectListView.setAdapter(adapter);
      
  }
  
  private void ReadHelpText (String HTML_Data) {
	  String Description = "";
	  Document document = Jsoup.parse(HTML_Data);
      Elements Contens = document.select("div#helptext");
      Elements ps = Contens.select("p");
      // With two or more paragraphs, each paragraph's text is joined with a newline, so "A" and
      // "B" give "A\nB\n"; with one or none, the whole div's text is used as is.
      if (ps.size() > 1){
          for (Element contens : ps) {
        	  Description += contens.text() + "\n";
          }
      }else{
          Description = Contens.text();
      }
      Intent infoIntent = new Intent(this, AboutActivity.class);
	  infoIntent.putExtra("Title", SelTitle);
	  infoIntent.putExtra("Content", Description);
	  this.startActivity(infoIntent);
  }
	
}
