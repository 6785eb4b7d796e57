/*
 * Runs the scanner on a faked device: prepareCamera grants the camera permission, registers a back
 * camera and makes each beep playable, startCamera opens the camera as the texture view's surface
 * callback would, and feed hands the preview callback an NV21 frame drawn by qrFrame. Results
 * arrive after a frame is fed, so waitFor sleeps and idles the main looper until the expected
 * effect shows. The tests follow a scan back to the launcher and decode screen, bulk scanning,
 * answers to the SCAN action, the flash and camera-switch menu items, and DecodeHandler turning
 * frames by the stored camera orientation.
 */
package com.gallalio.android.barmaker.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gallalio.android.barmaker.BarDecodeActivity;
import com.gallalio.android.barmaker.BarMakerActivity;
import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * Beep players created during a test, in creation order; setUp registers the listener that
     * fills it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** An NV21 frame whose luminance plane holds the QR code of text, modules of size module at left, top. */
    static byte[] qrFrame(String text, int width, int height, int left, int top, int module) throws Exception {
        // Width and height 0 with no margin give one bit per module; "rotate" gives 21×21 modules,
        // so module 3 draws 63×63 pixels.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        // NV21 holds a full-size luminance plane followed by chroma at a quarter of that, so
        // w·h·3/2 bytes; for 200×120 that is 36000.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < matrix.getHeight() * module; y++) {
            for (int x = 0; x < matrix.getWidth() * module; x++) {
                if (matrix.get(x / module, y / module)) {
                    // Dark modules set luminance 0 at row top+y, column left+x; callers must
                    // choose left, top and module so the code fits inside width×height.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Idles the main looper until the condition holds or ten seconds pass. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop ends on the condition or the deadline without failing; the assertions after
        // each call report a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // The short sleep lets work on other threads progress before what they posted is run
            // on the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        prepareCamera();
        // JUnit makes a new instance per test, so each test starts with an empty players list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** A device with camera permission, a back camera and a playable beep. */
    static void prepareCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Every media source reports 100 ms length and no preparation delay, so the beep can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Opens the camera on the surface the texture view reports, as the system does once it is drawn. */
    static Camera startCamera(ScannerActivity scanner) {
        // A 480×640 portrait surface; the camera is opened from this callback, not during activity
        // setup.
        scanner.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        return scanner.getCameraManager().camera;
    }

    /** Hands the camera's preview callback a frame showing text. */
    static void feed(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code starts at 10,10 with 3-pixel modules inside the camera's current preview size.
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height, 10, 10, 3));
    }

    @Test
    public void cameraScanReturnsResultToLauncher() throws Exception {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        // The context item with id 105 starts the scanner for a result.
        launcher.onContextItemSelected(new RoboMenuItem(105));
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
        feed(startCamera(scanner), "hello scanner");
        waitFor(scanner::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("hello scanner", result.getStringExtra("extra_result"));
        assertEquals("QR_CODE", result.getStringExtra("extra_format"));
        // The scan is also appended to the history kept in the "BarMaker_history" preferences.
        assertTrue(scanner.getSharedPreferences("BarMaker_history", 0).getString("extra_history_data", "")
                .contains("hello scanner"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Delivering the result makes the launcher start BarDecodeActivity, which is built from
        // that intent to read the shown content.
        shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_OK, result);
        BarDecodeActivity decode = Robolectric.buildActivity(BarDecodeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals("hello scanner", ((TextView) decode.findViewById(R.id.textViewContent)).getText().toString());
    }

    @Test
    public void menuTurnsFlashOnAndSwitchesToTheFrontCamera() {
        // A second camera, id 1, facing front, is added before the activity starts so switching
        // has a target.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ScannerActivity scanner = Robolectric.setupActivity(ScannerActivity.class);
        Camera back = startCamera(scanner);
        // Torch is listed among the open back camera's supported modes before the flash item is
        // clicked; the item then sets FLASH_MODE_TORCH.
        shadowOf(back.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);

        shadowOf(scanner).clickMenuItem(R.id.item_flash_on_off);
        assertTrue(scanner.getCameraManager().isFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());

        // Switching releases the back camera, opens id 1 and restarts its preview with display
        // orientation 270, and the viewfinder is mirrored with scale −1.
        shadowOf(scanner).clickMenuItem(R.id.item_switch_camera);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, scanner.getCameraManager().getFacing());
        assertTrue(shadowOf(scanner.getCameraManager().camera).isPreviewing());
        assertEquals(270, scanner.getCameraManager().displayOrientation);
        assertEquals(-1f, scanner.getViewfinder().getScaleX(), 0f);
    }

    @Test
    public void bulkModeToastsEachScanAndKeepsScanning() throws Exception {
        // commit is synchronous, so bulk mode is stored before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BulkScanMode", true).commit();
        ScannerActivity scanner = Robolectric.setupActivity(ScannerActivity.class);
        Camera camera = startCamera(scanner);
        for (String text : new String[]{"first code", "second code"}) {
            feed(camera, text);
            // Waiting for the newest toast to end with this scan's text keeps the first toast from
            // satisfying the second pass.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(text));
            assertEquals(scanner.getString(R.string.msg_bulk_mode_scanned) + "\n" + text, ShadowToast.getTextOfLatestToast());
            assertFalse(scanner.isFinishing());
            // Moving the main looper clock on by two seconds runs messages posted with up to that
            // delay before the next frame is fed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        String history = scanner.getSharedPreferences("BarMaker_history", 0).getString("extra_history_data", "");
        assertTrue(history.contains("first code") && history.contains("second code"));
    }

    @Test
    public void scanActionAnswersWithScanResultExtras() throws Exception {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(scan, 0);
        // The SCAN action resolves to ScannerActivity through the manifest; the explicit class
        // name then lets Robolectric build it.
        assertEquals(ScannerActivity.class.getName(), info.activityInfo.name);
        scan.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name);

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        feed(startCamera(scanner), "12345 caller");
        waitFor(scanner::isFinishing);

        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // A SCAN caller gets its action echoed with extras under the SCAN_RESULT names; the level
        // is L, which QRCodeWriter uses when no level hint is given, as in qrFrame.
        assertEquals(scan.getAction(), result.getAction());
        assertEquals("12345 caller", result.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
        assertEquals("L", result.getStringExtra("extra_level"));
        assertEquals("L", result.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
        assertNotNull(result.getByteArrayExtra("SCAN_RESULT_BYTES"));
        // The first byte segment holds the text in ISO-8859-1, the byte-mode charset QRCodeWriter
        // uses by default.
        assertEquals("12345 caller", new String(result.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_0"), "ISO-8859-1"));
    }

    /**
     * A 200x120 landscape frame is turned upright by the camera orientation the activity keeps: the
     * finder patterns of a QR code in it must be found where that rotation puts them.
     */
    @Test
    public void decodeHandlerTurnsFramesByTheCameraOrientation() throws Exception {
        ScannerActivity scanner = Robolectric.setupActivity(ScannerActivity.class);
        int w = 200, h = 120, left = 20, top = 30, module = 3;
        byte[] frame = qrFrame("rotate", w, h, left, top, module);
        // "rotate" makes a 21-module code whose finder centres lie 3.5 modules in, 10.5 pixels at
        // module 3, and the far ones 17.5 modules in, 52.5 pixels; left and top are added.
        float[][] centres = {{left + 10.5f, top + 10.5f}, {left + 52.5f, top + 10.5f}, {left + 10.5f, top + 52.5f}};
        for (int orientation : new int[]{0, 90, 180, 270}) {
            List<ResultPoint> found = new ArrayList<>();
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) found::add);
            // The orientation field is set directly, and each pass gets a new DecodeHandler whose
            // point callback collects what it reports.
            scanner.getCameraManager().orientation = orientation;
            DecodeHandler handler = new DecodeHandler(scanner, hints);
            // handleMessage runs the decode on this thread; width and height travel as arg1 and
            // arg2, and each pass gets its own copy of the frame so what one decode does to its
            // buffer cannot reach the next.
            handler.handleMessage(Message.obtain(handler, R.id.decode, w, h, frame.clone()));
            for (float[] c : centres) {
                // Maps each centre into the turned frame: at 90 a point (x, y) goes to (h−y, x),
                // at 180 to (w−x, h−y), at 270 to (y, w−x); e.g. at 90 the top-left centre (30.5,
                // 40.5) lands at (79.5, 30.5).
                float x = orientation == 0 ? c[0] : orientation == 90 ? h - c[1] : orientation == 180 ? w - c[0] : c[1];
                float y = orientation == 0 ? c[1] : orientation == 90 ? c[0] : orientation == 180 ? h - c[1] : w - c[0];
                boolean hit = false;
                for (ResultPoint p : found) {
                    // A reported point within half a pixel on both axes counts as found.
                    hit |= Math.abs(p.getX() - x) < 0.5f && Math.abs(p.getY() - y) < 0.5f;
                }
                assertTrue("orientation " + orientation + " point " + x + "," + y + " in " + found, hit);
            }
        }
    }
}
