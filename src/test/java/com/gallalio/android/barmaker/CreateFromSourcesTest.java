package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CreateFromSourcesTest {

    /**
     * HEAD and TAIL lines end in CRLF as in a real vCard; the expected output keeps them unchanged
     * with a single "\n" where the photo property was.
     */
    static final String HEAD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\n";
    static final String TAIL = "TEL;CELL:555 0101\r\nEND:VCARD\r\n";

    /** Contacts stand-in: one contact (lookup key "base64") and a vCard per lookup key. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every argument is ignored, so whichever contact is picked, its lookup key comes back as
         * "base64".
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY});
            cursor.addRow(new Object[]{"base64"});
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // The vCard is chosen by the lookup key in the URI's last segment. The base64 photo
            // continues on a line that starts with a space and ends at a blank line, while the
            // quoted-printable one ends in a "=" soft line break.
            String photo;
            if ("base64".equals(uri.getLastPathSegment())) {
                photo = "PHOTO;ENCODING=BASE64;JPEG:/9j/4AAQSkZJRg\r\n ABAQEASABIAAD\r\n\r\n";
            } else if ("qp".equals(uri.getLastPathSegment())) {
                photo = "PHOTO;ENCODING=QUOTED-PRINTABLE;JPEG:=FF=D8=FF=\r\n";
            } else {
                // Any other key has no vCard; readVCard turns this exception into "" and a toast,
                // as the second test shows.
                throw new FileNotFoundException(uri.toString());
            }
            try {
                // An AssetFileDescriptor needs a real file descriptor, so the vCard is written to
                // a temporary file that is deleted when the JVM exits.
                File file = File.createTempFile("vcard", ".vcf");
                file.deleteOnExit();
                FileOutputStream out = new FileOutputStream(file);
                out.write((HEAD + photo + TAIL).getBytes("UTF-8"));
                out.close();
                // The descriptor spans the whole file, from offset 0 to its length.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, file.length());
            } catch (IOException e) {
                // openAssetFile may only throw FileNotFoundException, so write failures are
                // rethrown as one.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        /**
         * The remaining provider operations are not reached by these tests and return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void clipboardContactAndSharedTextBecomeQrCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under the contacts authority sends the activity's ContentResolver calls for
        // contact URIs to this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "from the clipboard"));
        BarMakerActivity activity = Robolectric.setupActivity(BarMakerActivity.class);
        // Clears any activities started during setup, so the next started activity read below is
        // the one the test triggered.
        shadowOf(activity).clearNextStartedActivities();

        // Choice 1 under the QR Code button yields the clipboard text as a QR code.
        Result shown = InputActivityTest.shownCode(InputActivityTest.pickFromMenu(activity, R.id.butQRCode, 1));
        assertEquals(BarcodeFormat.QR_CODE, shown.getBarcodeFormat());
        assertEquals("from the clipboard", shown.getText());

        // Choice 2 opens the system contact picker, and its result is fed back with the URI of
        // contact "7".
        Intent pick = InputActivityTest.pickFromMenu(activity, R.id.butQRCode, 2);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        shown = InputActivityTest.shownCode(shadowOf(activity).getNextStartedActivity());
        // Whatever contact is picked, the provider gives key "base64", so the text is that vCard
        // with its photo removed.
        assertEquals(HEAD + "\n" + TAIL, shown.getText());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared text");
        // The manifest routes a text/plain SEND to ImageBarcodeActivity, which then shows the
        // shared text as a QR code.
        assertEquals(ImageBarcodeActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        shown = InputActivityTest.shownCode(send);
        assertEquals(BarcodeFormat.QR_CODE, shown.getBarcodeFormat());
        assertEquals("shared text", shown.getText());
    }

    @Test
    public void readVCardStripsThePhotoOrGivesEmptyText() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        // A quoted-printable photo is cut up to its soft line break, a base64 one up to the next property.
        assertEquals(HEAD + "\n" + TAIL, BarMakerActivity.readVCard(app,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "qp")));
        // The base64 photo is removed along with its continuation line and the blank line after
        // it.
        assertEquals(HEAD + "\n" + TAIL, BarMakerActivity.readVCard(app,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "base64")));

        // An unknown key makes the provider throw, and readVCard returns "" after showing the
        // unable_read_contact toast.
        assertEquals("", BarMakerActivity.readVCard(app,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "gone")));
        assertEquals(app.getString(R.string.unable_read_contact), ShadowToast.getTextOfLatestToast());
    }
}
