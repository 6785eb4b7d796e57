/*
 * Shows the result of a barcode decode, which arrives either as finished scanner results in intent
 * extras or as an image URI that is loaded, downscaled, flattened onto white and decoded in the
 * background. Both paths fill the same fields (resultText, content, contentType, barType,
 * errorLevel) and end in showResult, which writes them to the views and invalidates the options
 * menu. onPrepareOptionsMenu then reveals at most one action matching contentType, and
 * onOptionsItemSelected acts on resultText or content for it. On the image path, result must be
 * set before applyDecodeResult runs.
 */
package com.gallalio.android.barmaker;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.gallalio.android.barmaker.scanner.ScannerActivity;
import com.gallalio.ssaobjia.R;

import java.io.InputStream;

public class BarDecodeActivity extends BaseAppActivity {

    /**
     * Starts DecodeTask on AsyncTask's thread pool executor instead of the default serial one, so
     * it does not wait behind other queued tasks; the method holds the activity's lock while it
     * starts the task.
     */
    private synchronized void decode() {
        new DecodeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decoded result for the image path; applyDecodeResult dereferences it directly, so it must be
     * non-null before that call.
     */
    Result result;
    /**
     * Raw decoded text, used by the map, URL and book search actions; content holds the parsed
     * display form that is shown, copied and shared.
     */
    String resultText;
    String content;
    /**
     * Starts as empty rather than null so the equalsIgnoreCase checks in showResult and
     * onPrepareOptionsMenu can run before any type is known.
     */
    String contentType = "";
    String barType;
    /**
     * Stays null unless a level arrives in the extras or the result metadata; null or empty hides
     * the error view in showResult.
     */
    String errorLevel;
    /**
     * Image loaded from the incoming URI; once onCreate finishes it refers to the opaque RGB_565
     * copy, not the decoded original.
     */
    Bitmap bitmap;


    /**
     * Copies the fields into the text views and relabels the ok button for GEO, URI or ISBN types;
     * any other type keeps the layout's label. Invalidating the menu at the end makes
     * onPrepareOptionsMenu run again against the contentType just shown.
     */
    final void showResult() {
        ((TextView) findViewById(R.id.textViewContent)).setText(content);
        ((TextView) findViewById(R.id.textViewContentType)).setText(contentType);
        ((TextView) findViewById(R.id.textViewBarType)).setText(barType);
        ((TextView) findViewById(R.id.textViewLevel)).setText(errorLevel);
        if (errorLevel == null || errorLevel.length() == 0) {
            findViewById(R.id.textViewError).setVisibility(View.GONE);
        }
        Button btn = (Button)findViewById(R.id.ok);
        // Type names are compared case-insensitively with the ParsedResultType constant names, so
        // "URI" or "uri" both select the open_url label.
        if (contentType.equalsIgnoreCase(ParsedResultType.GEO.toString())) {
            btn.setText(getString(R.string.open_map));
        } else if (contentType.equalsIgnoreCase(ParsedResultType.URI.toString())) {
            btn.setText(getString(R.string.open_url));
        } else if (contentType.equalsIgnoreCase(ParsedResultType.ISBN.toString())) {
            btn.setText(getString(R.string.search_book));
        }
        supportInvalidateOptionsMenu();
    }

    // Fills the fields from the decoded result and shows them
    static void applyDecodeResult(BarDecodeActivity activity) {
        // The raw text is kept apart from content because the parsed display form can differ from
        // it, and the options handlers parse resultText as a URI.
        activity.resultText = activity.result.getText();
        // ResultParser classifies the text into a type such as URI, GEO, ISBN or ADDRESSBOOK; its
        // display form becomes content.
        ParsedResult parsedResult = ResultParser.parseResult(activity.result);
        activity.content = parsedResult.getDisplayResult();
        activity.contentType = parsedResult.getType().toString();
        activity.barType = activity.result.getBarcodeFormat().toString();
        // If metadata is null or lacks the level, errorLevel keeps its previous value, null on a
        // fresh activity, and showResult then hides the error view.
        if (activity.result.getResultMetadata() != null
                && activity.result.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL)) {
            activity.errorLevel = (String) activity.result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
        }
        activity.showResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.decode);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The banner view is optional; when createBannerView returns null nothing is added.
        View adView = createBannerView();
        if (adView != null) {
            ((LinearLayout) findViewById(R.id.adcontainer)).addView(adView);
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Both click listeners are attached before the branch, so either path has them.
        findViewById(R.id.imageViewBar).setOnClickListener(new ShareClickListener(this));
        String action = intent.getAction();
        findViewById(R.id.ok).setOnClickListener(new DecodeResultClickListener(this));
        // An explicit intent built from scanner results carries no action, as in
        // BarMakerActivity's request code 4 handler, which is what routes it here.
        if (action == null) {
            setTitle(R.string.result_of_scanning);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                errorLevel = extras.getString("extra_level");
                resultText = extras.getString("extra_result");
                content = extras.getString("extra_content");
                // The default keeps contentType non-null when extra_type is missing or mapped to
                // null.
                contentType = extras.getString("extra_type", "");
                barType = extras.getString("extra_format");
                Bitmap barcodeImage = null;
                if (extras.containsKey("extra_bitmap")) {
                    byte[] rawBitmap = extras.getByteArray("extra_bitmap");
                    if (rawBitmap != null) {
                        barcodeImage = ScannerActivity.decodeBitmap(rawBitmap);
                    }
                }
                // No scanned image passed, so render the code from its content
                if (barcodeImage == null) {
                    // The 64x64 preview is encoded from the raw text and format alone, so it can
                    // differ from the scanned image.
                    barcodeImage = ImageBarcodeActivity.encodeBarcode(resultText, barType, errorLevel, 64, 64, Color.BLACK, Color.TRANSPARENT, true);
                }
                if (barcodeImage != null) {
                    ((ImageView) findViewById(R.id.imageViewBar)).setImageBitmap(barcodeImage);
                }
            }
            // Runs even when extras is null, showing null fields and an empty type.
            showResult();
        } else {

            // ACTION_SEND carries the image as EXTRA_STREAM and ACTION_VIEW as the data URI; any
            // other action leaves uri null and the activity finishes.
            Uri uri = null;
            if (action.equals(Intent.ACTION_SEND)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                }
            } else if (action.equals(Intent.ACTION_VIEW)) {
                uri = intent.getData();
            }

