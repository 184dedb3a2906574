/*
 * Exercises the app's download paths under Robolectric: the page's downloadUrl call, the
 * DownloadManager completion broadcast and the WebView's own DownloadListener. Each test starts a
 * fresh MainActivity through Host.start and inspects the shadow DownloadManager. The app queues
 * requests on a background thread, so a test waits in queued() before it reads a request. finish()
 * sets a request's status before broadcasting, because Host.Downloads reports a downloaded file
 * only for a successful request. Requests get ids in queue order from 0, so the n-th queued
 * request has id n-1.
 */
package in.torrovik.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static in.torrovik.app.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** downloadUrl, the download-complete receiver and the WebView's own download listener. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;
    /**
     * Shadow of the activity's DownloadManager; its request list is what the app queued, indexed
     * by download id.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        activity = Host.start().get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The count-th request the app queued (ids count from 0), once its background thread queued it. */
    private DownloadManager.Request queued(int count) throws InterruptedException {
        // Waits for exactly count requests, not at least count, so an extra request makes the wait
        // time out; with count 2 the request returned is id 1.
        Host.await(() -> downloads.getRequestCount() == count);
        return downloads.getRequest(count - 1);
    }

    /** DownloadManager announces that download id has ended. */
    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver's main-looper work before the caller asserts on toasts, dialogs or
        // started activities.
        Host.idle();
    }

    /**
     * The status is set before the broadcast because Host.Downloads answers
     * getUriForDownloadedFile with null unless the request is STATUS_SUCCESSFUL.
     */
    private void finish(long id, int status) {
        shadowOf(downloads.getRequest(id)).setStatus(status);
        complete(id);
    }

    @Test
    public void downloadUrlQueuesHttpAndSameOriginPathsWithTheWebViewsSessionAndIgnoresOtherUrls() throws Exception {
        CookieManager.getInstance().setCookie("https://localhost", "sid=42");
        call(activity, "downloadUrl", "/files/r.pdf", "");
        ShadowDownloadManager.ShadowRequest request = shadowOf(queued(1));

        assertEquals(Uri.parse("https://localhost/files/r.pdf"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        String userAgent = Host.web(activity).getSettings().getUserAgentString();
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", userAgent)));
        assertEquals("r.pdf", request.getTitle().toString());
        assertEquals("Eent", request.getDescription().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getDestination().getPath(), request.getDestination().getPath().endsWith("/Download/Eent/r.pdf"));
        // The toast comes from the background thread, so the test polls for it rather than reading
        // it once.
        Host.await(() -> ("Downloading / डाउनलोड हो रहा है: r.pdf").equals(ShadowToast.getTextOfLatestToast()));

        // A given filename wins over the URL's last segment x, and plain http on another localhost
        // port is still queued.
        call(activity, "downloadUrl", "http://localhost:8080/x", "bill.csv");
        assertEquals("bill.csv", shadowOf(queued(2)).getTitle().toString());

        call(activity, "downloadUrl", "ftp://localhost/a.pdf", "a.pdf");
        call(activity, "downloadUrl", "javascript:alert(1)", null);
        call(activity, "downloadUrl", null, "a.pdf");
        // The ftp, javascript and null URLs queued nothing, so the count stays at the two earlier
        // requests.
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void finishedDownloadsOfTheAppOpenOnceAndOthersAreIgnoredOrReported() throws Exception {
        call(activity, "downloadUrl", "https://localhost/r.pdf", "r.pdf");
        Uri file = shadowOf(queued(1)).getDestination();

        // An id the app never queued starts nothing: the next started activity read below is the
        // viewer for id 0.
        complete(999);
        finish(0, DownloadManager.STATUS_SUCCESSFUL);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        assertEquals("application/pdf", view.getType());
        // A second completion for the same id opens nothing, so the app handles each of its
        // downloads once.
        finish(0, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());

        call(activity, "downloadUrl", "https://localhost/q.pdf", "q.pdf");
        queued(2);
        // Id 1 ending with STATUS_FAILED produces the failure toast instead of a viewer.
        finish(1, DownloadManager.STATUS_FAILED);
        assertEquals("Download failed / डाउनलोड नहीं हुआ", ShadowToast.getTextOfLatestToast());

        // With checkActivities(true) startActivity fails when nothing resolves the viewer intent,
        // so the app shows a dialog naming the folder instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        call(activity, "downloadUrl", "https://localhost/s.pdf", "s.pdf");
        queued(3);
        finish(2, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Downloads/Eent", Host.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theWebViewsDownloadsGoBackToThePageOrAreSavedOrQueuedByScheme() throws Exception {
        ShadowWebView web = shadowOf(Host.web(activity));
        DownloadListener listener = web.getDownloadListener();

        // A blob: URL is not queued; the listener evaluates PAGE_SCRIPT followed by
        // window.__eentSaveUrl with the URL and the filename taken from Content-Disposition, and
        // the expected text shows the URL's slashes escaped.
        listener.onDownloadStart("blob:https://localhost/7f", "UA/1", "attachment; filename=\"bill.pdf\"", "application/pdf", 5);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.startsWith(MainActivity.PAGE_SCRIPT));
        assertTrue(script, script.endsWith(";window.__eentSaveUrl(\"blob:https:\\/\\/localhost\\/7f\",\"bill.pdf\");"));

        // A data: URL is decoded and saved on a background thread, so the test waits for the
        // saved-file dialog.
        listener.onDownloadStart("data:text/plain;base64,aGVsbG8=", "UA/1", "attachment; filename=\"note.txt\"", "text/plain", 5);
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Downloads/Eent/note.txt", Host.message(ShadowDialog.getLatestDialog()));

        // An https download with no Content-Disposition goes to DownloadManager carrying the
        // listener's user agent UA/1, not the WebView settings' user agent.
        listener.onDownloadStart("https://localhost/list.csv", "UA/1", null, "text/csv", 9);
        ShadowDownloadManager.ShadowRequest request = shadowOf(queued(1));
        assertEquals(Uri.parse("https://localhost/list.csv"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertEquals("text/csv", request.getMimeType().toString());

        // An unsupported scheme is refused at once with a toast, so no wait is needed.
        listener.onDownloadStart("ftp://localhost/a.pdf", "UA/1", null, "application/pdf", 1);
        assertEquals("This file cannot be saved here. / यह फ़ाइल यहाँ सेव नहीं हो सकती।", ShadowToast.getTextOfLatestToast());

        listener.onDownloadStart("data:text/plain;base64", "UA/1", null, "text/plain", 1);
        // A data: URL with no comma and no payload fails while saving in the background, so the
        // failure toast is polled for.
        Host.await(() -> "Could not save the file. / फ़ाइल सेव नहीं हुई।".equals(ShadowToast.getTextOfLatestToast()));
    }
}
