/*
 * Routes broadcast replies to listeners registered in static fields, picking one by the "message"
 * extra and passing the "content" extra on. An "address" reply is first turned into an address
 * text by Common.ParseGeocoderAddress, and the OSM-geocoder flag is cleared. Since the listeners
 * are static, each must be registered before its broadcast arrives, and a new registration
 * replaces the old one.
 */
package de.telnono.android.nav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServerReceiver extends BroadcastReceiver {
// ****************************************************************************************

    private static OnServerResponseListener responder;
    /**
     * Kept static so the registrations outlive each receiver instance.
     */
    private static OnServerResponseListener_POI responder_POI;
    private static OnServerResponseListener_NAV responder_NAV;
    private static OnServerResponseListener_ADDR responder_ADDR;

    // ****************************************************************************************
    public static void RegisterCallback(OnServerResponseListener r) {
        responder = r;
    }

    public static void RegisterCallback_ADDR(OnServerResponseListener_ADDR r) {
        responder_ADDR = r;
    }
    public static void RegisterCallback_NAV(OnServerResponseListener_NAV r) {
        responder_NAV = r;
    }

    public static void RegisterCallback_POI(OnServerResponseListener_POI r) {
        responder_POI = r;
    }

    // ****************************************************************************************
    @Override
    public void onReceive(Context context, Intent intent) {
        // Commands other than "poi", "nav" and "address" are logged and ignored; only onSuccess is
        // ever called from here.
        String cmd = intent.getStringExtra("message");
        String val = intent.getStringExtra("content");

        Log.e("DW", "DW Receiver.cmd " + cmd);
        Log.e("DW", "DW Receiver.val " + val);

        if (cmd.equals("poi")) {
            responder_POI.onSuccess(val);
        } else if (cmd.equals("nav")) {
            responder_NAV.onSuccess(val);
        } else if (cmd.equals("address")) {
            // Cleared before parsing, so an address reply switches later lookups away from the OSM
            // geocoder.
            Common.UseOsmGeocoder = false;
            String addr = Common.ParseGeocoderAddress(val);
            responder_ADDR.onSuccess(addr);
        }
    }
    // ****************************************************************************************
    public interface OnServerResponseListener {
        void onSuccess(String result);
        void onFailure(String result);
    }
    public interface OnServerResponseListener_POI {
        void onSuccess(String result);
        void onFailure(String result);
    }
    public interface OnServerResponseListener_NAV {
        void onSuccess(String result);
        void onFailure(String result);
    }
    public interface OnServerResponseListener_ADDR {
        void onSuccess(String result);
        void onFailure(String result);
    }
// ****************************************************************************************
}
// ****************************************************************************************