            if (uri == null) {
                finish();
                return;
            }

            try {
                InputStream imageStream = getContentResolver().openInputStream(uri);
                if (imageStream != null) {
                    // First pass reads only the bounds to choose a sample size
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    BitmapFactory.decodeStream(imageStream, null, opts);

                    final int height = opts.outHeight;
                    final int width = opts.outWidth;
                    int inSampleSize = 1;
                    // When either side exceeds 800 px, each side's ratio to 800 is rounded and the
                    // smaller is used; e.g. 2000 by 1200 gives round(2.5)=3 and round(1.5)=2, so
                    // inSampleSize is 2 and the image loads at about 1000 by 600. Images up to 800
                    // px on both sides load at full size.
                    if (height > 800 || width > 800) {
                        final int heightRatio = Math.round((float) height / 800);
                        final int widthRatio = Math.round((float) width / 800);
                        inSampleSize = Math.min(heightRatio, widthRatio);
                    }
                    opts.inSampleSize = inSampleSize;
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    // The bounds pass has consumed the stream, so it is closed and the URI
                    // reopened for the full decode.
                    imageStream.close();
                    imageStream = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
                    imageStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Null here covers a null stream, a failed decode and any exception caught above.
            if (bitmap == null) {
                finish();
                return;
            }

            // Draw onto a white background so transparent areas decode correctly
            Bitmap opaqueBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas tempCanvas = new Canvas(opaqueBitmap);
            tempCanvas.drawColor(Color.WHITE);
            tempCanvas.drawBitmap(bitmap, 0, 0, null);
            // The original is recycled once drawn, and the field now points at the copy, so later
            // readers of bitmap see the opaque version.
            bitmap.recycle();
            bitmap = opaqueBitmap;

            ((ImageView) findViewById(R.id.imageViewBar))
                    .setImageBitmap(bitmap);
            // Decoding starts only after the image view has been set.
            decode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_dec, menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem mi = menu.getItem(i);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_copy: {
                TextView contentsTextView = (TextView) findViewById(R.id.textViewContent);
                CharSequence scanResult = contentsTextView.getText();
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Uses the deprecated text-only clipboard call, which the annotation on this
                // method silences.
                clipboard.setText(scanResult);
                Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
                break;
            }

            case R.id.item_geo: {
                // The map item only acts on GEO results; for any other type it does nothing but
                // still counts as handled.
                if (contentType.equalsIgnoreCase(ParsedResultType.GEO.toString())) {
                    try {
                        // A failure to parse the URI or to find an app for it shows
                        // unable_open_map instead of ending the activity.
                        Uri geo = Uri.parse(resultText);
                        startActivity(new Intent(
                                android.content.Intent.ACTION_VIEW, geo));
                    } catch (Exception ex) {
                        Toast.makeText(this, R.string.unable_open_map, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case R.id.item_search: {
                try {
                    // The raw text is appended after "ISBN" in a fixed book search URL; a failure
                    // to start it shows unable_search_book.
                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("https://books.google.com/books?vid=ISBN" + resultText)));
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.unable_search_book, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.item_url: {
                try {
                    Uri url = Uri.parse(resultText);
                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, url));
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.unable_open_url, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.item_add_contact: {
                // Asks before importing; only the yes button acts, through VcardSaveClickListener,
                // and no does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.import_prompt)
                        .setPositiveButton(android.R.string.yes, new VcardSaveClickListener(this))
                        .setNegativeButton(android.R.string.no, null).create().show();

                break;
            }

            case R.id.item_share: {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);

                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
                break;
            }

            // Up navigation only closes this activity.
            case android.R.id.home: {
                finish();
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // contentType is "" when the scanner extras omit extra_type, so no item is shown.
        if (this.contentType != null) {
            if (this.contentType.equalsIgnoreCase(ParsedResultType.ADDRESSBOOK.toString())) {
                menu.findItem(R.id.item_add_contact).setVisible(true);
            } else if (this.contentType.equalsIgnoreCase(ParsedResultType.GEO.toString())) {
                menu.findItem(R.id.item_geo).setVisible(true);
            } else if (this.contentType.equalsIgnoreCase(ParsedResultType.URI.toString())) {
                menu.findItem(R.id.item_url).setVisible(true);
            } else if (this.contentType.equalsIgnoreCase(ParsedResultType.ISBN.toString())) {
                menu.findItem(R.id.item_search).setVisible(true);
            }
        }
        return true;
    }
}
