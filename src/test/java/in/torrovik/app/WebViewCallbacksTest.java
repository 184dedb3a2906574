/*
 * Checks the callbacks MainActivity installs: the splash and page-script injection on load, file
 * inputs served by the file picker, the photo picker or the camera with its permission, the back
 * press that asks the page what to do, and renderer loss. fileInput hands the chrome client a
 * callback that appends each answer to answers, so tests see how many times and with what the app
 * answered. The kept ActivityController lets a test destroy the activity or see it replaced.
 */
package in.torrovik.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WebView callbacks MainActivity installs: page load, file input, back and renderer loss. */
@RunWith(RobolectricTestRunner.class)
public class WebViewCallbacksTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Each entry is one answer to a file input; a null entry means the input was cancelled.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        controller = Host.start();
        activity = controller.get();
        web = Host.web(activity);
    }

    /** An <input type=file> with the given accept list asks the app for files. */
    private void fileInput(int mode, String... accept) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Appends every Uri[] the app answers with, null included.
        ValueCallback<Uri[]> callback = answers::add;
        // The chrome client must return true, meaning the app took the callback and will answer
        // it.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        Host.idle();
    }

    private void answer(ShadowActivity.IntentForResult request, int code, Intent data) {
        // Delivers the result to the activity for that started intent, then runs the posted work.
        shadowOf(activity).receiveResult(request.intent, code, data);
        Host.idle();
    }

    /** dispatchOnPreDraw() is true while the splash holds back the first frame. */
    private static boolean splashShown(MainActivity activity) {
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void theSplashLeavesWhenThePageShowsOrAfterThreeAndAHalfSecondsAndThePageGetsItsScript() {
        assertTrue(splashShown(activity));
        // The page becoming visible releases the splash at once.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://localhost/");
        assertFalse(splashShown(activity));

        // What Capacitor's WebViewClient does when a page has loaded.
        List<WebViewListener> listeners = ReflectionHelpers.callInstanceMethod(activity.getBridge(), "getWebViewListeners");
        // The loaded-page listeners inject PAGE_SCRIPT into the WebView.
        for (WebViewListener listener : listeners) listener.onPageLoaded(web);
        assertEquals(MainActivity.PAGE_SCRIPT, shadowOf(web).getLastEvaluatedJavascript());

        // A second activity whose page never shows: at 3400 ms the splash is still up and at 3500
        // ms it is gone.
        MainActivity second = Host.start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        assertTrue(splashShown(second));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splashShown(second));
    }

    @Test
    public void fileInputOpensThePickerForTheAcceptedTypesAndAnswersOnce() {
        fileInput(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf, image/png", "");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());
        assertArrayEquals(new String[] { "application/pdf", "image/png" },
            pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        // A multiple pick arrives as ClipData; both URIs must reach the callback in order.
        ClipData clip = ClipData.newRawUri("f", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        picked.setClipData(clip);
        answer(pick, Activity.RESULT_OK, picked);
        assertEquals(1, answers.size());
        assertEquals(Arrays.asList(Uri.parse("content://docs/1"), Uri.parse("content://docs/2")),
            Arrays.asList(answers.get(0)));

        fileInput(WebChromeClient.FileChooserParams.MODE_OPEN, ".zzq");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", pick.intent.getType());
        answer(pick, Activity.RESULT_CANCELED, null);
        controller.pause().stop().destroy();
        // The cancel answered null, and destroying the activity did not answer a second time.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void oneImageUsesThePhotoPickerAndAChooserStillOpenIsCancelledOnDestroy() throws Exception {
        // A single image input with a photo picker installed starts ACTION_PICK_IMAGES.
        Host.install(activity, "com.example.photos", MediaStore.ACTION_PICK_IMAGES, null);
        fileInput(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        assertEquals(MediaStore.ACTION_PICK_IMAGES,
            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        controller.pause().stop().destroy();
        assertEquals(1, answers.size());
        // The pending input is answered null on destroy, once.
        assertNull(answers.get(0));
    }

    /** Picks "Take photo" in the choice the app shows when a camera app exists. */
    private ShadowActivity.IntentForResult takePhoto() throws Exception {
        // With a camera app installed the app shows a choice dialog; item 1 is the file picker and
        // item 0, clicked next, is the camera.
        Host.install(activity, "com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        fileInput(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*", ".pdf");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        assertEquals("Choose file / फ़ाइल चुनें", items.getAdapter().getItem(1));
        items.performItemClick(null, 0, 0);
        Host.idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void cameraIsOfferedForImagesAndItsPhotoAnswersTheInput() throws Exception {
        // With the permission granted the capture intent starts directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = takePhoto();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The photo goes to a FileProvider URI under the camera folder, named from photo_.
        assertTrue(output.toString(), output.toString().startsWith("content://in.torrovik.app.fileprovider/camera/photo_"));

        File photo = new File(new File(activity.getCacheDir(), "camera"), output.getLastPathSegment());
        // Three bytes are written to the file the URI names before the camera's RESULT_OK with no
        // data is delivered.
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[] { 1, 2, 3 }); }
        answer(camera, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] { output }, answers.get(0));
    }

    @Test
    public void refusedCameraPermissionFallsBackToThePicker() throws Exception {
        // Without the permission Robolectric records the request as a started activity with the
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", takePhoto().intent.getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, ask.requestedPermissions);
        // A denial shows the permission toast and opens ACTION_GET_CONTENT; the input stays
        // unanswered while that picker is open.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        Host.idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera permission is off."));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(answers.isEmpty());
    }

    /** Presses back and lets the page answer BACK_SCRIPT with the given value. */
    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // evaluateJavascript delivers a JSON value, so the page's string arrives wrapped in
        // quotes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + pageAnswer + "\"");
    }

    @Test
    public void backFollowsThePagesAnswer() {
        ShadowWebView shadow = shadowOf(web);
        // "handled" and "sheet" make the app do nothing further: no toast appears.
        back("handled");
        back("sheet");
        assertNull(ShadowToast.getTextOfLatestToast());

        // "page" with history available makes the WebView go back once.
        shadow.setCanGoBack(true);
        back("page");
        assertEquals(1, shadow.getGoBackInvocations());

        // The first "home" only shows the exit toast; the second moves the task to the back, and
        // goBack is not called again.
        back("home");
        assertEquals("Press back again to exit / बाहर जाने के लिए फिर से Back दबाएँ", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back("home");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void lostRendererRecreatesTheActivity() {
        // A null detail is passed; the client must report the loss handled, and after idling the
        // controller holds a new activity instance.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        Host.idle();
        assertNotSame(activity, controller.get());
    }
}
