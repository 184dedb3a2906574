/*
 * Hosts a Capacitor WebView and gives its page a native JavaScript object for printing, sharing,
 * saving and downloading files. It also handles file inputs, link downloads and the back gesture
 * natively. onCreate wires everything: the chrome client sends file inputs to openFileChooser, the
 * download listener sends downloads to onDownload, and an injected page script turns blob and data
 * downloads into saveFile calls. Bytes from the page pass through safeName and mimeFor and are
 * written on the single io thread, either to a cache folder for sharing or to the Downloads
 * subfolder, where a dialog then offers open or share. File-chooser and camera state lives in
 * fields, and deliver settles it by answering the WebView callback once.
 */
package in.torrovik.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Eent Android container: a Capacitor WebView whose page drives the native
 * layer through the JavaScript surface this class implements.
 *
 *   window.HisaabAndroid.print()                       print the current page
 *   window.HisaabAndroid.share(text)                   system share sheet
 *   window.HisaabAndroid.sharePdf(b64, name, text)     share a PDF file (FileProvider)
 *   window.HisaabAndroid.shareFile(b64, name, ty, tx)  share ANY file type (FileProvider)
 *   window.HisaabAndroid.shareWhatsApp(…)              share a FILE to WhatsApp directly
 *   window.HisaabAndroid.saveFile(b64, name, type)     save any file to Downloads/Eent
 *   window.HisaabAndroid.downloadUrl(url, name)        download an http(s) or same-origin URL
 *   window.HisaabAndroid.appVersion()                  returns the package version name
 *   window.HisaabAndroid.capabilities()                version + what this build can do
 */
public class MainActivity extends BridgeActivity {

    // ── Brand colours ────────────────────────────────────────────────────
    private static final int BG = 0xFFF6F4EE;
    /**
     * Passed with BG as the light SystemBarStyle for both the status and navigation bars in
     * onCreate; BG also paints the WebView before its first frame.
     */
    private static final int DARK_SCRIM = 0xFF1B2422;

    /** Routes page-generated blob/data downloads to the native saveFile bridge. */
    static final String PAGE_SCRIPT =
        "(function () {\n" +
        "  if (window.__eentNative) return;\n" +
        "  window.__eentNative = 2;\n" +
        "  var blobs = new Map();\n" +
        "  try {\n" +
        "    var create = URL.createObjectURL;\n" +
        "    URL.createObjectURL = function (obj) {\n" +
        "      var url = create.apply(URL, arguments);\n" +
        "      try {\n" +
        "        if (obj instanceof Blob) {\n" +
        "          blobs.set(url, obj);\n" +
        "          setTimeout(function () { blobs.delete(url); }, 120000);\n" +
        "        }\n" +
        "      } catch (e) {}\n" +
        "      return url;\n" +
        "    };\n" +
        "  } catch (e) {}\n" +
        "  function nat() { return window.HisaabAndroid && window.HisaabAndroid.saveFile ? window.HisaabAndroid : null; }\n" +
        "  function fail(name) { var n = nat(); if (n) n.saveFile('', name || '', ''); }\n" +
        "  function send(blob, name) {\n" +
        "    var r = new FileReader();\n" +
        "    r.onload = function () {\n" +
        "      var s = String(r.result || '');\n" +
        "      var n = nat();\n" +
        "      if (n) n.saveFile(s.slice(s.indexOf(',') + 1), name || '', blob.type || '');\n" +
        "    };\n" +
        "    r.onerror = function () { fail(name); };\n" +
        "    r.readAsDataURL(blob);\n" +
        "  }\n" +
        "  window.__eentSaveUrl = function (href, name) {\n" +
        "    var b = blobs.get(href);\n" +
        "    if (b) { send(b, name); return; }\n" +
        "    fetch(href).then(function (res) { return res.blob(); })\n" +
        "      .then(function (blob) { send(blob, name); })\n" +
        "      .catch(function () { fail(name); });\n" +
        "  };\n" +
        "  function wanted(a) {\n" +
        "    if (!a || !nat() || typeof a.href !== 'string') return false;\n" +
        "    var h = a.href;\n" +
        "    return (h.indexOf('blob:') === 0 || h.indexOf('data:') === 0) && a.hasAttribute('download');\n" +
        "  }\n" +
        "  try {\n" +
        "    var click = HTMLAnchorElement.prototype.click;\n" +
        "    HTMLAnchorElement.prototype.click = function () {\n" +
        "      if (wanted(this)) { window.__eentSaveUrl(this.href, this.getAttribute('download') || ''); return; }\n" +
        "      return click.apply(this, arguments);\n" +
        "    };\n" +
        "  } catch (e) {}\n" +
        "  document.addEventListener('click', function (e) {\n" +
        "    var t = e.target;\n" +
        "    var a = t && t.closest ? t.closest('a') : null;\n" +
        "    if (e.defaultPrevented || !wanted(a)) return;\n" +
        "    e.preventDefault();\n" +
        "    window.__eentSaveUrl(a.href, a.getAttribute('download') || '');\n" +
        "  }, true);\n" +
        "})();\n";

