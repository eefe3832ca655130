/*
 * Runs one download or file task off the UI thread, picked by the task code given at construction,
 * and hands a reply string to the listener on the UI thread. doInBackground either unpacks the
 * stored archive, saves downloaded bytes as that archive, or decodes the body as UTF-8 and passes
 * it to the parser for the task. The parsers write into shared static state in XmlPullParsing and
 * Common before they return. A route must be downloaded before Unzip runs, because both tasks use
 * the same fixed zip path.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a URL in the background and hands the listener a reply that depends on the task:
 * FqPOI / GooglePOI add the places to XmlPullParsing.POI_Points and give "OK" (GooglePOI an
 * "ERROR: " text or the status otherwise), FqPOIDetail puts the venue text in
 * Common.MapServiceString and gives "FQ", nav gives the raw body, RouteList fills
 * XmlPullParsing.WebRoute_Titles / WebRoute_Href and gives "List_OK", RouteDownload(AsDB) stores
 * the zip and gives "Download_OK", Unzip unpacks it into the folder passed as the URL and gives
 * "Unzip_OK", WebHelpText gives "WebHelpText_OK" followed by the page.
 */
public class MapService extends AsyncTask<String, Integer, Boolean> {

	private final String TaskCode;
	private final OnResponseListener responder;
	private String Response = "";
	/**
	 * Set only in the catch, so every failure reports "400"; it is not read on success.
	 */
	private int responseCode;

	public interface OnResponseListener {
		void onSuccess(String response);

		void onFailure(String error);
	}

	public MapService(Context ctx, String TaskCode, OnResponseListener listener) {
		this.TaskCode = TaskCode;
		responder = listener;
	}

	/**
	 * Both the download and unzip tasks use this path, so each new download overwrites the
	 * previous archive.
	 */
	private static File ZipFile() {
		return new File(Common.getDwData() + "/DotWalker/web.zip");
	}

	/**
	 * Buffers the whole body in memory; an HTTP error status makes getInputStream throw, which
	 * ends in onFailure.
	 */
	private static byte[] Get(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestProperty("User-Agent", "DotWalker");
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		in.close();
		return out.toByteArray();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// Checked before Get because for Unzip, params[0] is a target folder rather than a
			// URL.
			if (TaskCode.equals("Unzip")) {
				Unzip(params[0]);
				Response = "Unzip_OK";
				return true;
			}
			byte[] body = Get(params[0]);
			// The prefix match covers both RouteDownload and RouteDownloadAsDB; the bytes are
			// written as-is, without decoding.
			if (TaskCode.startsWith("RouteDownload")) {
				OutputStream out = new FileOutputStream(ZipFile());
				out.write(body);
				out.close();
				Response = "Download_OK";
				return true;
			}
			String text = new String(body, StandardCharsets.UTF_8);
			XmlPullParsing.WriteLog("response: " + text);
			// The default branch covers "nav" and any unrecognised code, which all return the raw
			// text.
			switch (TaskCode) {
				case "FqPOI": Response = ParseFoursquare(text); break;
				case "GooglePOI": Response = ParseGooglePlaces(text); break;
				case "FqPOIDetail": Response = ParseFoursquareDetail(text); break;
				case "RouteList": Response = ParseRouteList(text, params[0]); break;
				case "WebHelpText": Response = "WebHelpText_OK" + text; break;
				default: Response = text;
			}
			return true;
		} catch (Exception e) {
			responseCode = 400;
			return false;
		}
	}

	private static String ParseFoursquare(String json) throws Exception {
		// Name, id, lat and lng are required, so a venue missing one throws and fails the whole
		// task. Points already added stay in the list. A missing address becomes empty, and a
		// missing distance becomes 0.
		JSONArray venues = new JSONObject(json).getJSONObject("response").getJSONArray("venues");
		for (int i = 0; i < venues.length(); i++) {
			JSONObject v = venues.getJSONObject(i);
			JSONObject loc = v.getJSONObject("location");
			XmlPullParsing.AddPointEntry(v.getString("name"), loc.optString("address"), "", (float) loc.getDouble("lat"),
					(float) loc.getDouble("lng"), loc.optDouble("distance", 0), i, "venues/" + v.getString("id"), "", "");
		}
		return "OK";
	}

	private static String ParseGooglePlaces(String json) throws Exception {
		JSONObject reply = new JSONObject(json);
		// An error message wins over any results. A missing results array counts as empty and adds
		// no points.
		if (reply.has("error_message")) return "ERROR: " + reply.getString("error_message");
		JSONArray results = reply.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject p = results.getJSONObject(i);
			JSONObject loc = p.getJSONObject("geometry").getJSONObject("location");
			XmlPullParsing.AddPointEntry(p.getString("name"), p.optString("vicinity"), "", (float) loc.getDouble("lat"),
					(float) loc.getDouble("lng"), 0d, i, "", "", "");
		}
		return reply.optString("status");
	}

	private static String ParseFoursquareDetail(String json) throws Exception {
		JSONObject v = new JSONObject(json).getJSONObject("response").getJSONObject("venue");
		StringBuilder sb = new StringBuilder(v.getString("name"));
		JSONArray cats = v.optJSONArray("categories");
		for (int i = 0; cats != null && i < cats.length(); i++) sb.append("\n").append(cats.getJSONObject(i).optString("name"));
		JSONObject loc = v.optJSONObject("location");
		// optString gives an empty string for a missing field, so this line can be just ", ".
		if (loc != null) sb.append("\n").append(loc.optString("address")).append(", ").append(loc.optString("city"));
		JSONObject contact = v.optJSONObject("contact");
		if (contact != null && contact.has("phone")) sb.append("\n").append(contact.getString("phone"));
		if (v.has("url")) sb.append("\n").append(v.getString("url"));
		Common.MapServiceString = sb.toString();
		return "FQ";
	}

	private static String ParseRouteList(String html, String address) {
		// Both lists are cleared first so that titles and hrefs stay parallel by index.
		XmlPullParsing.WebRoute_Titles.clear();
		XmlPullParsing.WebRoute_Href.clear();
		for (Element a : Jsoup.parse(html, address).select("a[href]")) {
			XmlPullParsing.WebRoute_Titles.add(a.text());
			// absUrl resolves a relative href against the requested address, which was passed as
			// the base URI.
			XmlPullParsing.WebRoute_Href.add(a.absUrl("href"));
		}
		return "List_OK";
	}

	private static void Unzip(String folder) throws Exception {
		FileUtil.unzip(ZipFile(), new File(folder));
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground, so listeners may touch views.
		if (result) responder.onSuccess(Response);
		else responder.onFailure(Integer.toString(responseCode));
	}
}
