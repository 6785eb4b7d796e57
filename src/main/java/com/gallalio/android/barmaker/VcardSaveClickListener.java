/*
 * Writes the decoded vCard text to contact.vcf in the app's cache and asks another app to view it
 * as text/x-vcard. The external cache is tried first and the internal cache second; if neither is
 * available, the click does nothing. On Android N and later the file is shared through a
 * FileProvider content URI, and on earlier versions through a plain file URI. Any failure while
 * writing or launching shows a long toast with the import error and the exception's message.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.gallalio.ssaobjia.R;

import java.io.File;
import java.io.FileOutputStream;

final class VcardSaveClickListener implements DialogInterface.OnClickListener {
    final BarDecodeActivity activity;

    VcardSaveClickListener (BarDecodeActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which) {
        try {
            String fileName;

            File cacheDir = activity.getExternalCacheDir();

            if (cacheDir == null) {
                cacheDir = activity.getCacheDir();
                if (cacheDir == null) return;
            }

            fileName = cacheDir.getAbsolutePath() + "/contact.vcf";

            // Passing false truncates the file, so each save replaces the previous contact.vcf;
            // try-with-resources closes the stream even if the write throws.
            try (FileOutputStream outputStream = new FileOutputStream(fileName, false)) {
                // getBytes uses the platform's default charset.
                outputStream.write(activity.resultText.getBytes());
                outputStream.flush();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From N on, exposing a file URI to another app throws, so a content URI is used
            // instead; its authority must name a FileProvider configured for this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces every existing flag with the read grant, so the viewing app
                // can read the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(activity,
                        "com.gallalio.android.barmaker.selfupdate.fileprovider", new File(fileName));
                intent.setDataAndType(contentUri, "text/x-vcard");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(fileName)), "text/x-vcard");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity, activity.getString(R.string.import_error) + " " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
