/*
 * Runs one XmlPullParsing operation in the background, chosen by a command string, and reports the
 * outcome to a MapService.OnResponseListener. The constructor stores the command and, for commands
 * containing "seek", shows a cancelable progress dialog. doInBackground maps the command to an
 * operation and turns its response code into a Boolean. onPostExecute closes the dialog and calls
 * onSuccess with the command or onFailure with the code as text.
 */
package de.telnono.android.nav;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import cz.telsaza.dotwalker.R;

// ********************** Service to load data ****************************************

public class DataService extends AsyncTask<String, Integer, Boolean> {

    //service response
    public interface OnDataResponseListener {
        void onSuccess(String ServiceCommand);
        void onFailure(String ResponseCode);
    }

    /**
     * Selects the operation; the first three checks use contains, the rest need an exact match.
     */
    private String ServiceCommand = "";
    private MapService.OnResponseListener responder;
    ProgressDialog dialog;
    /**
     * Written in the background and read in onPostExecute; 0 means success.
     */
    private int responseCode;

    public DataService(String Command, MapService.OnResponseListener r) {
        ServiceCommand = Command;
        responder = r;
        Log.e("DW", "ServComm " + ServiceCommand);

        // Both "seek" and "seek_database" contain "seek", so both get the dialog, which is built
        // from Common.AppContext.
        if (ServiceCommand.contains("seek")) {  //Show dialog seek
            Log.e("DW", "Dialaog ServComm");
            dialog = new ProgressDialog(Common.AppContext, R.style.MyTheme);
            dialog.setMessage(Common.AppContext.getString(R.string.openroute_menu_search));
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    //asinchro load
    @Override
    protected Boolean doInBackground(final String... args) {
        // Starts at 0, so the search commands, which do not set a code, and any unmatched command
        // report success.
        responseCode = 0;

        if (ServiceCommand.contains("load")){

            responseCode = XmlPullParsing.ReadData_Async();
            // A load result of 2 also counts as success, after a garbage collection request; other
            // load codes go through the 0 check at the end.
            if (responseCode == 2) {
                System.gc();
                return true;
            }

        }else if (ServiceCommand.contains("selpt")) {
            //SELECT MODE, load data
            responseCode = XmlPullParsing.ReadSelData_Async();

        }else if (ServiceCommand.contains("save")) {
            //SAVE Route data, asynch
            try {
                XmlPullParsing.SaveData_Async();
            } catch (Exception e) {
                //save error
                responseCode = 5;
            }
        }else if (ServiceCommand.equals("seek_database")){
            // Database search
            XmlPullParsing.Seek_Async_Database();

        }else if (ServiceCommand.equals("seek")){
            //search data
            XmlPullParsing.Seek_Async();

        }else if (ServiceCommand.equals("copyto")){
            responseCode = XmlPullParsing.CopyTo(); //copy route

        }else if (ServiceCommand.equals("importsel")){
            responseCode = XmlPullParsing.ImportSel(false); //import selection

        }else if (ServiceCommand.equals("importsel_clear")){
            responseCode = XmlPullParsing.ImportSel(true); //import selection and clear

        }else if (ServiceCommand.equals("copysel")){
            responseCode = XmlPullParsing.CopySel(); //copy selection

        }else if (ServiceCommand.equals("delsel")){
            responseCode = XmlPullParsing.DeleteSelection(); //delete selection
        }

        if (responseCode == 0) return true;
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only the search commands create a dialog, so it is null for the others.
        if(dialog != null) {
            dialog.hide();
            dialog.dismiss();
        }

        if (result) {
            responder.onSuccess(ServiceCommand);
        } else {
            // The numeric code is passed as a string, for example "5" after a failed save.
            responder.onFailure(Integer.toString(responseCode));
        }
    }
}
