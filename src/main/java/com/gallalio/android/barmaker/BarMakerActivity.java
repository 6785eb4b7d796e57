/*
 * Main screen that routes the user to barcode creation, scanning and decoding. Buttons get click
 * and context menu listeners, and onContextItemSelected maps item ids to InputActivity with a
 * format, ImageBarcodeActivity with clipboard text, the contact picker, ScannerActivity or an
 * image chooser. Results return to onActivityResult by request code: 4 forwards scanner extras to
 * BarDecodeActivity, 1 turns a picked contact into a vCard QR code via readVCard, and 2 sends a
 * picked image to BarDecodeActivity as ACTION_SEND. Request 201 asks for the contacts permission;
 * once granted, the contact picker starts as request 1.
 */
package com.gallalio.android.barmaker;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.gallalio.android.barmaker.scanner.ScannerActivity;
import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.ssaobjia.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Calendar;

public class BarMakerActivity extends BaseAppActivity {

    /**
     * Format names sent as the Format extra; entry i pairs with label i of R.array.barformats
     * because both are read with the same index, so the two lists must stay in the same order.
     */
    private static final String[] barcodeFormats = {
            "CODE_39",
            "CODE_128",
            "EAN_8",
            "EAN_13",
            "ITF",
            "UPC_A",
            "CODABAR",
            "PDF_417",
            "AZTEC",
            BarcodeFormat.DATA_MATRIX.toString(),};

    /**
     * Loaded in onCreate and indexed by onContextItemSelected, so it is only valid after onCreate.
     */
    String[] formatLabels;

