/*
 * Checks each window.HisaabAndroid method by calling it through Host.call and inspecting what the
 * app started, wrote or showed. Share calls are read through shared(), which asserts the chooser
 * and unwraps the intent inside it. Written files are read back through the content resolver, so
 * the FileProvider and MediaStore entries must serve real bytes. HELLO is the base64 of "hello",
 * so every written file is compared with those five bytes.
 */
package in.torrovik.app;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static in.torrovik.app.Host.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** window.HisaabAndroid's calls, made on the object MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * NO_WRAP gives the encoded text without line breaks.
     */
    private static final String HELLO = b64("hello");
    private static final String SHARE_FAILED = "Could not share the file. / फ़ाइल शेयर नहीं हुई।";
    private static final String SAVE_FAILED = "Could not save the file. / फ़ाइल सेव नहीं हुई।";

    private MainActivity activity;

    @Before
    public void start() {
        activity = Host.start().get();
    }

    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private Intent started() {
        // Each call removes the oldest started intent not yet read and returns null when none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent inside the share sheet that the app started. */
    private Intent shared() {
        // The share sheet must be a chooser titled Eent with the real intent in EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Eent", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so the provider behind the URI must serve the file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void printHandsThePageToThePrintServiceOnA4() throws Exception {
        // print takes no arguments; Host.PrintService records the job name and attributes.
        call(activity, "print");

        assertEquals("Eent", Host.PrintService.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, Host.PrintService.attributes.getMediaSize());
    }

    @Test
    public void shareOpensTheTextShareSheetAndDropsNullOrOversizeText() throws Exception {
        call(activity, "share", "Bill ₹120");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Bill ₹120", send.getStringExtra(Intent.EXTRA_TEXT));

        // The cast passes one null argument instead of a null array, so Host.call finds the
        // one-argument share.
        call(activity, "share", (Object) null);
        // 20001 characters is refused like null text; after both calls nothing has been started.
        call(activity, "share", "x".repeat(20001));
        assertNull(started());
    }

    @Test
    public void sharePdfWritesTheFileUnderTheNameRuleAndSharesItThroughTheFileProvider() throws Exception {
        // The name notes.txt does not end in .pdf, so the shared file is named Eent.pdf.
        call(activity, "sharePdf", HELLO, "notes.txt", "See bill");
        Intent send = shared();
        assertEquals("application/pdf", send.getType());
        assertEquals("See bill", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://in.torrovik.app.fileprovider/shared/Eent.pdf", stream.toString());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("hello".getBytes(), read(stream));

        // The colon is removed from Bill:1.pdf, giving Bill1.pdf.
        call(activity, "sharePdf", "Bill:1.pdf", "Bill:1.pdf", null);
        assertEquals("content://in.torrovik.app.fileprovider/shared/Bill1.pdf",
            shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        // An empty payload shares nothing and shows the failure toast.
        call(activity, "sharePdf", "", "a.pdf", null);
        assertNull(started());
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFileMakesTheNameSafeAndGuessesTheType() throws Exception {
        // "../list:1.txt" becomes list1.txt: the "../" and the colon are removed, and the empty
        // type is guessed as text/plain from .txt.
        call(activity, "shareFile", HELLO, "../list:1.txt", "", "hi");
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://in.torrovik.app.fileprovider/shared/list1.txt", stream.toString());
        // The file lands under the cache directory's shared folder, the path the FileProvider URI
        // maps to.
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(
            new File(activity.getCacheDir(), "shared/list1.txt").toPath()));

        // An empty name gives Eent- followed by eight digits, a dash, six digits and the .pdf
        // extension from application/pdf.
        call(activity, "shareFile", HELLO, "", "application/pdf", null);
        stream = shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(stream.getLastPathSegment(), stream.getLastPathSegment().matches("Eent-\\d{8}-\\d{6}\\.pdf"));
    }

    @Test
    public void shareWhatsAppGoesStraightToWhatsAppOrItsBusinessAppElseTheChooser() throws Exception {
        // With checkActivities(true) startActivity fails when nothing resolves an intent, so an
        // activity for ACTION_CHOOSER is installed under the package "android".
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.install(activity, "android", Intent.ACTION_CHOOSER, null);

        // With only com.whatsapp.w4b installed the intent goes straight to it; the name bill gets
        // .pdf and the empty type becomes application/pdf.
        Host.install(activity, "com.whatsapp.w4b", Intent.ACTION_SEND, "*/*");
        call(activity, "shareWhatsApp", HELLO, "bill", "", "Pay");
        Intent direct = started();
        assertEquals("com.whatsapp.w4b", direct.getPackage());
        assertEquals("application/pdf", direct.getType());
        assertEquals("Pay", direct.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("bill.pdf", direct.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getLastPathSegment());

        // With both packages installed, com.whatsapp is chosen.
        Host.install(activity, "com.whatsapp", Intent.ACTION_SEND, "*/*");
        call(activity, "shareWhatsApp", HELLO, "bill.pdf", null, null);
        assertEquals("com.whatsapp", started().getPackage());

        // The names match those Host.install built from pkg + ".Main".
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Main"));
        // With neither package installed the chooser opens with no package and keeps the given
        // type image/png.
        call(activity, "shareWhatsApp", HELLO, "photo.png", "image/png", null);
        Intent send = shared();
        assertNull(send.getPackage());
        assertEquals("image/png", send.getType());
    }

    private AlertDialog savedDialog() throws InterruptedException {
        // The save runs in the background, so the test waits until the latest dialog is an
        // AlertDialog.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void saveFileSavesToDownloadsEentAndItsDialogOpensSharesAndCloses() throws Exception {
        // The name bill gets .pdf, and the dialog shows the file's folder and name.
        call(activity, "saveFile", HELLO, "bill", "application/pdf");
        AlertDialog dialog = savedDialog();
        assertEquals("Downloads/Eent/bill.pdf", Host.message(dialog));

        // The positive button opens the saved file with ACTION_VIEW on its MediaStore URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals("hello".getBytes(), read(view.getData()));
        // is_pending 0 shows the MediaStore entry was published after writing, under relative path
        // Download/Eent.
        try (android.database.Cursor row = activity.getContentResolver().query(view.getData(),
                new String[] { "_display_name", "relative_path", "is_pending" }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("bill.pdf", row.getString(0));
            assertEquals("Download/Eent", row.getString(1));
            assertEquals(0, row.getInt(2));
        }

        // The click closed the dialog, so it is shown again before each further button.
        dialog.show();
        savedDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        // The neutral button shares the same MediaStore URI the viewer opened.
        assertEquals(view.getData(), shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saveFileToastsOnEmptyOrOversizePayload() throws Exception {
        // An empty payload gives the save-failure toast without a background wait.
        call(activity, "saveFile", "", "a.pdf", "application/pdf");
        assertEquals(SAVE_FAILED, ShadowToast.getTextOfLatestToast());

        // 40,000,001 characters, one over 40,000,000, gives the too-large toast and no dialog.
        call(activity, "saveFile", "A".repeat(40 * 1000 * 1000 + 1), "a.pdf", "application/pdf");
        assertEquals("The file is too large to save here. / फ़ाइल बहुत बड़ी है।", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
