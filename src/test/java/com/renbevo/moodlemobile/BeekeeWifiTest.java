/*
 * Checks BeekeeWifi's Cordova actions against Robolectric's simulated Wi-Fi and connectivity
 * managers. Each test gets a fresh activity, fresh managers and a freshly initialized plugin from
 * setUp, then drives the plugin through call(). Tests of connect inspect the registered network
 * requests through the requests field and answer them by invoking the callbacks directly. Some
 * tests raise or lower Build.VERSION.SDK_INT to reach the permission rules and connection paths
 * that depend on the API level.
 */
package com.renbevo.moodlemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BeekeeWifiTest {

    private AppCompatActivity activity;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * The tests rely on this set reflecting later registrations and unregistrations, so they read
     * it after calls rather than fetching it again.
     */
    private Set<ConnectivityManager.NetworkCallback> requests;
    private BeekeeWifi plugin;

    /**
     * Sets the plugin up as Cordova's PluginManager does.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is read once per test, before any connect, and later assertions see requests the
        // plugin adds or removes.
        requests = shadowOf(connectivityManager).getNetworkCallbacks();
        plugin = new BeekeeWifi();
        plugin.privateInitialize("BeekeeWifi", new CordovaInterfaceImpl(activity), null, null);
    }

    /**
     * Runs an action as Cordova does; the list receives the messages it answers, errors as "error:".
     */
    private List<String> call(String action, String args) throws Exception {
        // Answers may arrive after call returns. For connect, the list stays empty until a network
        // callback fires, and the same list object then receives the answer.
        List<String> answers = new ArrayList<>();
        // Wrapping execute in assertTrue makes every action passed through call() a known one.
        assertTrue(plugin.execute(action, new JSONArray(args), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
                // The message is JSON-encoded, so an error string arrives quoted, as in
                // error:"missing_options".
                answers.add((ok ? "" : "error:") + result.getMessage());
            }
        }));
        return answers;
    }

    @Test
    public void scanListsNetworksInRangeWithoutBlankSsids() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<ScanResult> scanResults = new ArrayList<>();

        // Null, empty and whitespace-only SSIDs are all dropped, so only "Lab" should remain among
        // the four results.
        for (String ssid : new String[] {"Lab", null, "", "  "}) {
            ScanResult scanResult = new ScanResult();
            scanResult.SSID = ssid;
            scanResult.level = -48;
            scanResults.add(scanResult);
        }

        shadowOf(wifiManager).setScanResults(scanResults);

        JSONObject result = new JSONObject(call("getScanResults", "[]").get(0));

        assertTrue(result.getBoolean("wifiEnabled"));
        assertEquals(1, result.getJSONArray("networks").length());
        JSONObject network = result.getJSONArray("networks").getJSONObject(0);
        assertEquals("Lab", network.getString("ssid"));
        assertEquals(-48, network.getInt("level"));
    }

    @Test
    public void scanNeedsLocationOrNearbyDevicesFromApi33() throws Exception {
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        // Without any granted permission, scanning answers with an error rather than an empty
        // list.
        assertEquals(Arrays.asList("error:\"missing_wifi_scan_permission\""), call("getScanResults", "[]"));

        // With only NEARBY_WIFI_DEVICES granted, the scan succeeds at the test's default API
        // level.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        assertTrue(new JSONObject(call("getScanResults", "[]").get(0)).getBoolean("wifiEnabled"));

        // At API 32 the same grant no longer counts, so the error returns.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        assertEquals(Arrays.asList("error:\"missing_wifi_scan_permission\""), call("getScanResults", "[]"));
    }

    @Test
    public void scanWithWifiOffListsNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanResult scanResult = new ScanResult();
        scanResult.SSID = "Lab";
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult));
        // Even with a scan result present, turning Wi-Fi off yields an empty network list.
        wifiManager.setWifiEnabled(false);

        assertEquals("{\"wifiEnabled\":false,\"networks\":[]}", call("getScanResults", "[]").get(0));
    }

    @Test
    public void currentConnectionReportsNetworkJoinedWithoutQuotes() throws Exception {
        // The SSID is given as raw bytes without quotes, and the plugin is expected to report it
        // as plain "Lab".
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder()
            .setSsid("Lab".getBytes("UTF-8")).setBssid("00:11:22:33:44:55").setRssi(-48).setNetworkId(3).build());

        JSONObject result = new JSONObject(call("getCurrentConnection", "[]").get(0));

        assertTrue(result.getBoolean("connected"));
        assertEquals("Lab", result.getString("ssid"));
        assertEquals("00:11:22:33:44:55", result.getString("bssid"));
        assertEquals(-48, result.getInt("rssi"));
        assertEquals(3, result.getInt("networkId"));
    }

    @Test
    public void currentConnectionUnknownSsidOrWifiOffIsNotConnected() throws Exception {
        // Without connection info set, the simulated manager reports "<unknown ssid>", which the
        // plugin treats as not connected.
        JSONObject result = new JSONObject(call("getCurrentConnection", "[]").get(0));
        assertEquals("<unknown ssid>", result.getString("ssid"));
        assertFalse(result.getBoolean("connected"));

        wifiManager.setWifiEnabled(false);
        // With Wi-Fi off, only the two flags are reported and no network details are included.
        assertEquals("{\"wifiEnabled\":false,\"connected\":false}", call("getCurrentConnection", "[]").get(0));
    }

    @Test
    public void connectRequestsNetworkAndBindsOnceAvailable() throws Exception {
        // The SSID with spaces and the password are accepted. No answer comes yet, and exactly one
        // network request is registered.
        List<String> answers = call("connect", "[{\"ssid\":\" Lab \",\"password\":\"classroom1\"}]");
        assertTrue(answers.isEmpty());
        assertEquals(1, requests.size());

        Network network = ShadowNetwork.newInstance(7);
        // Signalling availability makes the plugin bind the process to that network and only then
        // send its success answer.
        requests.iterator().next().onAvailable(network);

        assertEquals(network, connectivityManager.getBoundNetworkForProcess());
        JSONObject result = new JSONObject(answers.get(0));
        assertTrue(result.getBoolean("connected"));
        assertTrue(result.getBoolean("boundToRequestedNetwork"));
    }

    @Test
    public void connectRejectsMissingOptionsAndBlankSsid() throws Exception {
        assertEquals(Arrays.asList("error:\"missing_options\""), call("connect", "[]"));
        assertEquals(Arrays.asList("error:\"missing_ssid\""), call("connect", "[{\"ssid\":\"   \"}]"));
        // Both invalid calls are rejected before any network request is registered.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void connectUnavailableAnswersErrorAndUnregisters() throws Exception {
        List<String> answers = call("connect", "[{\"ssid\":\"Faraway\"}]");
        // An unavailable network must produce an error answer and also remove the request.
        requests.iterator().next().onUnavailable();

        assertEquals(Arrays.asList("error:\"connection_unavailable\""), answers);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void connectLostClearsBindingAndKeepsRequest() throws Exception {
        call("connect", "[{\"ssid\":\"Lab\"}]");
        ConnectivityManager.NetworkCallback callback = requests.iterator().next();
        Network network = ShadowNetwork.newInstance(7);
        callback.onAvailable(network);
        // Losing the network clears the process binding, while the request stays registered.
        callback.onLost(network);

        assertNull(connectivityManager.getBoundNetworkForProcess());
        assertEquals(1, requests.size());
    }

    @Test
    public void secondConnectUnregistersFirstRequest() throws Exception {
        call("connect", "[{\"ssid\":\"Lab\"}]");
        ConnectivityManager.NetworkCallback first = requests.iterator().next();
        // A second connect replaces the first request, so exactly one callback remains and it is
        // not the first one.
        call("connect", "[{\"ssid\":\"Cafe\"}]");

        assertEquals(1, requests.size());
        assertFalse(requests.contains(first));
    }

    @Test
    public void releaseDropsRequestAndBinding() throws Exception {
        call("connect", "[{\"ssid\":\"Lab\"}]");
        requests.iterator().next().onAvailable(ShadowNetwork.newInstance(7));

        // Release answers exactly once, removes the request and clears the binding.
        assertEquals(1, call("releaseConnection", "[]").size());
        assertTrue(requests.isEmpty());
        assertNull(connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void legacyConnectQuotesSsidAndPassphraseAndReportsFlags() throws Exception {
        // At API 28 connect takes the WifiConfiguration path and answers immediately instead of
        // registering a request.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);

        JSONObject result = new JSONObject(call("connect", "[{\"ssid\":\" Lab \",\"password\":\"classroom1\"}]").get(0));

        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        // The added configuration has the SSID trimmed and wrapped in quotes, and the passphrase
        // is quoted as well.
        assertEquals("\"Lab\"", added.SSID);
        assertEquals("\"classroom1\"", added.preSharedKey);
        assertTrue(result.getBoolean("connected"));
        // Only the presence of the disconnect flag is checked, not its value.
        assertTrue(result.has("legacyDisconnectRequested"));
        assertTrue(result.getBoolean("legacyReconnectRequested"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void legacyConnectOpenNetworkAndAddFailure() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);

        call("connect", "[{\"ssid\":\"Cafe\"}]");
        // A connect without a password configures an open network with key management NONE.
        assertTrue(wifiManager.getConfiguredNetworks().get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // When the simulated manager fails to add the network, connect answers add_network_failed.
        shadowOf(wifiManager).setAddNetworkFailure();
        assertEquals(Arrays.asList("error:\"add_network_failed\""), call("connect", "[{\"ssid\":\"Cafe\"}]"));
    }

    @Test
    public void executeRefusesUnknownAction() {
        // An unknown action returns false without ever using the callback context, which is null
        // here.
        assertFalse(plugin.execute("scanEverything", new JSONArray(), null));
    }
}
