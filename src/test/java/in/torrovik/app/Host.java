/*
 * Prepares the Robolectric environment and drives the app from tests. start() sets a current
 * WebView package, clears captured print jobs and FileProvider's cache, then builds MainActivity
 * through setup(). call() finds the object registered as HisaabAndroid and invokes one of its
 * methods by reflection, then idles the main looper so work the method posted runs. await() polls
 * for the results of the app's background threads. The nested @Implements classes are Robolectric
 * shadows for the service-worker controller, PrintManager and the DownloadManager's
 * downloaded-file queries; PrintService keeps its capture in static fields that start() resets.
 */
package in.torrovik.app;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-ins for the parts of the Android host that Robolectric lacks: a WebView provider
 * (its package and service-worker controller), a print service and the DownloadManager's record of
 * finished files. start() launches the app as a device does, with those in place.
 */
public final class Host {
    private Host() {}

    /** MainActivity created, started, resumed and made visible by Robolectric. */
    public static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        // Set before the activity is built so the package is in place when the activity creates
        // its WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // PrintService's fields are static and outlive a test within the JVM, so they are cleared
        // to show only the current test's job.
        PrintService.reset();
        // Each test stands for a new process: FileProvider's static cache holds the last test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Calls window.HisaabAndroid.name(args) on the object MainActivity registered. */
    public static void call(MainActivity activity, String name, Object... args) throws Exception {
        // Returns the object the activity registered under that name with addJavascriptInterface.
        Object page = shadowOf(web(activity)).getJavascriptInterface("HisaabAndroid");
        // Matches on name and argument count only, so the first public method with that arity is
        // used; a wrong argument type surfaces as an IllegalArgumentException from invoke.
        for (Method m : page.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.invoke(page, args);
                // The interface method runs on the test thread; idling runs what it posted to the
                // main looper, while background threads still need await.
                idle();
                return;
            }
        }
        // Reached only when no public method had that name and argument count.
        throw new NoSuchMethodException(name);
    }

    /** Installs an app whose activity handles action (and type, where given). */
    public static void install(MainActivity activity, String pkg, String action, String type) throws Exception {
        // The class name is pkg + ".Main", the same name tests pass to removeActivity to uninstall
        // it.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is required because implicit startActivity intents carry that category
        // and only filters listing it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null type leaves the filter without a data type, so it matches intents that carry
        // none.
        if (type != null) filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The message a dialog shows. */
    public static String message(Dialog dialog) {
        // android.R.id.message is the TextView an AlertDialog uses for its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void idle() {
        // Runs only main-looper tasks already due; it does not move the clock forward for delayed
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work makes done true. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give the background work about five seconds before the
        // AssertionError.
        for (int i = 0; i < 500; i++) {
            idle();
            // Checked after idling so results the background thread posted to the main looper have
            // run first.
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The WebView provider's service-worker controller, which Capacitor's bridge configures. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new controller on each call; getServiceWorkerWebSettings returns null and
            // setServiceWorkerClient ignores its client.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A print service that takes each job and keeps the last one. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static so tests read the last job without a PrintManager instance.
         */
        public static String jobName;
        public static PrintAttributes attributes;

        static void reset() {
            jobName = null;
            attributes = null;
        }

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attrs) {
            jobName = name;
            attributes = attrs;
            // No PrintJob is returned; tests read only the captured name and attributes.
            return null;
        }
    }

    /** DownloadManager that, like the device's, reports the file of a download that succeeded. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Returns the request only when its status is STATUS_SUCCESSFUL; an unknown id or any
         * other status gives null, so both queries below answer null too.
         */
        private DownloadManager.Request finished(long id) {
            DownloadManager.Request request = getRequest(id);
            return request != null && shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL
                ? request : null;
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            DownloadManager.Request request = finished(id);
            return request == null ? null : shadowOf(request).getDestination();
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            DownloadManager.Request request = finished(id);
            // String.valueOf turns the CharSequence the shadow stores into the String the query
            // returns.
            return request == null ? null : String.valueOf(shadowOf(request).getMimeType());
        }
    }
}
