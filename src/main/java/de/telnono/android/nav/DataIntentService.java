/*
 * Runs XmlPullParsing.ReadData_Async on the IntentService worker thread and broadcasts "load" with
 * the returned code. A code of 2 also triggers System.gc before the broadcast.
 */
package de.telnono.android.nav;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class DataIntentService extends IntentService {

	public static final String NOTIFICATION = "de.telnono.android.nav.receiver";
	public static final String RESULT = "result";


	 public static final String RESULT_MESSAGE ="message";
	private int responseCode;

	public DataIntentService() {

		// Used to name the worker thread, important only for debugging.
		  super("de.telnono.android.nav.DataIntentService");
		}

	private void publishResults(String message, int result) {
		Intent intent = new Intent(NOTIFICATION);
	    intent.putExtra(RESULT_MESSAGE, message);
	    intent.putExtra(RESULT, result);
	    // Limits delivery to receivers inside this app's package.
	    intent.setPackage(Common.AppContext.getPackageName());
	    sendBroadcast(intent);
	}

	  @Override
	public void onCreate() {

		super.onCreate();
	}

	 @Override
	    public void onDestroy() {
		 super.onDestroy();
	 }

	 @Override
	protected void onHandleIntent(Intent intent) {

			Log.e("DIS","onHandleIntent");

		 responseCode = XmlPullParsing.ReadData_Async();
		 if (responseCode == 2) System.gc();

		 publishResults("load",responseCode);
  }


}
