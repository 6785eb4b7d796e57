/*
 * Shows a barcode for a content string and format that come from an intent or saved state, and
 * lets the user save, share, print, decode, pin or add a logo to it. onStart reads preferences
 * into the rendering fields (size, colours, error level, caption options) and starts a background
 * task, and updateBarcodeBitmap turns those fields into barcodeBitmap through encodeBarcode. For
 * linear formats it then appends caption text. For two-dimensional formats with a picked image it
 * overlays a logo and keeps the plain copy in originalBitmap so the logo can be undone. onStop and
 * onActivityResult block on the running task before clearing barcodeTask, because startBarcodeTask
 * starts a new task only when that field is null.
 */
package com.gallalio.android.barmaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.gallalio.android.common.filedialog.FileChoiceActivity;
import com.gallalio.ssaobjia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageBarcodeActivity extends BaseAppActivity {
    private boolean transparent;
    /**
     * Either a QR level name such as "L" or "H", or for PDF417 a numeric string; encodeBarcode
     * converts it differently per format.
     */
    private String errorLevel;
    private int foregroundColor;
    private int backgroundColor;
    private boolean addText;
    /**
     * Requested encode width in pixels; onStart never leaves it below 200.
     */
    private int size;
    /**
     * Requested encode height: half of size for linear formats, equal to size otherwise.
     */
    private int imageSize;

    /**
     * format names a BarcodeFormat constant in any case (parseFormat falls back to QR_CODE);
     * formatName is only the display title and dialog hint.
     */
    String format, formatName;
    String content;
    /**
     * The image that is shown, saved, shared, printed and decoded; each update recycles the
     * previous one before replacing it.
     */
    Bitmap barcodeBitmap;

    /**
     * Uri of the picked logo; while it is non-null, updateBarcodeBitmap overlays the logo and
     * onStart forces level "H".
     */
    private Uri imageUri;
    /**
     * Copy of the barcode taken before the logo was drawn; non-null means a logo is shown and the
     * add-image menu item acts as undo.
     */
    private Bitmap originalBitmap = null;

    /**
     * Caption drawn under linear barcodes instead of the content when it is non-empty.
     */
    String customText = "";
    /**
     * True when the launching intent supplied CustomText, so onStart keeps it instead of reading
     * the preference; opening Preferences clears it again.
     */
    private boolean customTextSet = false;

    ImageView barcodeView;

    /**
     * Decodes the logo at roughly a seventh of the barcode width, paints a halo around its opaque
     * shape, and draws it centred on a mutable copy of the barcode. The input barcode is recycled,
     * so callers must keep only the returned bitmap. If decoding fails, the input comes back
     * unchanged and is not recycled. Example: a 700 px wide barcode gives logoSize 100.
     */
    @NonNull
    private Bitmap overlayLogo(Bitmap barcode, Uri uri, int backgroundColor, boolean transparent) {
        int logoSize = (int) Math.floor(barcode.getWidth() * 1.0f / 7.0f);
        // Sampling reduces only by an integer factor, so the logo can come out larger than
        // logoSize. A 350 px source with logoSize 100 gives a factor of 3, which the decoder may
        // round down to 2, leaving about 175 px.
        Bitmap decoded = decodeSampledBitmap(uri, logoSize, logoSize);
        if (decoded == null) return barcode;
        // A mutable ARGB_8888 copy is needed so the canvas can draw on it and so getPixel can be
        // compared against fully transparent pixels.
        Bitmap icon = decoded.copy(Bitmap.Config.ARGB_8888, true);
        decoded.recycle();

        // Integer division centres the logo; an odd difference leaves the extra pixel on the right
        // or bottom.
        int left = (barcode.getWidth() - icon.getWidth()) / 2;
        int top = (barcode.getHeight() - icon.getHeight()) / 2;

        final int w = icon.getWidth();
        final int h = icon.getHeight();
        Canvas iconCanvas = new Canvas(icon);
        // Collect the outline of the non-transparent area of the image
        Path outline = new Path();
        // Each opaque pixel with a transparent 4-neighbour is an edge pixel and adds a one-pixel
        // square to the path, so the halo follows the logo's shape. The scan costs one getPixel
        // call per pixel plus its neighbours.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (icon.getPixel(x, y) == Color.TRANSPARENT) continue;
                if (((x > 0) && (icon.getPixel(x - 1, y) == Color.TRANSPARENT)) ||
                        ((x < w - 1) && (icon.getPixel(x + 1, y) == Color.TRANSPARENT)) ||
                        ((y > 0) && (icon.getPixel(x, y - 1) == Color.TRANSPARENT)) ||
                        ((y < h - 1) && (icon.getPixel(x, y + 1) == Color.TRANSPARENT)))
                    outline.addRect(x - 1, y - 1, x, y, Path.Direction.CCW);
            }
        }
        // No outline found: frame the whole image instead
        if (outline.isEmpty()) {
            // Reached for a fully opaque logo such as a photo, and also for a fully transparent
            // one. Zero-height and zero-width rectangles along the top, bottom, left and right
            // edges only become visible because of the stroke width set below.
            for (int x = 0; x < w; x++) {
                outline.addRect(x - 1, 0, x, 0, Path.Direction.CCW);
                outline.addRect(x - 1, h - 2, x, h - 1, Path.Direction.CCW);
            }
            for (int y = 0; y < h; y++) {
                outline.addRect(0, y - 1, 0, y, Path.Direction.CCW);
                outline.addRect(w - 2, y - 1, w - 1, y, Path.Direction.CCW);
            }
        }
        Paint haloPaint = new Paint();
        haloPaint.setAntiAlias(true);
        // With a transparent background the background colour would be invisible, so white is used
        // to separate the logo from dark modules.
        int haloColor = transparent ? Color.WHITE : backgroundColor;
        haloPaint.setColor(haloColor);
        haloPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A stroke of 3 widens each one-pixel rectangle into a band around the edge, so the halo
        // extends past the logo outline.
        haloPaint.setStrokeWidth(3);
        iconCanvas.drawPath(outline, haloPaint);

        // The copy is made before barcode is recycled; drawing onto barcode itself is not possible
        // if its bitmap is immutable.
        Bitmap barcode2 = barcode.copy(barcode.getConfig(), true);
        Canvas result = new Canvas(barcode2);
        barcode.recycle();
        result.drawBitmap(icon, left, top, null);
        return barcode2;
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, the second decodes with sample factor
     * min(outWidth/reqWidth, outHeight/reqHeight). A 1200x800 image with 100x100 requested gives
     * min(12, 8) = 8. A factor of 0 or 1 decodes at full size. Any exception, including division
     * by zero when reqWidth is 0 (barcode under 7 px wide), yields null.
     */
    @Nullable
    private Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            stream = getContentResolver().openInputStream(uri);
            if (stream == null) return null;

            Rect outPadding = new Rect();
            BitmapFactory.decodeStream(stream, outPadding, options);

            // The bounds pass has consumed the stream, so the uri is opened again for the real
            // decode.
            stream.close();
            stream = getContentResolver().openInputStream(uri);

            int inSampleSize = Math.min(options.outWidth / reqWidth, options.outHeight / reqHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeStream(stream, outPadding, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Encodes contents with ZXing and converts the BitMatrix to a pixel array, using a layout
     * chosen per format. Returns null on any failure. When transparent is set, the background
     * becomes Color.TRANSPARENT and the bitmap uses ARGB_8888; otherwise it uses RGB_565.
     */
    public static Bitmap encodeBarcode(String contents, String format, String errorLevel,
                                       int width, int height, int foregroundColor, int backgroundColor, boolean transparent) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            BarcodeFormat bfmt = parseFormat(format);
            if (bfmt == BarcodeFormat.QR_CODE) {
                // errorLevel must be an ErrorCorrectionLevel constant name such as "L" or "H"; any
                // other string throws and the outer catch returns null.
                hints.put(EncodeHintType.ERROR_CORRECTION, Enum.valueOf(ErrorCorrectionLevel.class, errorLevel));
                // Pass the UTF-8 bytes through as ISO-8859-1 characters
                try {
                    // For example "é" is two UTF-8 bytes and becomes two Latin-1 characters, so a
                    // reader that decodes the byte data as UTF-8 recovers the original text.
                    contents = new String(contents.getBytes("UTF-8"), "ISO-8859-1");
                } catch (UnsupportedEncodingException ignored) {
                }
            } else if (bfmt == BarcodeFormat.PDF_417) {
                // PDF417 takes its error level as the raw preference string, for example "2".
                hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            }
            // The bitmap below is sized from the matrix dimensions, not from width and height
            // directly.
            BitMatrix result = new MultiFormatWriter().encode(contents, bfmt, width, height, hints);
            int renderWidth, renderHeight;
            renderWidth = result.getWidth();
            renderHeight = result.getHeight();
            int[] pixels;
            if (transparent) backgroundColor = Color.TRANSPARENT;
            if (bfmt == BarcodeFormat.DATA_MATRIX) {
                // Scale each module up and add a one-module quiet zone around the symbol
                int moduleWidth = width / renderWidth, moduleHeight = height / renderHeight;
                pixels = new int[moduleWidth * (renderWidth + 2) * moduleHeight * (renderHeight + 2)];
                for (int position = 0; position < pixels.length; position++) {
                    pixels[position] = backgroundColor;
                }
                // Starting and stopping one module in from each side leaves the outer ring in the
                // background colour as the quiet zone.
                for (int y = moduleHeight; y < moduleHeight * (renderHeight + 2) - moduleHeight; ++y) {
                    int offset = y * moduleWidth * (renderWidth + 2);
                    for (int x = moduleWidth; x < moduleWidth * (renderWidth + 2) - moduleWidth; ++x) {
                        if (result.get(x / moduleWidth - 1, y / moduleHeight - 1)) {
                            pixels[offset + x] = foregroundColor;
                        }
                    }
                }
                return Bitmap.createBitmap(pixels, moduleWidth * (renderWidth + 2), moduleHeight * (renderHeight + 2), transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            }
            if (isOneDimensional(bfmt)) {
                try {
                    // Add horizontal margins of a tenth of the width on each side
                    int w = (int) (renderWidth * 0.1), wm = renderWidth + w * 2;
                    pixels = new int[wm * renderHeight];
                    for (int position = 0; position < pixels.length; position++) {
                        pixels[position] = backgroundColor;
                    }
                    // A square request keeps the bars to the middle half by leaving a quarter of
                    // the rows blank at the top and bottom. renderHeight 128 draws rows 32 to 95.
                    // onStart always requests imageSize = size / 2 for linear formats, so only
                    // square callers such as createShortcut get this.
                    int hm = (width != height) ? 0 : renderHeight / 4;
                    for (int y = hm; y < renderHeight - hm; ++y) {
                        int offset = y * wm;
                        for (int x = w; x < wm - w; ++x) {
                            if (result.get(x - w, y)) pixels[offset + x] = foregroundColor;
                        }
                    }
                    return Bitmap.createBitmap(pixels, wm, renderHeight, transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // QR, PDF417 and Aztec matrices are copied one pixel per matrix cell, with no
                // added margin.
                pixels = new int[renderWidth * renderHeight];
                for (int y = 0; y < renderHeight; ++y) {
                    int offset = y * renderWidth;
                    for (int x = 0; x < renderWidth; ++x) {
                        if (result.get(x, y)) pixels[offset + x] = foregroundColor;
                        else pixels[offset + x] = backgroundColor;
                    }
                }
                return Bitmap.createBitmap(pixels, renderWidth, renderHeight, transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Case-insensitive lookup; an unknown name, or a null one (its NullPointerException is
     * caught), gives QR_CODE.
     */
    public static BarcodeFormat parseFormat(String format) {
        BarcodeFormat bfmt = BarcodeFormat.QR_CODE;
        try {
            bfmt = BarcodeFormat.valueOf(format.toUpperCase());
        } catch (Exception ignored) {
        }
        return bfmt;
    }

    /**
     * Every format other than these four two-dimensional ones is treated as linear and gets
     * margins and optional caption text.
     */
    public static boolean isOneDimensional(BarcodeFormat bfmt) {
        return !(bfmt == BarcodeFormat.QR_CODE || bfmt == BarcodeFormat.PDF_417 || bfmt == BarcodeFormat.DATA_MATRIX || bfmt == BarcodeFormat.AZTEC);
    }

    GenerateTask barcodeTask = null;

    /**
     * Synchronized so two callers cannot both see a null field. The call does nothing while a task
     * is recorded, so onStop and onActivityResult clear barcodeTask before a fresh task can start.
     */
    synchronized void startBarcodeTask() {
        if (barcodeTask == null) {
            barcodeTask = new GenerateTask(this);
            barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes barcodeBitmap as PNG, appending ".png" when missing and creating parent directories,
     * then asks the media scanner to index the file by broadcast and by MediaScannerConnection.
     * Returns false with a toast when storage is not mounted or writing throws, and returns false
     * without a toast when compress fails.
     */
    private boolean saveBitmap(String path) {
        final String extendPath;
        String r = Environment.getExternalStorageState();
        if (!r.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.ins_sd, Toast.LENGTH_LONG).show();
            return false;
        }
        // Only the part before the last slash is treated as a directory; a bare file name skips
        // directory creation.
        int idx = path.lastIndexOf("/");
        if (idx != -1) {
            String dirPath = path.substring(0, idx);
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) dirFile.mkdirs();
        }
        try {
            if (!path.toLowerCase().endsWith(".png")) {
                path += ".png";
            }
            extendPath = path;
            try (FileOutputStream out = new FileOutputStream(path)) {
                // PNG is lossless, so the quality value 90 has no effect.
                if (barcodeBitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(extendPath)));
                    sendBroadcast(scanFileIntent);
                    MediaScannerConnection.scanFile(this, new String[]{extendPath}, null, null);
                    return true;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Returns null on success and a message otherwise. A null result from encodeBarcode still
     * returns null and leaves barcodeBitmap null. Out-of-range array access reports the
     * invalid-character string; a string index error falls through to the invalid-content string;
     * anything else returns the exception's own message.
     */
    final String updateBarcodeBitmap() {
        int id = R.string.inv_content;
        try {
            if (barcodeBitmap != null) {
                if (!barcodeBitmap.isRecycled()) {
                    barcodeBitmap.recycle();
                }
                barcodeBitmap = null;
            }
            barcodeBitmap = encodeBarcode(content, format, errorLevel, size, imageSize, foregroundColor, backgroundColor, transparent);
            if (barcodeBitmap != null) {
                if (isOneDimensional(parseFormat(format))) {
                    if (addText) {
                        // An empty or null custom text falls back to the encoded content as the
                        // caption.
                        String text = (customText != null && !customText.equals("")) ? customText : content;
                        barcodeBitmap = addTextToPicture(barcodeBitmap, text, foregroundColor, backgroundColor, transparent);
                    }
                } else if (imageUri != null) {
                    // The copy is taken first because overlayLogo recycles its input; it is what
                    // the undo menu action restores.
                    originalBitmap = barcodeBitmap.copy(barcodeBitmap.getConfig(), true);
                    barcodeBitmap = overlayLogo(barcodeBitmap, imageUri, backgroundColor, transparent);
                }
            }
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            id = R.string.inv_char;
        } catch (StringIndexOutOfBoundsException ignored) {
        } catch (Exception e) {
            return e.getMessage();
        }
        return getString(id);
    }

    /**
     * Builds a launcher intent whose extras use the same keys onCreate reads back, and broadcasts
     * a legacy install-shortcut request with a 128x128 icon. The icon draws white modules on a
     * transparent background, because transparent replaces the black background. It uses level "2"
     * for PDF417 and "L" for everything else. An empty label does nothing.
     */
    public final void createShortcut(String label) {
        if (label == null || label.length() == 0) return;

        Intent intent = new Intent();
        intent.setClass(this, ImageBarcodeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("Format", format);
        intent.putExtra("FormatName", formatName);
        // The content travels under the key "Context", which is the key onCreate reads.
        intent.putExtra("Context", content);
        intent.putExtra("From_Shortcut", true);
        intent.putExtra("CustomText", customText);

        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(android.content.Intent.EXTRA_SHORTCUT_NAME, label);
        Bitmap bitmap = encodeBarcode(content, format, parseFormat(format) == BarcodeFormat.PDF_417 ? "2" : "L", 128, 128, Color.WHITE, Color.BLACK, true);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sendBroadcast(shortcutIntent);
    }

    /**
     * Request codes: 1 is the logo picker, 2 is the in-app file chooser returning a path, and 3 is
     * a document created through the system picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    imageUri = data.getData();
                    // onStart has already made the code without the logo, so it is made again
                    // with the logo and the highest level, once the running task is done.
                    errorLevel = "H";
                    try {
                        // get() blocks the main thread until the running task ends; clearing the
                        // field afterwards lets startBarcodeTask begin a new one.
                        if (barcodeTask != null) barcodeTask.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    barcodeTask = null;
                    startBarcodeTask();
                    break;
                case 2:
                    String path = data.getStringExtra("file_path");
                    if (saveBitmap(path)) {
                        // The suffix is appended again here only so the toast shows the name
                        // saveBitmap actually wrote.
                        if (!path.toLowerCase().endsWith(".png")) {
                            path += ".png";
                        }
                        Toast.makeText(this, getString(R.string.saved) + " " + path, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.no_saved, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 3:
                    final Uri uri = data.getData();
                    if (uri != null) {
                        // The PNG is written through the content resolver, so no storage
                        // permission is needed for this path.
                        try (OutputStream out = getContentResolver().openOutputStream(uri, "rw")) {
                            if (barcodeBitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                                Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, R.string.no_saved, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.no_saved, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Content comes from one of three sources: a shared text or vCard stream (always encoded as
     * QR), explicit Format/Context/FormatName extras from inside the app or a shortcut, or saved
     * instance state. A null content, or content longer than 10 * 1024 = 10240 characters, shows a
     * toast and finishes. Shortcut launches hide the up button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
        View banner = createBannerView();
        if (banner != null) ((LinearLayout) findViewById(R.id.adcontainer)).addView(banner);
        barcodeView = (ImageView) findViewById(R.id.image_barcode);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null) return;
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                format = "QR_CODE";
                formatName = getString(R.string.qrcode);
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    content = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (content == null && intent.getExtras() != null) {
                        Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                        // Content is read from EXTRA_STREAM only when the EXTRA_TEXT key is
                        // present but holds null.
                        if (uri != null) content = BarMakerActivity.readVCard(this, uri);
                    }
                }
            } else {
                if (intent.hasExtra("Format") && intent.hasExtra("Context") && intent.hasExtra("FormatName")) {
                    format = intent.getStringExtra("Format");
                    content = intent.getStringExtra("Context");
                    formatName = intent.getStringExtra("FormatName");
                    if (formatName.length() > 0) setTitle(formatName);
                    if (intent.hasExtra("From_Shortcut")) {
                        if (intent.getBooleanExtra("From_Shortcut", true) && bar != null) {
                            bar.setDisplayHomeAsUpEnabled(false);
                            bar.setHomeButtonEnabled(false);
                        }
                    }
                    if (intent.hasExtra("CustomText")) {
                        customTextSet = true;
                        customText = intent.getStringExtra("CustomText");
                    }
                }
            }
            if (content == null || content.length() > 10 * 1024) {
                Toast.makeText(this, R.string.encode_contents_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

        } else {
            // Only format and content are restored; formatName and customText are not set on this
            // path.
            format = savedInstanceState.getString("Format");
            content = savedInstanceState.getString("Content");
            if (content == null) return;
        }

        // ResultParser classifies the raw content and produces readable text for the info view.
        Result result = new Result(content, null, null, null);
        ParsedResult parsedResult = ResultParser.parseResult(result);
        TextView infoView = (TextView) findViewById(R.id.text_info);
        infoView.setText(parsedResult.getDisplayResult());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The view is cleared before recycling so it never draws a recycled bitmap.
     */
    @Override
    public void onDestroy() {
        barcodeView.setImageBitmap(null);
        super.onDestroy();
        if (originalBitmap != null) {
            if (!originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
        }
        if (barcodeBitmap != null) {
            if (!barcodeBitmap.isRecycled()) {
                barcodeBitmap.recycle();
                barcodeBitmap = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_add_image:
                // The first press picks a logo; a later press restores the pre-logo copy and
                // refreshes the menu so the icon switches back.
                if (barcodeBitmap != null) {
                    if (originalBitmap == null) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } else {
                        barcodeBitmap = originalBitmap;
                        originalBitmap = null;
                        imageUri = null;
                        barcodeView.setImageBitmap(barcodeBitmap);
                        supportInvalidateOptionsMenu();
                    }
                }
                return true;
            case R.id.item_save_image:
                // Lollipop and later use a document picker titled with the current time in
                // yyyy-MM-dd.HH.mm.ss form. If launching it throws, the code falls back to the
                // in-app file chooser, which needs write permission. That permission is requested
                // with code 300 and handled in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_TITLE, sdf.format(new Date()));
                        startActivityForResult(intent, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(this, FileChoiceActivity.class);
                            intent.putExtra("type", 1);
                            startActivityForResult(intent, 2);
                        } else {
                            Toast.makeText(this, R.string.write_storage_permission_prompt, Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                        }
                    }
                } else {
                    Intent intent = new Intent(this, FileChoiceActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 2);
                }
                return true;
            case R.id.item_share_image:
                File file = getExternalCacheDir();
                if (file == null) return true;
                // The image goes to a fixed share.png in the external cache, so each share
                // overwrites the previous file.
                String path = file.getAbsolutePath() + "/share.png";
                if (saveBitmap(path)) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // From Nougat on, a FileProvider content uri with a read grant is used,
                    // because exposing file uris to other apps throws there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri picUri = FileProvider.getUriForFile(this, "com.gallalio.android.barmaker.selfupdate.fileprovider", new File(path));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, picUri);
                    } else {
                        Uri fileUri = Uri.fromFile(new File(path));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareIntent.setType("image/png");
                    startActivity(Intent.createChooser(shareIntent, null));
                }
                return true;
            case R.id.item_save_to_list:
                EditText editText = new EditText(this);
                editText.setHint(formatName);
                // The dialog passes the activity and the text field to SaveDialogClickListener,
                // which handles the OK press.
                new AlertDialog.Builder(this)
                        .setView(editText)
                        .setTitle(com.gallalio.ssaobjia.R.string.file_name)
                        .setPositiveButton(android.R.string.ok, new SaveDialogClickListener(this, editText))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                return true;
            case R.id.item_print:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PrintHelper photoPrinter = new PrintHelper(this);
                    photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                    // The format string is used as the print job name, and the image is scaled to
                    // fit the page.
                    photoPrinter.printBitmap(format, barcodeBitmap);
                } else
                    Toast.makeText(this, R.string.print_version, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.item_details:
                // Unlike sharing, this falls back to the internal cache. The file uri goes to
                // BarDecodeActivity inside this app.
                File f = getExternalCacheDir();
                if (f == null) {
                    f = getCacheDir();
                    if (f == null) return true;
                }
                String p = f.getAbsolutePath() + "/share.png";
                if (saveBitmap(p)) {
                    Intent detailsIntent = new Intent(this, BarDecodeActivity.class);
                    detailsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    detailsIntent.setType("image/png");
                    detailsIntent.setAction(Intent.ACTION_SEND);
                    detailsIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p)));
                    startActivity(detailsIntent);
                }
                return true;
            case R.id.item_add_to_home:
                Result result = new Result(content, null, null, null);
                ParsedResult parsedResult = ResultParser.parseResult(result);
                // The parsed display text is both the hint and the default handed to
                // TextConfirmListener, presumably for an empty entry.
                final String defStr = parsedResult.getDisplayResult();
                final EditText et = new EditText(this);
                et.setMaxLines(1);
                et.setEllipsize(TextUtils.TruncateAt.END);
                et.setHint(defStr);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.shortcut_title)
                        .setView(et)
                        .setPositiveButton(android.R.string.ok, new TextConfirmListener(this, et, defStr))
                        .create().show();
                return true;
            case R.id.item_preferences:
                Intent intent = new Intent(this, Preferences.class);
                startActivity(intent);
                // Cleared so the next onStart reloads the caption from preferences, including any
                // change made on that screen.
                customTextSet = false;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The logo option is offered only for QR codes, and its icon reflects whether a logo is
     * currently applied.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.item_add_image).setVisible(parseFormat(format) == BarcodeFormat.QR_CODE);
        if (originalBitmap == null) {
            menu.findItem(R.id.item_add_image).setIcon(R.drawable.ic_action_add_picture);
        } else {
            menu.findItem(R.id.item_add_image).setIcon(R.drawable.ic_action_undo);
        }
        return true;
    }

    /**
     * Any single granted result for code 300 opens the file chooser with request code 2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 300) {
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, FileChoiceActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 2);
                    return;
                }
            }
        }
    }

    /**
     * Only format and content are saved, matching what onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Format", format);
        outState.putString("Content", content);
    }

    /**
     * Reads every rendering setting before starting generation, so returning from Preferences
     * redraws with the new values.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // A chosen logo forces the highest QR correction level so the code still reads with its
        // centre covered; onActivityResult sets the same level when the image is picked.
        errorLevel = imageUri != null ? "H" : p.getString("Error_Level", "L");
        // The PDF417 preference overrides the forced "H", since logos are offered only for QR
        // codes.
        if (parseFormat(format) == BarcodeFormat.PDF_417)
            errorLevel = p.getString("Error_Level_pdf417", "2");

        if (p.getBoolean("Auto_Size", true)) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Auto size uses 90% of the shorter screen side; a 1080x1920 display gives 972.
            size = Math.min(dm.widthPixels, dm.heightPixels);
            size = (int) (size * 0.9);
        } else {
            String string = p.getString("Size", "200");
            if (string != null) {
                size = Integer.parseInt(string);
            }
        }
        // The floor of 200 applies after both paths, so a smaller manual value or a tiny screen
        // still yields 200.
        if (size < 200) size = 200;

        if (isOneDimensional(parseFormat(format))) {
            // Example: size 972 gives a 972x486 request for linear formats.
            imageSize = size / 2;
        } else {
            imageSize = size;
        }

        if (!customTextSet) {
            customText = p.getString("CustomText", "");
        }

        addText = p.getBoolean("AddText", false);
        transparent = p.getBoolean("Transparent", false);
        foregroundColor = p.getInt("Color", Color.BLACK);
        backgroundColor = p.getInt("ColorBackground", Color.WHITE);
        // Clearing the view first avoids showing the old image while the new one is generated.
        barcodeView.setImageBitmap(null);
        startBarcodeTask();
    }

    /**
     * Blocks until the running task finishes, then clears the field so the next onStart can start
     * a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (barcodeTask != null) {
            try {
                barcodeTask.get();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                barcodeTask = null;
            }
        }
    }

    // Extends the bitmap by an eighth of its height and draws the text centred below it
    private static Bitmap addTextToPicture(Bitmap src, String text, int foregroundColor, int backgroundColor, boolean transparent) {
        // The source is recycled, so callers must use only the returned bitmap. Example: height
        // 400 gives a 50 px strip and a 50 px text size, with the text box centred in rows 400 to
        // 450. Text is not wrapped, so text wider than the bitmap is cut off at both sides.
        int width = src.getWidth();
        int height = src.getHeight();
        int targetHeight = height / 8;

        Bitmap tempBitmap = Bitmap.createBitmap(width, height + targetHeight, src.getConfig());
        Canvas cv = new Canvas(tempBitmap);

        // With transparency the new strip stays clear instead of taking the background colour.
        if (!transparent) cv.drawColor(backgroundColor);
        cv.drawBitmap(src, 0, 0, null);
        src.recycle();

        Paint paint = new Paint();
        paint.setColor(foregroundColor);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(targetHeight);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        float middleFix = (targetHeight - textHeight) / 2;
        // Subtracting middleFix and the descent from the strip bottom places the baseline so the
        // font's full box sits centred in the strip.
        float baseline = targetHeight - middleFix - fontMetrics.bottom + height;
        int textX = tempBitmap.getWidth() / 2;
        cv.drawText(text, textX, baseline, paint);
        return tempBitmap;
    }
}
