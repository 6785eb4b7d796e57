/*
 * Acts on a decoded result when its view is clicked, choosing by the activity's content type,
 * which is compared case-insensitively with ZXing's ParsedResultType names. Geo results open as a
 * map URI, URIs open in a viewer, ISBNs open a book search page, and any other type closes the
 * decode screen. Any failure while parsing or launching shows a short toast and is not rethrown.
 */
package com.gallalio.android.barmaker;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResultType;
import com.gallalio.ssaobjia.R;

final class DecodeResultClickListener implements View.OnClickListener {
    final BarDecodeActivity activity;

    DecodeResultClickListener(BarDecodeActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        // contentType must not be null, because equalsIgnoreCase is called on it.
        if (activity.contentType.equalsIgnoreCase(ParsedResultType.GEO.toString()))
        {
            try {
                // The geo branch parses resultText, while the URI and ISBN branches use content.
                Uri uri = Uri.parse(activity.resultText);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception ex) {
                // startActivity throws when no installed app can handle the intent; that case ends
                // up here.
                Toast.makeText(activity, R.string.unable_open_map, Toast.LENGTH_SHORT).show();
            }

        } else if (activity.contentType.equalsIgnoreCase(ParsedResultType.URI.toString()))
        {
            try {
                Uri uri = Uri.parse(activity.content);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(activity, R.string.unable_open_url, Toast.LENGTH_SHORT).show();
            }
        } else if (activity.contentType.equalsIgnoreCase(ParsedResultType.ISBN.toString()))
        {
            try {
                // The ISBN is appended as it is, so content 0123456789 gives
                // books.google.com/books?vid=ISBN0123456789.
                Uri uri = Uri.parse("https://books.google.com/books?vid=ISBN" + activity.content);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(activity, R.string.unable_search_book, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Types with no action of their own just close the screen.
            activity.finish();
        }
    }
}