    /**
     * One worker thread, so storage writes, data-URL saves and queued permission-gated work run
     * one at a time in submission order, off the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used for the splash timeout and for posting recreate after the renderer
     * dies.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The WebView's callback for the open file input; deliver clears it before invoking it, so
     * each callback receives at most one value.
     */
    private ValueCallback<Uri[]> pendingChooser;
    /**
     * Picker intent for the current file input, kept so the camera path can fall back to the same
     * picker on refusal or failure.
     */
    private Intent pendingPick;
    /**
     * Camera output file and its FileProvider URI, set just before the camera launches and cleared
     * in onPhotoTaken.
     */
    private File pendingCameraFile;
    private Uri pendingCameraUri;
    /**
     * One-shot continuation for the camera permission answer.
     */
    private Consumer<Boolean> onCameraPermission;
    /**
     * IDs of DownloadManager requests enqueued here. They are added on the io thread and removed
     * in the broadcast receiver, hence the synchronized set.
     */
    private final Set<Long> openWhenDone = Collections.synchronizedSet(new HashSet<>());
    /**
     * Polled by the splash keep-on-screen condition and written by the main-thread timer and
     * WebView callbacks; volatile so each poll sees the latest write.
     */
    private volatile boolean keepSplash = true;
    /**
     * True once PAGE_SCRIPT is registered to run at document start; the page-load callbacks then
     * skip injecting it themselves.
     */
    private boolean documentStartScript = false;

    /**
     * Two presses closer together than this exit; see exitOrWarn.
     */
    private static final long BACK_EXIT_WINDOW_MS = 2000;

    /** Asks the page how to handle back; returns 'handled', 'sheet', 'home', 'page' or 'error'. */
    private static final String BACK_SCRIPT =
        "(function () {\n" +
        "  try {\n" +
        "    var ev = null;\n" +
        "    try { ev = new CustomEvent('eentback', { cancelable: true }); } catch (e) {}\n" +
        "    if (ev && !window.dispatchEvent(ev)) return 'handled';\n" +
        "    var st = history.state;\n" +
        "    if (st && st.pkSheet) { history.back(); return 'sheet'; }\n" +
        "    if (/offline\\.html$/.test(location.pathname)) return 'home';\n" +
        "    var p = (location.hash || '').replace(/^#/, '').split('?')[0] || '/';\n" +
        "    return p === '/' ? 'home' : 'page';\n" +
        "  } catch (e) { return 'error'; }\n" +
        "})()\n";

    /**
     * Time in ms of the last warning back press; 0 means no warning is pending.
     */
    private long lastBackAt = 0;
    /**
     * The hint toast currently showing, cancelled before a new one or on exit so hints do not
     * stack.
     */
    private Toast backToast;

