/*
 * Starts the app once and checks its wiring: the theme, Capacitor's bridge and WebView, the chrome
 * client and download listener, and the HisaabAndroid interface. appVersion and the JSON from
 * capabilities must both report the package's versionName, and capabilities also names the
 * downloads folder, the back event and how many methods it lists.
 */
package in.torrovik.app;

import android.webkit.WebView;

import com.getcapacitor.BridgeWebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsCapacitorWithThePageBridge() throws Exception {
        MainActivity activity = Host.start().get();

        // callGetThemeResId returns the theme resource the activity applied to itself.
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertNotNull(activity.getBridge());
        WebView web = Host.web(activity);
        ShadowWebView shadow = shadowOf(web);
        // The chrome client must extend BridgeWebChromeClient and be declared inside MainActivity;
        // the class name is the failure message.
        assertTrue(shadow.getWebChromeClient().getClass().getName(),
            shadow.getWebChromeClient() instanceof BridgeWebChromeClient
                && shadow.getWebChromeClient().getClass().getEnclosingClass() == MainActivity.class);
        assertNotNull(shadow.getDownloadListener());

        Object page = shadow.getJavascriptInterface("HisaabAndroid");
        // The versionName read from the package manager is compared with both appVersion and the
        // capabilities' app field.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("1.0.0", version);
        assertEquals(version, page.getClass().getMethod("appVersion").invoke(page));
        // capabilities returns a JSON string, parsed here to read its fields.
        JSONObject caps = new JSONObject((String) page.getClass().getMethod("capabilities").invoke(page));
        assertEquals(version, caps.getString("app"));
        assertEquals("Downloads/Eent", caps.getString("downloads"));
        assertEquals("eentback", caps.getString("backEvent"));
        // Only the length of the methods array is pinned, not its entries.
        assertEquals(9, caps.getJSONArray("methods").length());
    }
}
