/*
 * Lets the web layer list nearby Wi-Fi networks, read the current connection, join a named network
 * and drop that join, as a Cordova plugin. execute hands each action name to a private handler
 * that answers through the CallbackContext, and any Throwable becomes a logged error reply. From
 * Android Q, connect files a NetworkRequest with a WifiNetworkSpecifier and binds the whole
 * process to the network it is granted. Below Q, it adds and enables a WifiConfiguration. The one
 * pending NetworkCallback lives in a field, so a new connect or releaseConnection unbinds the
 * process and unregisters the old one first.
 */
package com.renbevo.moodlemobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class BeekeeWifi extends CordovaPlugin {

    private static final String TAG = "BeekeeWifi";

    /**
     * Holds the callback of the latest specifier-based request, or null. At most one is
     * registered, because connectWithNetworkSpecifier unregisters the previous one before
     * assigning a new one.
     */
    private ConnectivityManager.NetworkCallback currentNetworkCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            switch (action) {
                case "getScanResults":
                    getScanResults(callbackContext);
                    return true;

                case "getCurrentConnection":
                    getCurrentConnection(callbackContext);
                    return true;

                case "connect":
                    connect(args, callbackContext);
                    return true;

                case "releaseConnection":
                    releaseConnection(callbackContext);
                    return true;

                default:
                    return false;
            }
        } catch (Throwable error) {
            // Returning true after a failure tells Cordova the action was known and already
            // answered; false is kept for unknown action names only.
            Log.e(TAG, "Failed executing action: " + action, error);
            callbackContext.error(error.getMessage());

            return true;
        }
    }

    private WifiManager getWifiManager() {
        return (WifiManager) cordova.getActivity()
            .getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) cordova.getActivity()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(cordova.getActivity(), permission) ==
            PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fine location is enough on every version. From Android 13 (TIRAMISU), NEARBY_WIFI_DEVICES
     * alone also passes; below 13 it is never consulted.
     */
    private boolean hasScanPermission() {
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(Manifest.permission.NEARBY_WIFI_DEVICES);
        }

        return false;
    }

    private void getScanResults(CallbackContext callbackContext) throws Exception {
        if (!hasScanPermission()) {
            callbackContext.error("missing_wifi_scan_permission");
            return;
        }

        WifiManager wifiManager = getWifiManager();
        JSONArray networks = new JSONArray();

        // With Wi-Fi off or no manager, the reply still succeeds, with wifiEnabled false and an
        // empty networks array rather than an error.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            JSONObject result = new JSONObject();
            result.put("wifiEnabled", false);
            result.put("networks", networks);
            callbackContext.success(result);
            return;
        }

        // startScan can be refused or throttled by the system. The catch only logs, and
        // getScanResults then returns whatever results the system last cached.
        try {
            wifiManager.startScan();
        } catch (Throwable error) {
            Log.w(TAG, "Unable to start Wi-Fi scan; returning cached results.", error);
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();

        for (ScanResult scanResult : scanResults) {
            // Entries with a null, empty or whitespace-only SSID are skipped, so the reply can
            // hold fewer networks than scanResults.
            if (scanResult == null || scanResult.SSID == null || scanResult.SSID.trim().isEmpty()) {
                continue;
            }

            JSONObject network = new JSONObject();
            network.put("ssid", scanResult.SSID);
            network.put("bssid", scanResult.BSSID);
            network.put("level", scanResult.level);
            network.put("frequency", scanResult.frequency);
            network.put("capabilities", scanResult.capabilities);
            networks.put(network);
        }

        JSONObject result = new JSONObject();
        result.put("wifiEnabled", true);
        result.put("networks", networks);

        callbackContext.success(result);
    }

    private void getCurrentConnection(CallbackContext callbackContext) throws Exception {
        callbackContext.success(buildCurrentConnection());
    }

    private JSONObject buildCurrentConnection() throws Exception {
        WifiManager wifiManager = getWifiManager();
        JSONObject result = new JSONObject();

        // Written before the early return so both shapes of the result carry wifiEnabled.
        result.put("wifiEnabled", wifiManager != null && wifiManager.isWifiEnabled());

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            result.put("connected", false);
            return result;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID wraps UTF-8 names in double quotes; normalizeSsid strips them so the
        // value matches the scan list's plain SSIDs.
        String ssid = wifiInfo != null
            ? normalizeSsid(wifiInfo.getSSID())
            : "";

        result.put("ssid", ssid);
        result.put("bssid", wifiInfo != null ? wifiInfo.getBSSID() : JSONObject.NULL);
        result.put("networkId", wifiInfo != null ? wifiInfo.getNetworkId() : -1);
        result.put("rssi", wifiInfo != null ? wifiInfo.getRssi() : 0);
        // The platform reports "<unknown ssid>" when it cannot give a name, so that placeholder
        // counts as not connected, just like an empty SSID.
        result.put(
            "connected",
            ssid != null && !ssid.isEmpty() && !"<unknown ssid>".equalsIgnoreCase(ssid)
        );

        return result;
    }

    private String normalizeSsid(String ssid) {
        if (ssid == null) {
            return "";
        }

        // Strips one pair of surrounding quotes, so "\"Lab\"" becomes Lab and "\"\"" becomes an
        // empty string. A lone quote character fails the length check and is returned unchanged.
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
            return ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    private void connect(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject options = args.optJSONObject(0);

        if (options == null) {
            callbackContext.error("missing_options");
            return;
        }

        String ssid = options.optString("ssid", "").trim();
        String password = options.optString("password", "");
        // Only the Q-and-later path uses the timeout, and it is raised to at least 5000 ms there,
        // so a 2000 becomes 5000.
        int timeoutMs = options.optInt("timeoutMs", 30000);

        if (ssid.isEmpty()) {
            callbackContext.error("missing_ssid");
            return;
        }

        // WifiNetworkSpecifier exists from API 29 (Q); older devices fall back to WifiManager
        // configuration calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithNetworkSpecifier(ssid, password, timeoutMs, callbackContext);
        } else {
            connectWithLegacyConfiguration(ssid, password, callbackContext);
        }
    }

    private void connectWithNetworkSpecifier(
        String ssid,
        String password,
        int timeoutMs,
        CallbackContext callbackContext
    ) {
        WifiNetworkSpecifier.Builder builder =
            new WifiNetworkSpecifier.Builder()
                .setSsid(ssid);

        // An empty password leaves the specifier for an open network; any other value is set as a
        // WPA2 passphrase.
        if (password != null && !password.isEmpty()) {
            builder.setWpa2Passphrase(password);
        }

        NetworkSpecifier networkSpecifier = builder.build();

        // Removing the INTERNET capability lets the request match a Wi-Fi network that offers no
        // internet access.
        NetworkRequest request =
            new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(networkSpecifier)
                .build();

        ConnectivityManager connectivityManager = getConnectivityManager();

        if (connectivityManager == null) {
            callbackContext.error("connectivity_manager_unavailable");
            return;
        }

        // Unregistering first also clears any process binding left by an earlier request before
        // the new one starts.
        unregisterCurrentNetworkCallback();

        currentNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        // Routes this process's later traffic over the granted network. Without
                        // it, traffic would keep using the system default network.
                        connectivityManager.bindProcessToNetwork(network);

                        JSONObject result = buildCurrentConnection();
                        // buildCurrentConnection can still report connected false, for example
                        // with an unknown SSID, so it is overwritten because onAvailable itself
                        // shows the link is up.
                        result.put("connected", true);
                        result.put("boundToRequestedNetwork", true);

                        callbackContext.success(result);
                    } catch (Throwable error) {
                        Log.e(TAG, "Connection available but result failed.", error);
                        callbackContext.error(error.getMessage());
                    }
                }

                @Override
                public void onUnavailable() {
                    // Called when the request times out or is declined. The callback is
                    // unregistered so a new connect starts clean, unless a newer connect has
                    // already replaced it.
                    callbackContext.error("connection_unavailable");

                    if (currentNetworkCallback == this) {
                        unregisterCurrentNetworkCallback();
                    }
                }

                @Override
                public void onLost(Network network) {
                    try {
                        // Clearing the binding lets traffic fall back to the default network. The
                        // callback stays registered until releaseConnection or a new connect
                        // removes it.
                        connectivityManager.bindProcessToNetwork(null);
                    } catch (Throwable error) {
                        Log.w(TAG, "Unable to clear bound network.", error);
                    }
                }
            };

        // The timed form of requestNetwork calls onUnavailable when no matching network appears
        // within the timeout.
        connectivityManager.requestNetwork(
            request,
            currentNetworkCallback,
            Math.max(5000, timeoutMs)
        );
    }

    private void connectWithLegacyConfiguration(
        String ssid,
        String password,
        CallbackContext callbackContext
    ) throws Exception {
        WifiManager wifiManager = getWifiManager();

        if (wifiManager == null) {
            callbackContext.error("wifi_manager_unavailable");
            return;
        }

        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // WifiConfiguration takes text SSIDs and passphrases in double quotes, so Lab is stored as
        // "\"Lab\"".
        wifiConfiguration.SSID = "\"" + ssid + "\"";

        if (password == null || password.isEmpty()) {
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfiguration.preSharedKey = "\"" + password + "\"";
        }

        // addNetwork signals failure with -1; any other value is the id that enableNetwork needs
        // next.
        int networkId = wifiManager.addNetwork(wifiConfiguration);

        if (networkId == -1) {
            callbackContext.error("add_network_failed");
            return;
        }

        // The three calls only submit requests, and their booleans say whether each was accepted.
        // connected here therefore mirrors enableNetwork, and the fields from
        // buildCurrentConnection may still describe the previous network.
        boolean disconnected = wifiManager.disconnect();
        boolean enabled = wifiManager.enableNetwork(networkId, true);
        boolean reconnected = wifiManager.reconnect();

        JSONObject result = buildCurrentConnection();
        result.put("connected", enabled);
        result.put("legacyDisconnectRequested", disconnected);
        result.put("legacyReconnectRequested", reconnected);

        callbackContext.success(result);
    }

    /**
     * Succeeds even when no request is pending, since unregisterCurrentNetworkCallback returns
     * early on null.
     */
    private void releaseConnection(CallbackContext callbackContext) {
        unregisterCurrentNetworkCallback();
        callbackContext.success();
    }

    private void unregisterCurrentNetworkCallback() {
        if (currentNetworkCallback == null) {
            return;
        }

        // Unbinds the process before unregistering. The field is cleared after the catch, so a
        // failed unregister still leaves the plugin ready for the next connect.
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();

            if (connectivityManager != null) {
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(currentNetworkCallback);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Unable to unregister Beekee Wi-Fi callback.", error);
        }

        currentNetworkCallback = null;
    }
}