    // Reads a contact's vCard and strips the embedded photo from it
    public static String readVCard(ContextWrapper cw, Uri vcardUri){
        try {
            AssetFileDescriptor fd = cw.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
            if (fd == null) return "";
            FileInputStream fis = fd.createInputStream();
            // A known length sizes the buffer to the whole vCard; a reported length of 0 gives a
            // zero-size buffer, so read returns 0 at once and the result is empty.
            long len = fd.getLength();
            long MAX_BUF = 1024;
            // When the provider reports no length, the vCard is read 1024 bytes at a time.
            if (len == AssetFileDescriptor.UNKNOWN_LENGTH) len = MAX_BUF;
            byte[] bytes = new byte[(int)len];
            // Reads to the end of the stream, since one read call may return only part of it.
            ByteArrayOutputStream vcard = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = fis.read(bytes)) > 0) vcard.write(bytes, 0, bytesRead);
            fis.close();
            fd.close();
            // The bytes become text through the platform default charset.
            String vcardString = vcard.toString();
            int photoIdx = vcardString.indexOf("PHOTO;");
            if (photoIdx != -1) {
                // If a "=" followed by CRLF comes after PHOTO;, the end moves 2 past the "=", so
                // the cut ends with "=" and the carriage return.
                int photoEndIdx = vcardString.indexOf("=\r\n", photoIdx);
                if (photoEndIdx != -1) {
                    photoEndIdx += 2;
                } else {
                    // Otherwise it finds the first colon after PHOTO;, then the next colon from
                    // two characters past that, and ends one past the last CRLF start before it;
                    // e.g. "PHOTO;X:data\r\nTEL:1" gives colons at 7 and 17, CRLF at 12, end 13,
                    // so "PHOTO;X:data\r" is cut.
                    int vcIdx = vcardString.indexOf(":", photoIdx);
                    vcIdx = vcardString.indexOf(":", vcIdx + 2);
                    photoEndIdx = vcardString.lastIndexOf("\r\n", vcIdx);
                    ++photoEndIdx;
                }
                // String.replace removes every occurrence of that exact text, not only the one at
                // photoIdx.
                vcardString = vcardString.replace(vcardString.substring(photoIdx, photoEndIdx), "");
            }
            return vcardString;
        } catch (Exception e) {
            Toast.makeText(cw, R.string.unable_read_contact, Toast.LENGTH_LONG).show();
            return "";
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != RESULT_OK) {
            return;
        }

        // Request 4 is the scanner; its extras are copied unchanged, and the new intent has no
        // action, so BarDecodeActivity reads them as finished results.
        if (requestCode == 4) {
            Intent dec = new Intent(this, BarDecodeActivity.class);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    dec.putExtras(intent.getExtras());
                }
            }
            startActivity(dec);

        } else if (requestCode == 1) {
            try {
                // Request 1 is the contact picker; the picked contact's lookup key is appended to
                // the vCard content URI. Any RuntimeException from the query or cursor reads ends
                // in the unable_read_contact toast below.
                Cursor cursor = managedQuery(intent.getData(), null, null, null, null);
                cursor.moveToFirst();

                String vcardId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, vcardId);
                String vcardString = readVCard(this, vcardUri);
                // An empty vCard means it could not be read, which readVCard has already shown.
                if (vcardString.length() == 0) return;

                // The vCard text goes to ImageBarcodeActivity under the Context key, to be drawn
                // as a QR code.
                Intent makeBarcode = new Intent(this, ImageBarcodeActivity.class);
                makeBarcode.putExtra("Context", vcardString);
                makeBarcode.putExtra("Format", "QR_CODE");
                makeBarcode
                        .putExtra("FormatName",
                                getResources().getString(
                                        R.string.qrcode_vcard));
                startActivity(makeBarcode);
            } catch (RuntimeException e) {
                Toast.makeText(this, R.string.unable_read_contact, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 2) {
            // Request 2 is the image chooser; the picked URI is forwarded as EXTRA_STREAM with
            // ACTION_SEND, which BarDecodeActivity reads as an image to decode.
            if (intent != null) {
                Intent dec = new Intent(this, BarDecodeActivity.class);
                dec.setType("image/*");
                dec.setAction(Intent.ACTION_SEND);
                dec.putExtra(Intent.EXTRA_STREAM, intent.getData());
                startActivity(dec);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Ids from 1 up to formatLabels.length pick entry id-1 of both arrays, e.g. id 4 sends
        // EAN_13 with the fourth label. The fixed ids below are reached only when id minus 1 is
        // not less than formatLabels.length.
        if (item.getItemId() - 1 < formatLabels.length) {
            Intent intent = new Intent(this, InputActivity.class);

            intent.putExtra("Format", barcodeFormats[item.getItemId() - 1]);
            intent.putExtra("FormatName", formatLabels[item.getItemId() - 1]);

            startActivity(intent);
            return true;

        } else if (item.getItemId() == 101) {
            Intent intent = new Intent(this, InputActivity.class);
            intent.putExtra("Format", "QR_CODE");
            intent.putExtra("FormatName",
                    getResources().getString(R.string.qrcode));

            startActivity(intent);
            return true;
        } else if (item.getItemId() == 103) {
            ClipboardManager clip = (ClipboardManager) this
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // With no text on the clipboard nothing happens, yet the item still counts as handled.
            if (clip.hasText()) {
                String str = clip.getText().toString();

                Intent makeBarcode = new Intent(this, ImageBarcodeActivity.class);
                makeBarcode.putExtra("Context", str);
                makeBarcode.putExtra("Format", "QR_CODE");
                makeBarcode
                        .putExtra(
                                "FormatName",
                                getResources().getString(
                                        R.string.qrcode_clipboard));

                startActivity(makeBarcode);

            }
            return true;
        } else if (item.getItemId() == 104) {
            // Without the contacts permission it only asks for it; onRequestPermissionsResult
            // starts the picker under request 201 once it is granted.
            if (ContextCompat.checkSelfPermission(BarMakerActivity.this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BarMakerActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 201);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 1);

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(),
                            ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;

        } else if (item.getItemId() == 105) {
            // Scanner results come back under request 4.
            startActivityForResult(new Intent(this, ScannerActivity.class), 4);
            return true;

        } else if (item.getItemId() == 106) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // An untitled chooser for any image content; the pick comes back under request 2.
            startActivityForResult(Intent.createChooser(intent, null),
                    2);
            return true;

        } else if (item.getItemId() == 107) {
            Intent intent = new Intent(this, ScannerActivity.class);
            // These last two open the scanner with a flag extra and without a request code, so no
            // result comes back here.
            intent.putExtra("extra_is_clone", true);
            startActivity(intent);
            return true;

        } else if (item.getItemId() == 108) {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("extra_scan_to_pc", true);
            startActivity(intent);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }

        View adView = createBannerView();
        if (adView != null) {
            ((LinearLayout) findViewById(R.id.adcontainer)).addView(adView);
        }

        // Must be loaded before any context item is chosen, since onContextItemSelected indexes
        // it.
        formatLabels = getResources().getStringArray(R.array.barformats);
        Button qrCodeButton = (Button) findViewById(R.id.butQRCode);
        Button barcodeButton = (Button) findViewById(R.id.butBarcode);
        Button openCodeButton = (Button) findViewById(R.id.butMyBarcode);
        Button decButton = (Button) findViewById(R.id.butDecode);

        qrCodeButton.setOnClickListener(new QrCodeButtonClickListener(this));
        qrCodeButton.setOnCreateContextMenuListener(new QrCodeMenuCreateListener(this));

        barcodeButton.setOnClickListener(new BarcodeButtonClickListener(this));
        barcodeButton.setOnCreateContextMenuListener(new BarcodeMenuCreateListener(this));

        openCodeButton.setOnClickListener(new OpenBarcodeListClickListener(this));

        decButton.setOnClickListener(new DecodeButtonClickListener(this));
        decButton.setOnCreateContextMenuListener(new DecodeMenuCreateListener(this));

        TextView copyrightText = (TextView) findViewById(R.id.textCp);
        // R.string.cp is a format string filled with the current year.
        copyrightText.setText(String.format(
                getString(R.string.cp),
                Calendar.getInstance().get(Calendar.YEAR)));
        copyrightText.setOnClickListener(new CopyrightClickListener(this));

        requestRequiredPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.item_api:
                startActivity(new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://www.vendor.example/barmaker-scanner-api/")));
                break;

            case R.id.item_history:
                startActivity(new Intent(this, HistoryListActivity.class));
                break;

            case R.id.item_preferences:
                startActivity(new Intent(this, Preferences.class));
                break;

            case android.R.id.home:
                AboutActivity.launch(this);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            try {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 1);

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(),
                        ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }
}