    // Picked documents and newly captured photos use different launchers.
    private final ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), this::onPicked);
    /**
     * This launcher and pickLauncher are registered as field initialisers, before the activity
     * starts, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), this::onPhotoTaken);
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> {
            // Take the continuation and clear it before running it, so it runs once per request
            // and a new request can install its own.
            Consumer<Boolean> next = onCameraPermission;
            onCameraPermission = null;
            if (next != null) next.accept(granted);
        });

    // ── Writes queued until the pre-Q storage permission answer arrives ──
    private final List<Runnable> afterStoragePermission = new ArrayList<>();
    /**
     * The answer handler drains queued work whether or not permission was granted. Without it,
     * canWritePublicDownloads is false, so saveToDownloads and enqueueDownload target the app's
     * own external Downloads folder instead.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> {
            List<Runnable> todo;
            // Copy and clear under the lock, then submit outside it, so withStorage on other
            // threads is never blocked while tasks are handed to io.
            synchronized (afterStoragePermission) {
                todo = new ArrayList<>(afterStoragePermission);
                afterStoragePermission.clear();
            }
            for (Runnable r : todo) io.execute(r);
        });

    /** Opens finished DownloadManager files, but only for requests this activity enqueued. */
    private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands for a missing extra. remove returns false for any ID not enqueued here, so
            // other downloads are ignored, and removing it makes each ID open at most once.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (!openWhenDone.remove(id)) return;
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // A null URI means the download did not finish successfully.
            Uri uri = dm.getUriForDownloadedFile(id);
            if (uri == null) {
                toast("Download failed / डाउनलोड नहीं हुआ");
                return;
            }
            String type = dm.getMimeTypeForDownloadedFile(id);
            // Try a viewer silently; if none opens the file, fall back to the Saved dialog,
            // passing no name so only the folder is shown.
            if (!openUri(uri, type, false)) showSaved(uri, type, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ── Branded splash ────────────────────────────────────────────────
        // The splash stays until the page becomes visible or for at most 3.5 s.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // The splash is installed before super.onCreate, then held while keepSplash is true; a
        // page callback or the 3500 ms timer releases it.
        super.onCreate(savedInstanceState);
        splash.setKeepOnScreenCondition(() -> keepSplash);
        main.postDelayed(() -> keepSplash = false, 3500);

        Bridge bridge = getBridge();
        // Without a bridge or WebView nothing can be wired, so only the splash is released.
        if (bridge == null || bridge.getWebView() == null) {
            keepSplash = false;
            return;
        }

        // Light-style status and navigation bars on the app background colour.
        EdgeToEdge.enable(this,
            SystemBarStyle.light(BG, DARK_SCRIM),
            SystemBarStyle.light(BG, DARK_SCRIM));
        WebView web = bridge.getWebView();
        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Enables localStorage and sessionStorage for the page.
        web.getSettings().setDomStorageEnabled(true);

        web.setBackgroundColor(BG);                       // no white flash before first paint
        // The subclass keeps Capacitor's chrome-client behaviour and adds the file-input route.
        web.setWebChromeClient(new EentChromeClient(bridge));
        web.setDownloadListener(this::onDownload);
        // Exposes PageBridge under the name PAGE_SCRIPT looks up; only its
        // JavascriptInterface-annotated methods are callable from the page.
        web.addJavascriptInterface(new PageBridge(web), "HisaabAndroid");
        // Document-start injection runs PAGE_SCRIPT before the page's own scripts on each load.
        // The allowed origin is the app URL with path, fragment and query removed, which leaves
        // only scheme and authority.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(
                    web, PAGE_SCRIPT, Collections.singleton(
                        Uri.parse(bridge.getAppUrl()).buildUpon()
                            .path(null).fragment(null).clearQuery().build().toString()));
                // Set only after registration succeeds; on an exception it stays false and the
                // page-load callbacks inject the script instead.
                documentStartScript = true;
            } catch (Exception ignored) {
                // The page-load callbacks below inject PAGE_SCRIPT instead.
            }
        }

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Whichever page callback fires first lifts the splash.
                keepSplash = false;
                if (!documentStartScript) {
                    // PAGE_SCRIPT remembers each Blob passed to URL.createObjectURL for 120 s. It
                    // intercepts anchor clicks on blob: or data: links that carry a download
                    // attribute, reads the data through FileReader and calls saveFile with the
                    // base64 after the comma. Its window.__eentNative guard makes the second
                    // injection in onPageLoaded a no-op.
                    view.evaluateJavascript(PAGE_SCRIPT, null);
                }
            }

            @Override
            public void onPageLoaded(WebView view) {
                keepSplash = false;
                if (!documentStartScript) {
                    view.evaluateJavascript(PAGE_SCRIPT, null);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Rebuild the activity when the WebView renderer dies.
                main.post(MainActivity.this::recreate);
                return true;
            }
        });

        // Route the system back gesture through onBack().
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Enabled and tied to this activity's lifecycle, so each back gesture goes to onBack
            // instead of the default finish.
            @Override
            public void handleOnBackPressed() { onBack(); }
        });

        // DownloadManager announces finished downloads by broadcast.
        ContextCompat.registerReceiver(
            this, downloadDone,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered first so no download broadcast reaches a destroyed activity; an
            // exception here only means it was not registered.
            unregisterReceiver(downloadDone);
        } catch (Exception ignored) {
            // Receiver may already be gone.
        }
        // Answers any open file input with null so the page is not left waiting.
        deliver(null);
        // Writes already queued still finish; the io thread then ends.
        io.shutdown();
        super.onDestroy();
    }

    // ── In-shell back navigation ─────────────────────────────────────────
    // 'handled' and 'sheet' mean the page consumed the gesture; 'home' warns
    // before exit; anything else uses WebView history, or warns when there is none.
    private void onBack() {
        // Without a WebView the page cannot be asked, so back goes straight to the exit warning.
        WebView web = getBridge() != null ? getBridge().getWebView() : null;
        if (web == null) { exitOrWarn(); return; }
        // BACK_SCRIPT dispatches a cancelable 'eentback' event; if a listener calls
        // preventDefault, dispatchEvent returns false and the result is 'handled'. A history state
        // with pkSheet is popped and reported as 'sheet'. offline.html or a hash route of "/"
        // gives 'home'; "#/?tab=2" reduces to "/", while "#/orders" gives 'page'.
        web.evaluateJavascript(BACK_SCRIPT, result -> {
            // evaluateJavascript returns JSON text, so a string arrives quoted, as "\"home\"";
            // stripping the quotes leaves home. A null result becomes empty and falls to the
            // default branch.
            String v = result == null ? "" : result.replace("\"", "");
            switch (v) {
                case "handled":
                case "sheet":
                    break;
                case "home":
                    exitOrWarn();
                    break;
                default:
                    // For 'page', 'error' or anything unexpected, WebView history is used first.
                    if (web.canGoBack()) web.goBack();
                    else exitOrWarn();
            }
        });
    }

    /** Upper bound on base64 payloads accepted from the page. */
    private static final int MAX_BASE64 = 40 * 1000 * 1000;

    /** Subfolder of Downloads that receives saved files. */
    static final String FOLDER = "Eent";

    // ── File-input bridge ────────────────────────────────────────────────
    // Answers <input type=file> with the system picker or the camera.
    private void openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Only one chooser may exist at a time; a superseding request cancels the
        // previous native value instead of silently dropping its callback.
        deliver(null);
        // The previous chooser is answered with null first, so only one callback is pending at a
        // time.
        pendingChooser = callback;

        // Split the accept filter into MIME types; extensions go through MimeTypeMap.
        List<String> mimes = new ArrayList<>();
        // unknown marks an extension MimeTypeMap could not map; it counts as a non-image and
        // forces an any-file picker.
        boolean unknown = false;
        boolean wantsImages = false;
        boolean wantsNonImages = false;
        String[] accept = params.getAcceptTypes();
        if (accept != null) {
            for (String raw : accept) {
                if (raw == null) continue;
                for (String part : raw.split(",")) {
                    String type = part.trim().toLowerCase(Locale.ROOT);
                    if (type.isEmpty()) continue;
                    String mime = type.startsWith(".")
                        ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1))
                        : type;
                    if (mime == null) {
                        unknown = true;
                        wantsNonImages = true;
                        continue;
                    }
                    // Repeated types are kept once, so EXTRA_MIME_TYPES carries no duplicates.
                    if (!mimes.contains(mime)) mimes.add(mime);
                    if (mime.startsWith("image/")) wantsImages = true;
                    else wantsNonImages = true;
                }
            }
        }
        // An empty accept list means any file, so both the camera and the general picker apply.
        if (mimes.isEmpty() && !unknown) {
            // No filter: allow both images and other files.
            wantsImages = true;
            wantsNonImages = true;
        }
        boolean imagesOnly = wantsImages && !wantsNonImages;
        boolean multiple =
            params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Built now so the camera path can fall back to it later.
        pendingPick = buildPickIntent(mimes, unknown, imagesOnly, multiple);

        // Offer the camera only when images are accepted and a camera app exists.
        boolean canCapturePhoto = wantsImages
            && new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .resolveActivity(getPackageManager()) != null;
        // Without image types or a camera app, the picker opens directly with no dialog.
        if (!canCapturePhoto) { launchPicker(); return; }

        // The second label names files when non-images are accepted and the gallery otherwise.
        String[] labels = new String[] {
            "Take photo / फ़ोटो खींचें",
            wantsNonImages
                ? "Choose file / फ़ाइल चुनें"
                : "Choose from gallery / गैलरी से चुनें",
        };
        // Cancelling the dialog with back or an outside tap answers null, which releases the
        // page's file input.
        new AlertDialog.Builder(this)
            .setItems(labels, (d, which) -> {
                if (which == 0) startCamera();
                else launchPicker();
            })
            .setOnCancelListener(d -> deliver(null))
            .show();
    }

    /**
     * Build the picker: the Android 13+ photo picker for a single image-only pick,
     * otherwise GET_CONTENT restricted to the accepted MIME types.
     */
    private Intent buildPickIntent(List<String> mimes, boolean anyFile, boolean imagesOnly, boolean multiple) {
        // The photo picker is used only for a single, image-only pick on API 33 or later, and only
        // if an activity resolves for it.
        if (imagesOnly && !multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent photos = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (photos.resolveActivity(getPackageManager()) != null) return photos;
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (anyFile || mimes.isEmpty()) i.setType("*/*");
        else if (mimes.size() == 1) i.setType(mimes.get(0));
        else {
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        }
        return i;
    }

    private void launchPicker() {
        Intent pick = pendingPick;
        // With no intent to launch, the input is answered with null.
        if (pick == null) { deliver(null); return; }
        try {
            pickLauncher.launch(pick);
        } catch (ActivityNotFoundException e) {
            // A missing photo picker falls back to GET_CONTENT for images.
            if (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
                pendingPick = buildPickIntent(Collections.singletonList("image/*"), false, false, false);
                launchPicker();
                return;
            }
            // No app handles GET_CONTENT, so the user is told and the input is answered with null.
            toast("No app to pick files / फ़ाइल चुनने वाला ऐप नहीं मिला");
            deliver(null);
        }
    }

    private void startCamera() {
        // When the permission is already held, the camera opens directly; otherwise the
        // continuation below runs on the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) { launchCamera(); return; }
        onCameraPermission = granted -> {
            if (granted) launchCamera();
            else {
                // On denial the user is told and offered the picker, so the input is still
                // answered.
                toast("Camera permission is off. Choose a photo instead, or allow Camera in Settings › Apps › Eent. / "
                    + "कैमरा की अनुमति बंद है।");
                launchPicker();
            }
        };
        cameraPermission.launch(Manifest.permission.CAMERA);
    }

    /** Captures a photo into a cache file shared with the camera app through FileProvider. */
    private void launchCamera() {
        try {
            File dir = new File(getCacheDir(), "camera");
            // The camera folder lives in the cache directory, which FileProvider exposes to the
            // camera app.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("camera dir");
            // Drop camera files older than a day.
            File[] old = dir.listFiles();
            // 24 h = 86,400,000 ms; older capture files are removed on each launch.
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            if (old != null) for (File stale : old) if (stale.lastModified() < cutoff) stale.delete();
            // createTempFile adds a unique part after the stamp, so two captures in the same
            // second do not collide.
            File photo = File.createTempFile("photo_" + stamp() + "_", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            pendingCameraFile = photo;
            pendingCameraUri = uri;
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The URI also goes into ClipData so the read and write grant flags apply to it for
            // the camera app.
            cam.setClipData(ClipData.newRawUri("photo", uri));
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraLauncher.launch(cam);
        } catch (Exception e) {
            toast("Could not open the camera / कैमरा नहीं खुला");
            // Any setup failure falls back to the picker so the input is still answered.
            launchPicker();   // a camera failure need not block the user
        }
    }

    /** Prefers the photo written to our output file, else a URI the camera app returned. */
    private void onPhotoTaken(ActivityResult result) {
        // Take and clear the pending capture state first so a later capture cannot see stale
        // values.
        File photo = pendingCameraFile;
        Uri uri = pendingCameraUri;
        pendingCameraFile = null;
        pendingCameraUri = null;
        // Success needs RESULT_OK and a non-empty output file; the FileProvider URI is then
        // returned to the page.
        if (result.getResultCode() == Activity.RESULT_OK && photo != null && photo.length() > 0) {
            deliver(new Uri[] { uri });
            return;
        }
        // A cancelled capture can leave an empty temp file, so it is removed.
        if (photo != null && photo.length() == 0) photo.delete();
        Intent data = result.getData();
        // Otherwise a URI returned in the result data is used if present, else the input is
        // cancelled.
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null)
            deliver(new Uri[] { data.getData() });
        else deliver(null);
    }

    private void onPicked(ActivityResult result) {
        Intent data = result.getData();
        Uri[] uris = null;
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            List<Uri> selected = new ArrayList<>();
            // Multiple selections arrive in ClipData and a single one in getData, so both are
            // checked.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri one = clip.getItemAt(i).getUri();
                    if (one != null) selected.add(one);
                }
            }
            if (selected.isEmpty() && data.getData() != null) selected.add(data.getData());
            // An empty selection becomes null, which the WebView treats as a cancel.
            uris = selected.isEmpty() ? null : selected.toArray(new Uri[0]);
        }
        deliver(uris);
    }

    /**
     * Clearing before invoking ensures the callback fires at most once; null means cancelled.
     */
    private void deliver(Uri[] value) {
        ValueCallback<Uri[]> callback = pendingChooser;
        pendingChooser = null;
        if (callback != null) callback.onReceiveValue(value);
    }

    // ── Download interceptor ─────────────────────────────────────────────
    private void onDownload(String url, String userAgent, String contentDisposition,
                            String mimeType, long contentLength) {
        WebView web = getBridge().getWebView();
        // The name is guessed from the URL, Content-Disposition and MIME type; safeName cleans it
        // later.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // Page-generated objects go through the page's saveFile bridge; Android's
        // DownloadManager cannot resolve their blob/data URL.
        if (url.startsWith("blob:")) {
            // PAGE_SCRIPT is prepended so __eentSaveUrl exists even without document-start
            // injection; its guard stops a second wrap. JSONObject.quote turns both values into
            // JavaScript string literals.
            web.evaluateJavascript(PAGE_SCRIPT + ";window.__eentSaveUrl(" +
                JSONObject.quote(url) + "," + JSONObject.quote(fileName) + ");", null);
            return;
        }
        if (url.startsWith("data:")) {
            // The data URL is decoded on the io thread, away from the UI.
            io.execute(() -> saveDataUrl(url, fileName));
            return;
        }
        // Only http and https go to DownloadManager; any other scheme is refused with a message.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            toast("This file cannot be saved here. / यह फ़ाइल यहाँ सेव नहीं हो सकती।");
            return;
        }

        // The download is enqueued once storage access is settled; see withStorage.
        withStorage(() -> enqueueDownload(url, fileName, mimeType, userAgent));
    }

    /**
     * Back-to-exit: a second press within BACK_EXIT_WINDOW_MS sends the task to
     * the background; the first one shows a hint.
     */
    private void exitOrWarn() {
        // Example: a warning at t followed by a press at t+1500 ms exits; a press at t+2500 ms
        // warns again and restarts the window.
        long now = System.currentTimeMillis();
        if (now - lastBackAt < BACK_EXIT_WINDOW_MS) {
            if (backToast != null) backToast.cancel();
            // Reset so that, after returning to the app, the first back press warns again.
            lastBackAt = 0;
            // The task goes to the background; the activity is not finished.
            moveTaskToBack(true);
            return;
        }
        lastBackAt = now;
        if (backToast != null) backToast.cancel();
        backToast = Toast.makeText(this,
            "Press back again to exit / बाहर जाने के लिए फिर से Back दबाएँ", Toast.LENGTH_SHORT);
        backToast.show();
    }

    private void enqueueDownload(String url, String fileName, String mimeType, String userAgent) {
        try {
            // Runs on io via withStorage; the name and MIME are cleaned the same way as for
            // page-saved files.
            String finalName = safeName(fileName, mimeType);
            String finalMime = mimeFor(finalName, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies for this URL are sent so downloads that need the page's
            // session succeed.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(finalMime);
            request.setTitle(finalName);
            request.setDescription(FOLDER);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Public Downloads/Eent when writable, otherwise the app's own Downloads folder.
            if (canWritePublicDownloads())
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FOLDER + "/" + finalName);
            else
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, FOLDER + "/" + finalName);
            // The ID is stored so downloadDone opens this file when it completes.
            long id = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            openWhenDone.add(id);
            toast("Downloading / डाउनलोड हो रहा है: " + finalName);
        } catch (Exception e) {
            toast("Could not save the file. / फ़ाइल सेव नहीं हुई।");
        }
    }

    private void saveDataUrl(String dataUrl, String fallbackName) {
        try {
            int comma = dataUrl.indexOf(',');
            // "data:" is 5 characters, so meta is the header up to the comma. Example:
            // "data:text/plain,a%20b" gives meta "text/plain" and, not being base64, is
            // percent-decoded to the UTF-8 bytes of "a b". A missing comma makes substring throw,
            // which ends in the failure toast.
            String meta = dataUrl.substring(5, comma);
            String mime = meta.split(";")[0];
            byte[] bytes = meta.contains(";base64")
                ? Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
                : Uri.decode(dataUrl.substring(comma + 1)).getBytes(StandardCharsets.UTF_8);
            saveAndOffer(bytes, fallbackName, mime);
        } catch (Exception e) {
            toast("Could not save the file. / फ़ाइल सेव नहीं हुई।");
        }
    }

    private void withStorage(Runnable write) {
        // Writable now: run on io at once; otherwise queue the work and ask for the permission.
        if (canWritePublicDownloads()) { io.execute(write); return; }
        synchronized (afterStoragePermission) {
            afterStoragePermission.add(write);
        }
        // The permission request is launched on the UI thread, since callers may be io or
        // JavaScript-bridge threads.
        runOnUiThread(() -> storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean canWritePublicDownloads() {
        // From Android Q, writes go through MediaStore and need no permission; earlier versions
        // need WRITE_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void saveAndOffer(byte[] bytes, String fileName, String mimeHint) {
        // Name and MIME are resolved on the calling thread; only the write is deferred.
        final String finalName = safeName(fileName, mimeHint);
        final String mime = mimeFor(finalName, mimeHint);
        withStorage(() -> {
            try {
                Uri uri = saveToDownloads(bytes, finalName, mime);
                // The Saved dialog must be built on the UI thread.
                runOnUiThread(() -> showSaved(uri, mime, finalName));
            } catch (Exception e) {
                toast("Could not save the file. / फ़ाइल सेव नहीं हुई।");
            }
        });
    }

    private Uri saveToDownloads(byte[] bytes, String fileName, String mime) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
            // IS_PENDING 1 hides the entry from other apps until the bytes are written; it is set
            // back to 0 below.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IOException("MediaStore insert");
            try (OutputStream os = resolver.openOutputStream(item)) {
                if (os == null) throw new IOException("MediaStore stream");
                os.write(bytes);
            } catch (IOException e) {
                // A failed write removes the half-created entry before the error propagates.
                resolver.delete(item, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(item, values, null, null);
            return item;
        }

        // Before Q: public Downloads when permitted, else the app's external Downloads, else an
        // internal folder if external storage is unavailable.
        File base = canWritePublicDownloads()
            ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            : getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) base = new File(getFilesDir(), "downloads");
        File dir = new File(base, FOLDER);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("folder");
        // An existing file is not overwritten; uniqueFile picks a free name.
        File out = uniqueFile(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(bytes); }
        // The media scan makes the new file visible to other apps' file lists.
        android.media.MediaScannerConnection.scanFile(this,
            new String[] { out.getAbsolutePath() }, new String[] { mime }, null);
        // A FileProvider URI is returned so the open and share intents can grant access to it.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
    }

    private static File uniqueFile(File dir, String name) {
        // Example: if "report.pdf" exists, "report (1).pdf" through "report (999).pdf" are tried,
        // then a millisecond-stamped name. A name whose only dot is at index 0 keeps no suffix.
        File out = new File(dir, name);
        if (!out.exists()) return out;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String suffix = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            out = new File(dir, base + " (" + i + ")" + suffix);
            if (!out.exists()) return out;
        }
        return new File(dir, base + "-" + System.currentTimeMillis() + suffix);
    }

    private void showSaved(Uri uri, String mime, String fileName) {
        // Dialogs cannot be shown on a finishing or destroyed activity, so the result is dropped.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle("Saved / सेव हो गया")
            .setMessage("Downloads/" + FOLDER + (fileName != null ? "/" + fileName : ""))
            .setPositiveButton("Open / खोलें", (d, w) -> openUri(uri, mime, true))
            .setNeutralButton("Share / शेयर", (d, w) -> shareUri(uri, mime, null, null))
            .setNegativeButton("Close / बंद", null)
            .show();
    }

    private boolean openUri(Uri uri, String mime, boolean warnIfMissing) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime == null || mime.isEmpty() ? "*/*" : mime);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns true when a viewer started; false lets the caller choose a fallback, and
        // warnIfMissing decides whether to toast.
        try { startActivity(view); return true; }
        catch (ActivityNotFoundException e) {
            if (warnIfMissing) toast("Saved in Downloads/" + FOLDER + ". Install an app that opens this file. / फ़ाइल Downloads/Eent में सेव है।");
            return false;
        }
    }

    private Uri writeShareFile(byte[] bytes, String fileName) throws IOException {
        File dir = new File(getCacheDir(), "shared");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cache");
        File[] old = dir.listFiles();
        // 1 h = 3,600,000 ms. Older files and any earlier file of the same name are removed, so a
        // repeated share writes fresh bytes.
        long oneHourAgo = System.currentTimeMillis() - 60L * 60L * 1000L;
        if (old != null) {
            for (File stale : old) {
                // Drop share files older than an hour and any earlier file with the same name.
                if (stale.lastModified() < oneHourAgo || stale.getName().equals(fileName)) stale.delete();
            }
        }
        File out = new File(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(bytes); }
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
    }

    private void shareUri(Uri uri, String mime, String text, Boolean preferWhatsApp) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.setClipData(ClipData.newRawUri("file", uri));
        // Accompanying text is attached only when non-empty and under 2000 characters.
        if (text != null && !text.isEmpty() && text.length() < 2000)
            send.putExtra(Intent.EXTRA_TEXT, text);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null preference counts as false.
        if (Boolean.TRUE.equals(preferWhatsApp)) {
            // Each listed package is tried in order; ActivityNotFoundException moves on, and if
            // none is installed the general chooser opens.
            for (String pkg : new String[] { "com.whatsapp", "com.whatsapp.w4b" }) {
                try {
                    Intent direct = new Intent(send).setPackage(pkg);
                    startActivity(direct);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // Try the next installed WhatsApp package before showing the chooser.
                }
            }
        }
        startActivity(Intent.createChooser(send, "Eent"));
    }

    private void shareBytes(String base64, String fileName, String mimeHint, String text,
                            boolean preferWhatsApp, String defaultMime) {
        // 40,000,000 base64 characters decode to at most 30,000,000 bytes; empty or larger
        // payloads are refused.
        if (base64 == null || base64.isEmpty() || base64.length() > MAX_BASE64) {
            toast("Could not share the file. / फ़ाइल शेयर नहीं हुई।");
            return;
        }
        try {
            // Decoding and the cache write happen on the calling bridge thread; only the share
            // intent is posted to the UI thread.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // The extension comes from the hint, or from defaultMime when no hint was given.
            String finalName = safeName(fileName, mimeHint != null ? mimeHint : defaultMime);
            String finalMime = mimeFor(finalName, mimeHint);
            Uri uri = writeShareFile(bytes, finalName);
            runOnUiThread(() -> {
                try { shareUri(uri, finalMime, text, preferWhatsApp); }
                catch (Exception e) {
                    toast("Could not share the file. / फ़ाइल शेयर नहीं हुई।");
                }
            });
        } catch (Exception e) {
            toast("Could not share the file. / फ़ाइल शेयर नहीं हुई।");
        }
    }

    private static String stamp() {
        // The pattern gives a 15-character, sortable stamp in local time, used for default file
        // names.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    static String safeName(String fileName, String mimeHint) {
        // Path separators, reserved characters and control characters are removed, then leading
        // dots. Example: "../a:b?.txt" becomes "..ab.txt", then "ab.txt".
        String s = fileName == null ? "" : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        while (s.startsWith(".")) s = s.substring(1);
        String safeMime = mimeHint == null ? "" : mimeHint.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(safeMime);
        if (s.isEmpty()) s = "Eent-" + stamp();
        // An extension from the MIME hint is added when the name has no dot after its first
        // character, so "invoice" with application/pdf gives "invoice.pdf".
        if (s.lastIndexOf('.') <= 0 && ext != null) s += "." + ext;
        // Names over 120 characters are cut to 120, keeping an extension of at most 10 characters
        // with its dot; a 150-character name ending ".pdf" keeps 116 characters plus ".pdf".
        if (s.length() > 120) {
            int dot = s.lastIndexOf('.');
            String suffix = dot > 0 && s.length() - dot <= 10 ? s.substring(dot) : "";
            s = s.substring(0, 120 - suffix.length()) + suffix;
        }
        return s;
    }

    static String mimeFor(String fileName, String mimeHint) {
        // Parameters are dropped and case folded, so "Text/CSV; charset=utf-8" becomes "text/csv".
        String mime = mimeHint == null ? "" : mimeHint.split(";")[0].trim().toLowerCase(Locale.ROOT);
        // Empty or generic octet-stream hints are replaced by a type guessed from the extension
        // when MimeTypeMap knows it; an empty hint with no guess becomes application/octet-stream.
        if (mime.isEmpty() || mime.equals("application/octet-stream") || mime.equals("binary/octet-stream")) {
            int dot = fileName.lastIndexOf('.');
            String guessed = dot > 0 ? MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
            if (guessed != null) return guessed;
            if (mime.isEmpty()) return "application/octet-stream";
        }
        return mime;
    }

    // JavaScript interface exposed to the page as window.HisaabAndroid.
    private class PageBridge {
        /**
         * The WebView is held for printing and for reading its user agent.
         */
        private final WebView web;
        PageBridge(WebView web) { this.web = web; }

        @android.webkit.JavascriptInterface
        public String capabilities() {
            try {
                JSONObject o = new JSONObject();
                o.put("version", 2);
                o.put("methods", new JSONArray(new String[] {
                    "print", "share", "sharePdf", "capabilities", "appVersion",
                    "saveFile", "shareFile", "shareWhatsApp", "downloadUrl"
                }));
                o.put("downloads", "Downloads/" + FOLDER);
                o.put("app", versionName());
                o.put("backEvent", "eentback");
                return o.toString();
            } catch (Exception e) {
                // If building the JSON fails, the page still gets a minimal object with the
                // version.
                return "{\"version\":2}";
            }
        }

        @android.webkit.JavascriptInterface public String appVersion() { return versionName(); }

        @android.webkit.JavascriptInterface
        public void share(String text) {
            // Null or text over 20000 characters is dropped without a message.
            if (text == null || text.length() > 20000) return;
            runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(send, "Eent"));
            });
        }

        @android.webkit.JavascriptInterface
        public void sharePdf(String base64Pdf, String fileName, String text) {
            // The name is kept only if it ends in .pdf and is at most 120 characters, otherwise a
            // fixed default is used; safeName still runs in shareBytes.
            final String rawName = fileName == null ? "" : fileName.replaceAll("[\\\\/:*?\"<>|]", "").trim();
            final String name = rawName.toLowerCase(Locale.ROOT).endsWith(".pdf") && rawName.length() <= 120
                ? rawName : "Eent.pdf";
            shareBytes(base64Pdf, name, "application/pdf", text, false, "application/pdf");
        }

        @android.webkit.JavascriptInterface
        public void shareFile(String base64, String fileName, String mimeType, String text) {
            shareBytes(base64, fileName, mimeType, text, false, "application/octet-stream");
        }

        @android.webkit.JavascriptInterface
        public void shareWhatsApp(String base64, String fileName, String mimeType, String text) {
            // Unlike shareFile, a missing MIME type defaults to PDF, and the messaging packages
            // are tried before the chooser.
            shareBytes(base64, fileName, mimeType == null || mimeType.isEmpty() ? "application/pdf" : mimeType,
                text, true, "application/pdf");
        }

        @android.webkit.JavascriptInterface
        public void saveFile(String base64, String fileName, String mimeType) {
            final String failure = "Could not save the file. / फ़ाइल सेव नहीं हुई।";
            // An empty payload is how PAGE_SCRIPT reports a failed read, and it shows the failure
            // toast; oversize payloads get their own message.
            if (base64 == null || base64.isEmpty() || base64.length() > MAX_BASE64) {
                toast(base64 != null && base64.length() > MAX_BASE64
                    ? "The file is too large to save here. / फ़ाइल बहुत बड़ी है।"
                    : failure);
                return;
            }
            try {
                // Decoding happens on the bridge thread; saveAndOffer defers the write to io.
                saveAndOffer(Base64.decode(base64, Base64.DEFAULT), fileName, mimeType);
            } catch (Exception e) {
                toast(failure);
            }
        }

        @android.webkit.JavascriptInterface
        public void downloadUrl(String url, String fileName) {
            if (url == null) return;
            runOnUiThread(() -> {
                String target = url;
                if (target.startsWith("/")) {
                    Uri page = Uri.parse(getBridge().getAppUrl());
                    target = page.getScheme() + "://" + page.getEncodedAuthority() + target;
                }
                // Anything not http or https is dropped without a message.
                if (!target.startsWith("https://") && !target.startsWith("http://")) return;
                String name = fileName != null && !fileName.isEmpty()
                    ? fileName : URLUtil.guessFileName(target, null, null);
                // The WebView's user agent is read on the UI thread and sent with the request.
                String ua = web.getSettings().getUserAgentString();
                // A final copy is needed because target is reassigned above and the lambda can
                // capture only effectively final values.
                String resolved = target;
                withStorage(() -> enqueueDownload(resolved, name, null, ua));
            });
        }

        @android.webkit.JavascriptInterface
        public void print() {
            runOnUiThread(() -> {
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // A4 is the initial paper size in the print dialog.
                PrintAttributes attrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
                pm.print("Eent", web.createPrintDocumentAdapter("Eent"), attrs);
            });
        }
    }

    private String versionName() {
        try {
            // An empty string is returned if the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    private void toast(String s) {
        // Posting to the UI thread lets io and bridge threads show toasts.
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    /** Capacitor's Chrome client with file-input requests routed to openFileChooser. */
    private class EentChromeClient extends BridgeWebChromeClient {
        EentChromeClient(Bridge bridge) { super(bridge); }

        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                   WebChromeClient.FileChooserParams p) {
            // Returning true tells the WebView that openFileChooser now owns cb and will answer it
            // through deliver.
            MainActivity.this.openFileChooser(cb, p);
            return true;
        }
    }
}
