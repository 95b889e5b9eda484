/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity, which lives only in Google's Maven
 * repository and can't be fetched here. Cordova's CordovaInterface.getActivity() returns this type;
 * it adds nothing to Activity. An app supplies the real class.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
