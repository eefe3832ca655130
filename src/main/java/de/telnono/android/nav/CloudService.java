/*
 * Runs one HTTP GET on a background thread and passes the whole response body to a listener. The
 * constructor stores a task code and may show a cancelable progress dialog. execute must receive
 * the URL as its first parameter. doInBackground reads the body into RawResponse and sets
 * responseCode, then onPostExecute closes the dialog and calls onSuccess with the task code and
 * body, or onFailure. The task code lets one listener tell several requests apart.
 */
package de.telnono.android.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CloudService extends AsyncTask<String, Integer, Boolean> {

	public static final String TAG = "[MapService]";

	/**
	 * Lines are appended without separators, so line breaks in the response are lost.
	 */
	private String RawResponse = "";
	private String TaskCode = "";
	/**
	 * Ends as 200 after a complete read or as 400 after any exception; the server's own status is
	 * only logged.
	 */
	private int responseCode;
	/**
	 * onPostExecute calls it on both outcomes, so a non-null listener must be passed.
	 */
	private OnCloudResponseListener responder = null;
	ProgressDialog dialog;

	public interface OnCloudResponseListener {
		void onSuccess(String TaskCode, String response);

		void onFailure(String error);
	}

	// *******************************************************************************
	// constructor

	public CloudService(Context ctx, String TaskCode, String ProgressDialogText,
			OnCloudResponseListener listener) {
		this.TaskCode = TaskCode;
		// Empty text skips the dialog and leaves it null, which onPostExecute checks.
		if (ProgressDialogText.length() > 0) {
			dialog = new ProgressDialog(ctx);
			dialog.setMessage(ProgressDialogText);
			dialog.setCancelable(true);
			dialog.show();
		}
		responder = listener;
	}

	public String GetResponse() {
		return RawResponse;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean ret = false;

		responseCode = 0;
		try {
			// Only params[0] is read; any further parameters are ignored.
			URL url = new URL(params[0].toString());
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			// Requests whose URL contains "nominatim" get a User-Agent header. All others enable
			// input instead.
			if (params[0].toString().contains("nominatim"))
				connection.addRequestProperty("User-Agent", "DotWalker");
			else {
				connection.setDoInput(true);
			}
			// registration requests are sent without the JSON / app headers
			if (params[0].toString().contains("register.php")) {
				Log.e("DW", "CloudService - register - no headers");
			} else {
				connection.setRequestProperty("Content-Type",
						"application/json;charset=UTF-8");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("X-Android-Package",
						"com.llido.dwwebservice");
				connection
						.setRequestProperty("X-Android-Cert",
								"YOUR_CERT_SHA1");
			}
			connection.connect();
			responseCode = connection.getResponseCode();
			Log.e("DW", "Cloud.responseCode " + Integer.toString(responseCode));
			InputStreamReader isr = new InputStreamReader(
					(InputStream) connection.getContent());
			BufferedReader rd = new BufferedReader(isr);
			String tmp = "";
			do { // read line by line
				tmp = rd.readLine();
				if (tmp != null)
					RawResponse += tmp;
			} while (tmp != null);
			XmlPullParsing.WriteLog("response: " + RawResponse);
			// A read that completes without an exception counts as success, whatever status was
			// logged above.
			responseCode = 200;
		} catch (Exception e) {
			responseCode = 400;
		}
		if (responseCode == 200)
			ret = true;
		else
			ret = false;

		return (ret);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onPostExecute runs on the UI thread after doInBackground, so the dialog can be closed
		// here and the listener may touch views.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.hide();
			}
			dialog.dismiss();
		}
		if (result) {
			responder.onSuccess(TaskCode, RawResponse);
		} else {
			// responseCode can only be 200 or 400 here, so onFailure always receives "400".
			responder.onFailure(Integer.toString(responseCode));
		}
	}

}
