/*
 * Runs one update step as an AsyncTask and reports it on the UI thread to the listener. "download"
 * fetches dw.zip from Settings.UpdateURL into the data root. "unzip" extracts that same file
 * there, so it needs a finished download first. "checkver" reads a version list from the URL given
 * as the first argument. Each step leaves its success text in RawResponse, and onPostExecute
 * passes it to onSuccess or passes the code to onFailure.
 */
package de.telnono.android.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one of three commands: "unzip", "download" or "checkver". Any other command leaves
 * responseCode at 0 and reports onFailure("0"); an unzip that fails reports onFailure("400").
 */
public class UpdateService extends AsyncTask<String, Integer, Boolean> {
// **********************************************************************************

    private int responseCode;
    /**
     * Stays "" unless a step completes, so a listener can get onSuccess("").
     */
    private String RawResponse = "";

    private OnUpdateServiceResponseListener responder;
    private String WebServiceCommand = "";
    private String sAppVer = "";
    public static final String TAG = "[WebService]";
    /**
     * Created only for unzip and download; otherwise null, which onPostExecute checks.
     */
    ProgressDialog dialog;

    // **********************************************************************************
    public UpdateService(Context ctx, String command, String app_ver, OnUpdateServiceResponseListener r) {
        Log.e("service commnad",app_ver);
        WebServiceCommand = command;
        sAppVer =  app_ver;

        if (command.contains("unzip") || command.contains("download")) {
            dialog = new ProgressDialog(ctx);
            if (command.contains("download")) dialog.setMessage(app_ver);
            if (command.contains("unzip")) dialog.setMessage(app_ver);
            dialog.setCancelable(true);
            dialog.show();
        }

        this.responder = r;
    }
    // **********************************************************************************
    // Extracts the zip into the data root (Common.getDwData()); 1 when done, 0 when it can't.
    private int Unzip(String FileName)
        {
            try {
                FileUtil.unzip(new File(FileName), new File(Common.getDwData()));
                return 1;
            } catch (IOException e) {
                return 0;
            }
        }
    // **********************************************************************************
    public String GetResponse() {
        return RawResponse;
    }
    // **********************************************************************************
    @Override
    protected Boolean doInBackground(final String... args) {
        this.responseCode = 0;
        // The same path is the download target and the unzip source.
        String UnzipFileName = Common.getDwData() + "/dw.zip";

        // ************************************************************
        if (WebServiceCommand.contentEquals("unzip")) {
            // A zip that can't be extracted reports onFailure("400").
            if (Unzip(UnzipFileName) == 1) {
                RawResponse = "Unzip_OK";
                this.responseCode = 200;
            } else this.responseCode = 400;
        }

        // ************************************************************
        if (WebServiceCommand.contentEquals("checkver")) {
            try {
                // Only checkver uses an argument: args[0] is the URL to read.
                URL u = new URL(args[0].toString());
                Log.e("WebService.checkver:", "Open URL:" + u.toString());
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                InputStream is = (InputStream) c.getContent();

                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                String line;
                int IsNew = 0;
                // Every line is read. The last line containing "dw" decides: it means a new
                // version unless one of its words is sAppVer. For example, "dw 1.2" with sAppVer
                // "1.3" gives "NewVer_OK".
                do {
                    line = br.readLine();
                    if (line != null && line.contains("dw")) {
                        IsNew = 1;
                        // Words are split on runs of whitespace, and only an exact word equal to
                        // sAppVer counts as the current version.
                        if (java.util.Arrays.asList(line.trim().split("\\s+")).contains(sAppVer)) IsNew = 0;
                    }
                } while (line != null);

                if (IsNew == 1) RawResponse = "NewVer_OK";

                this.responseCode = 200;
            } catch (Exception e) {
                Log.e(TAG, "Error Parsing result");
                // An error while reading still gives code 200, so the listener gets onSuccess with
                // RawResponse left "".
                this.responseCode = 200;
            }
        }

        // ************************************************************
        if (WebServiceCommand.contentEquals("download")) {
            try {
                File file = new File(UnzipFileName);

                BasicHttpClient dwClient = new BasicHttpClient(Settings.UpdateURL);
                // The whole file is held in memory as the response body, then written out in one
                // call.
                HttpResponse dwResponse = dwClient.get("/oko1/android/dw.zip", dwClient.newParams());

                int flen = dwResponse.getBody().length;
                Log.e("connect(flen): ", Integer.toString(flen));
                FileOutputStream fout = new FileOutputStream(file);
                fout.write(dwResponse.getBody(), 0, dwResponse.getBody().length);
                fout.close();

                Log.e("download2.finish: ", "ok");
                RawResponse = "Download_OK";
            } catch (Exception e) {

            }
            // Also set after an exception (BasicHttpClient gives no response when the host cannot
            // be reached), so a failed download reaches onSuccess with an empty result instead of
            // "Download_OK".
            this.responseCode = 200;
        }
        // *************************************************************

        return this.responseCode == 200;
    }
    // **********************************************************************************
    @Override
    protected void onPostExecute(Boolean result) {
        if (dialog != null) {
            dialog.hide();
            dialog.dismiss();
        }

        // True only when responseCode is 200.
        if (result)
            responder.onSuccess(RawResponse);
        else
            responder.onFailure(Integer.toString(this.responseCode));
    }
    // **********************************************************************************
    public interface OnUpdateServiceResponseListener {
        void onSuccess(String result);
        void onFailure(String result);
    }
    }
