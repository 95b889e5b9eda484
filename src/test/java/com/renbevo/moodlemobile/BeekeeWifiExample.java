/*
 * Runs BeekeeWifi against simulated Wi-Fi hardware and prints each answer so its replies can be
 * checked by hand. The run first grants fine location, turns the JSON in the "networks" system
 * property into the scan results the Wi-Fi manager reports, and initializes the plugin. It then
 * replays the "calls" property in order, each entry an array of an action name and optional
 * arguments, and prints what the plugin answers. After each call it plays the device for any
 * network request that call registered, so connect gets an answer within the same run.
 */
package com.renbevo.moodlemobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Does the host's part for BeekeeWifi under Robolectric, which stands in for the device. Run as
 * mvn -q test -Dtest=BeekeeWifiExample -Dnetworks='[...]' -Dcalls='[...]'.
 */
@RunWith(RobolectricTestRunner.class)
public class BeekeeWifiExample {

    @Test
    public void run() throws Exception {
        // setup() drives the activity through its lifecycle so that Cordova can use it as the host
        // activity.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The user grants the permission the app asks for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The networks in range, as the radio's scan results.
        JSONArray networks = new JSONArray(System.getProperty("networks", "[]"));
        List<ScanResult> scanResults = new ArrayList<>();

        // Missing keys fall back to the opt defaults: "" for strings and 0 for numbers. A network
        // given only as {"ssid":"Lab"} therefore has level 0 and an empty BSSID.
        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.getJSONObject(i);
            ScanResult scanResult = new ScanResult();
            scanResult.SSID = network.optString("ssid");
            scanResult.BSSID = network.optString("bssid");
            scanResult.level = network.optInt("level");
            scanResult.frequency = network.optInt("frequency");
            scanResult.capabilities = network.optString("capabilities");
            scanResults.add(scanResult);
        }

        // This must happen before any call, because getScanResults and the connect simulation
        // below both read these results.
        shadowOf(wifiManager).setScanResults(scanResults);

        // Set up as Cordova's PluginManager does.
        BeekeeWifi plugin = new BeekeeWifi();
        // The web view and preferences are null, so only actions that use the Cordova interface
        // and activity can run here.
        plugin.privateInitialize("BeekeeWifi", new CordovaInterfaceImpl(activity), null, null);

        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));

        for (int i = 0; i < calls.length(); i++) {
            String action = calls.getJSONArray(i).getString(0);
            // Arguments are optional. A missing second element becomes an empty array when the
            // call is executed.
            JSONArray args = calls.getJSONArray(i).optJSONArray(1);
            CallbackContext callbackContext = new CallbackContext(action, null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    // getStatus returns the status as an int, so it is compared with the ordinal
                    // of OK.
                    boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
                    System.out.println(action + " -> " + (ok ? "success " : "error ") + result.getMessage());
                }
            };
            // This copy of the callbacks registered before the call lets the loop below answer
            // only the requests this call added.
            Set<ConnectivityManager.NetworkCallback> before =
                new HashSet<>(shadowOf(connectivityManager).getNetworkCallbacks());

            // execute returns false for an action the plugin does not recognize.
            if (!plugin.execute(action, args == null ? new JSONArray() : args, callbackContext)) {
                System.out.println(action + " -> invalid action");
            }

            // The device answers the request that connect left: it joins the network when in range.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
                if (before.contains(callback)) {
                    continue;
                }

                // The SSID is trimmed so it matches a network whose name was given with
                // surrounding spaces, such as " Lab ".
                String ssid = args.getJSONObject(0).optString("ssid").trim();
                ScanResult joined = null;

                // If several scan results share the SSID, the last one wins, because the loop
                // keeps overwriting joined.
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.SSID.equals(ssid)) {
                        joined = scanResult;
                    }
                }

                // Without a matching network in range, the request fails, just as a device reports
                // an unavailable network.
                if (joined == null) {
                    callback.onUnavailable();
                    continue;
                }

                // The connection info is set before onAvailable, so the plugin reads the joined
                // network's SSID, BSSID and signal when it reacts.
                shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder()
                    .setSsid(ssid.getBytes("UTF-8"))
                    .setBssid(joined.BSSID)
                    .setRssi(joined.level)
                    .build());
                // Numbering networks by call index plus one gives each call its own nonzero
                // network id.
                callback.onAvailable(ShadowNetwork.newInstance(i + 1));
            }
        }
    }
}
