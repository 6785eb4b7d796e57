/*
 * Scans barcodes from the built-in camera, through CameraManager and a CaptureHandler, or from a
 * USB video camera managed with USBMonitor and UVCCamera. Decoding uses one shared
 * MultiFormatReader. A decoded Result reaches handleResult, which saves history and beeps. It then
 * opens a clone screen, pushes JSON to a local WebServer, toasts in bulk mode, or returns the scan
 * to the caller. The built-in preview starts only with camera permission and once surfaceReady is
 * true. onStart and onStop open and release both camera paths and the display listener.
 */
package com.gallalio.android.barmaker.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IErrorCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.gallalio.android.barmaker.HistoryListActivity;
import com.gallalio.android.barmaker.ImageBarcodeActivity;
import com.gallalio.android.barmaker.Toaster;
import com.gallalio.android.barmaker.scanner.camera.CameraManager;
import com.gallalio.ssaobjia.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScannerActivity extends AppCompatActivity implements CameraDialog.CameraDialogParent{
    private final CameraManager cameraManager = new CameraManager();
    /**
     * Read from the "extra_is_clone" extra. When true, handleResult beeps without saving history
     * and hands the text to ImageBarcodeActivity.
     */
    private boolean cloneMode = false;
    private CaptureHandler cameraHandler;
    /**
     * Non-null only when the activity is launched with "extra_scan_to_pc". Results then go to this
     * server instead of back to the caller.
     */
    private WebServer pcServer;
    /**
     * Either 0 or 1, toggled by the switch-camera menu item. A value of 1 mirrors the viewfinder
     * and shifts displayOrientation by 180 degrees in every rotation case.
     */
    private int cameraId = 0;

    /**
     * Returns null for an empty array. Otherwise it returns BitmapFactory's result, which is
     * itself null when the bytes don't decode.
     */
    public static Bitmap decodeBitmap(byte[] src){
        if(src.length > 0){
            return BitmapFactory.decodeByteArray(src, 0, src.length);
        }

        return null;
    }

    /**
     * Binarizes the luminance with HybridBinarizer and decodes with whatever hints were last set
     * on the reader, which decodeWithState reuses. Returns null when no barcode is found.
     */
    @Nullable
    Result decodeSource(LuminanceSource source){
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result;
        try {
            result = barcodeReader.decodeWithState(bitmap);
        } catch (NotFoundException e) {
            result = null;
        }
        return result;
    }

    /**
     * Does nothing without camera permission or when the camera is already open, so repeated calls
     * from onStart, the permission result and the menu have no further effect. Errors while
     * opening are logged and swallowed. updateDisplayOrientation still runs, and it returns early
     * when the camera did not open.
     */
    void startPreview(@NonNull SurfaceTexture surface) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if(cameraManager.isOpen()){
            return;
        }

        try{
            cameraManager.open(surface, cameraId);
            // The handler is created once and reused. stopCamera quits it and clears the field so
            // the next start builds a fresh one.
            if(cameraHandler == null){
                cameraHandler = new CaptureHandler(this, cameraManager);
            }
        }
        catch(Exception e){
            Log.e("initCamera", "error");
        }

        updateDisplayOrientation();
    }

    /**
     * True only when a UVC camera is attached and the exact width and height appear in
     * supportedSizes. It is false before updateSupportedSizes has filled the list.
     */
    boolean isSizeSupported(int width, int height){
        if(supportedSizes != null && uvcCamera != null){
            for(Size size : (List<Size>) supportedSizes){
                if(size.width == width && size.height == height){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares against the attached UVC camera's device and gives false when either side is null.
     */
    boolean isCurrentDevice(UsbDevice device){
        if(device != null && uvcCamera != null){
            return device.equals(uvcCamera.getDevice());
        }
        return false;
    }

    private Toolbar createToolbar(){
        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark));
        toolbar.setTitle(R.string.scanning);
        toolbar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        return toolbar;
    }

    /**
     * Runs only on devices with USB host support. It limits the reader to 1D, QR and Data Matrix
     * formats and routes candidate points to the viewfinder. It then creates the monitor filtered
     * by the video_device_filter resource. Without USB host, usbMonitor stays null and onStart,
     * onStop and onDestroy skip it.
     */
    private void setupUsbMonitor(){
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

            formats.addAll(BarcodeFormats.oneDFormats);
            formats.addAll(BarcodeFormats.qrFormats);
            formats.addAll(BarcodeFormats.dataMatrixFormats);

            Map<DecodeHintType,Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultCallback(viewfinder));

            barcodeReader.setHints(hints);

            usbMonitor = new USBMonitor(this, deviceConnectListener);
            List<DeviceFilter> list = DeviceFilter.getDeviceFilters(this, R.xml.video_device_filter);
            usbMonitor.setDeviceFilter(list);
        }
    }

    /**
     * Request code 200 must match the check in onRequestPermissionsResult. If permission is
     * already granted, USB setup happens here directly; otherwise it happens after the grant.
     */
    final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
        } else {
            setupUsbMonitor();
        }
    }

    /**
     * Leaves supportedSizes unchanged when no UVC camera is attached.
     */
    void updateSupportedSizes(){
        if(uvcCamera != null){
            supportedSizes = uvcCamera.getSupportedSizeList();
            // If the parsed list comes back empty, the raw size descriptor is parsed assuming
            // YUYV. Either list is then sorted in SizeAreaComparator's order.
            if(supportedSizes.size() == 0){
                // fall back to parsing the raw size descriptor as YUYV
                String supportedSize = uvcCamera.getSupportedSize();
                supportedSizes = UVCCamera.getSupportedSize(UVCCamera.FRAME_FORMAT_YUYV, supportedSize);
            }
            Collections.sort(supportedSizes, new SizeAreaComparator(this));
        }
    }

    /**
     * The built-in preview starts only once surfaceReady is true. The options menu is refreshed
     * either way so the switch and flash items follow the current camera state.
     */
    final void updatePreview(){
        SurfaceTexture surface = textureView.getSurfaceTexture();
        if(surfaceReady)
            startPreview(surface);
        supportInvalidateOptionsMenu();
    }

    /**
     * Quits and drops the capture handler first, then stops the preview and closes the camera.
     * Parts that are not open are skipped, so it can run both from onStop and when switching
     * cameras.
     */
    final void stopCamera(){
        if (cameraHandler != null) {
            cameraHandler.quit();
            cameraHandler = null;
        }
        if(cameraManager.isOpen()){
            cameraManager.stopPreview();
            cameraManager.close();
        }
    }

    /**
     * Sets the preview rotation, records a displayOrientation for camera 0 or camera 1, mirrors
     * the viewfinder for camera 1, and sizes the texture and viewfinder to the preview. It returns
     * early if the camera, its parameters or its preview size are missing.
     */
    final void updateDisplayOrientation(){
        if(!cameraManager.isOpen()) {
            return;
        }

        Camera.Parameters cparams = cameraManager.getParameters();
        if(cparams == null){
            return;
        }

        Camera.Size camSize = cparams.getPreviewSize();

        if(camSize == null){
            return;
        }

        Configuration configuration = getResources().getConfiguration();
        // A display reporting ROTATION_0 while the configuration is landscape is handled as
        // ROTATION_90, so the preview is not turned by 90 degrees.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if(rotation == Surface.ROTATION_0 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            rotation = Surface.ROTATION_90;
        }

        // Example: at ROTATION_0 with cameraId 1, the preview is rotated 90 degrees,
        // displayOrientation becomes 270 and the viewfinder is flipped horizontally.
        switch (rotation) {
            case Surface.ROTATION_0:
                cameraManager.camera.setDisplayOrientation(90);
                cameraManager.displayOrientation = cameraId == 0 ? 90 : 270;
                break;
            case Surface.ROTATION_90:
                cameraManager.camera.setDisplayOrientation(0);
                cameraManager.displayOrientation = cameraId == 0 ? 0 : 180;
                break;
            case Surface.ROTATION_180:
                cameraManager.camera.setDisplayOrientation(270);
                cameraManager.displayOrientation = cameraId == 0 ? 270 : 90;
                break;
            case Surface.ROTATION_270:
                cameraManager.camera.setDisplayOrientation(180);
                cameraManager.displayOrientation = cameraId == 0 ? 180 : 0;
                break;
        }

        if(cameraId == 0){
            viewfinder.setScaleX(1);
            viewfinder.setScaleY(1);
        }
        else{
            viewfinder.setScaleX((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? -1 : 1);
            viewfinder.setScaleY(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? -1 : 1);
        }

        // In the upright rotations, 0 and 180, width and height are swapped. For example, a
        // 1280x720 preview gives an aspect ratio of 720/1280 = 0.5625 and a viewfinder preview
        // size of 720x1280.
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
            textureView.setAspectRatio(camSize.height / (float) camSize.width);
            viewfinder.setPreviewSize(camSize.height, camSize.width);
        }
        else{
            textureView.setAspectRatio(camSize.width / (float) camSize.height);
            viewfinder.setPreviewSize(camSize.width, camSize.height);
        }
    }

    AspectRatioFillTextureView textureView;
    ViewfinderView viewfinder;
    /**
     * Must be true before updatePreview will start the built-in camera; onCreate resets it to
     * false.
     */
    boolean surfaceReady;
    USBMonitor usbMonitor;
    UVCCamera uvcCamera;
    Surface surface;
    /**
     * Raw list of UVC Size values, filled by updateSupportedSizes and read by isSizeSupported. It
     * is null until the first fill.
     */
    List supportedSizes;
    int previewWidth = 1280, previewHeight = 720;
    final ScanResultHandler resultHandler = new ScanResultHandler(this);

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new SurfaceListener(this);

    /**
     * Takes the camera out of the field first, then removes the button callback, stops the preview
     * and destroys it, ignoring any exception. The field ends up null either way. The preview
     * surface is released even when no camera was attached.
     */
    final synchronized void releaseUvcCamera() {
        if (uvcCamera != null) {
            final UVCCamera camera = uvcCamera;
            uvcCamera = null;
            try {
                camera.setButtonCallback(null);
                camera.stopPreview();
                camera.destroy();
            } catch (final Exception ignored) {
            } finally {
                uvcCamera = null;
            }
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    final ViewfinderView getViewfinder(){
        return viewfinder;
    }

    private final DisplayManager.DisplayListener displayListener = new DisplayListener(this);

    /**
     * decodeSource decodes with this reader, and setupUsbMonitor sets its format and result-point
     * hints.
     */
    final MultiFormatReader barcodeReader = new MultiFormatReader();
    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new UsbDeviceListener(this);
    final IErrorCallback errorCallback = new UvcErrorCallback(this);
    final IFrameCallback frameCallback = new FrameDecodeCallback(this);

    @Override
    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
    }

    /**
     * On Lollipop and later it tries the device's own product name, then the control block's;
     * before Lollipop it uses only the control block's. If the name is still empty or blank, it
     * builds an ID string. For example, vendor 0xAB and product 0x5 give USB\VID_00AB&PID_0005.
     */
    public final String getDeviceName(UsbDevice device){
        String name = "";
        USBMonitor.UsbControlBlock ctrlBlock = usbMonitor == null ? null : usbMonitor.getUsbControlBlock(device);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            name = device.getProductName();
            if (TextUtils.isEmpty(name) || (name != null && name.trim().isEmpty())) {
                if (ctrlBlock != null) {
                    name = ctrlBlock.getProductName();
                }
            }
        }
        else if(ctrlBlock != null){
            name = ctrlBlock.getProductName();
        }

        if (TextUtils.isEmpty(name) || (name != null && name.trim().isEmpty()))
            name = String.format("USB\\VID_%04X&PID_%04X", device.getVendorId(), device.getProductId());
        return name;
    }

    /**
     * Parses the raw result into display content and type and reads the error correction level
     * when present, else an empty string. It then takes one of four exits. Any exception,
     * including from parsing or JSON, is shown as a long toast.
     */
    public final void handleResult(Result rawResult, Bitmap barcode) {
        try {
            ParsedResult result = ResultParser.parseResult(rawResult);
            String content = result.getDisplayResult();
            String typeStr = result.getType().toString();
            String formatName = rawResult.getBarcodeFormat().toString();
            String level = rawResult.getResultMetadata() != null && rawResult.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL) ? (String) rawResult.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL) : "";
            boolean historySaved = false;

            // In clone mode saveHistory is never called, but the beep still plays. Otherwise the
            // beep plays only when saveHistory returns true.
            if(cloneMode || HistoryListActivity.saveHistory(this, content, rawResult.getText(), typeStr, formatName, level)){
                historySaved = true;
            }

            if(historySaved){
                // A new BeepManager is created for each result; it sounds only when the ringer is
                // in normal mode.
                BeepManager beepManager = new BeepManager(this);
                beepManager.playBeep();
            }

            // Clone mode takes precedence over the PC server and bulk mode, and it ends this
            // activity.
            if(cloneMode){
                Intent i = new Intent(this, ImageBarcodeActivity.class);
                i.putExtra("Context", rawResult.getText());
                i.putExtra("Format", formatName);
                i.putExtra("FormatName", getString(R.string.clone));
                startActivity(i);
                finish();
                return;
            }

            // With the PC server set, each result is handed to it as a JSON string and the
            // activity stays open for further scans.
            if(pcServer != null){
                JSONObject jObject = new JSONObject();
                jObject.put("timestamp", rawResult.getTimestamp());
                jObject.put("content", content);
                jObject.put("format", formatName);
                jObject.put("type", typeStr);
                pcServer.setScanData(jObject.toString());
                return;
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean bulk = settings.getBoolean("BulkScanMode", false);
            // Bulk mode is read from the default preferences. It shows a toast and leaves the
            // activity open for the next scan.
            if(bulk){
                Toaster.show(this, getString(R.string.msg_bulk_mode_scanned) + '\n' + content, Toast.LENGTH_SHORT);
            }
            else{
                // The return intent reuses the launching intent's action. It carries the app's own
                // extra_ keys in a bundle and the SCAN_RESULT extras alongside.
                Intent returnIntent = new Intent(getIntent().getAction());
                Bundle bundle = new Bundle();
                bundle.putString("extra_result", rawResult.getText());
                bundle.putString("extra_content", content);
                bundle.putString("extra_type", typeStr);
                bundle.putString("extra_format", formatName);
                bundle.putString("extra_level", level);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The snapshot is compressed to JPEG at quality 50 into extra_bitmap, and
                // decodeBitmap can turn those bytes back into a Bitmap.
                barcode.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                bundle.putByteArray("extra_bitmap", outputStream.toByteArray());

                returnIntent.putExtras(bundle);
                returnIntent.putExtra(Intent.EXTRA_TEXT, content);
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                returnIntent.putExtra("SCAN_RESULT", rawResult.toString());
                returnIntent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
                byte[] rawBytes = rawResult.getRawBytes();
                if (rawBytes != null && rawBytes.length > 0) {
                    returnIntent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }

                // Metadata extras are optional. Any exception while reading them is ignored, so
                // the result is still returned.
                try {
                    Map metadata = rawResult.getResultMetadata();
                    if (metadata != null) {
                        if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION) && metadata.get(ResultMetadataType.UPC_EAN_EXTENSION) != null) {
                            returnIntent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(ResultMetadataType.UPC_EAN_EXTENSION).toString());
                        }

                        Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
                        if (orientation != null) {
                            returnIntent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                        }

                        String ecLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                        if (ecLevel != null) {
                            returnIntent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel);
                        }

                        // Each byte segment becomes its own numbered extra:
                        // SCAN_RESULT_BYTE_SEGMENTS_0, _1 and so on.
                        Iterable iter = (Iterable) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                        if (iter != null) {
                            int i = 0;
                            for(byte[] bs : (Iterable<byte[]>) iter){
                                returnIntent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i++, bs);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } catch (Exception e) {
            Toaster.show(this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    public final void redrawViewfinder() {
        viewfinder.invalidate();
    }

    final CameraManager getCameraManager() {
        return cameraManager;
    }

    public final Handler getHandler() {
        return cameraHandler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detaches the action bar first, then removes the old toolbar view and installs a freshly
        // built one with the home button enabled.
        LinearLayout p = (LinearLayout) findViewById(R.id.tb_toolbar);
        setSupportActionBar(null);
        p.removeAllViews();
        Toolbar toolbar = createToolbar();
        p.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceReady = false;

        setContentView(R.layout.scanner);
        LinearLayout p = (LinearLayout) findViewById(R.id.tb_toolbar);
        Toolbar toolbar = createToolbar();
        p.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);
        textureView = (AspectRatioFillTextureView)findViewById(R.id.surface_camera);
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        Intent intent = getIntent();
        if(intent == null){
            return;
        }

        // When the clone extra is present, the scan-to-PC extra is not looked at.
        if(intent.hasExtra("extra_is_clone")){
            cloneMode = intent.getBooleanExtra("extra_is_clone", false);
        }
        else if(intent.getBooleanExtra("extra_scan_to_pc", false)){
            TextView server = (TextView)findViewById(R.id.server_view);
            pcServer = new WebServer(this);
            // If the server fails to start, the prompt text is left unset but the view is still
            // shown.
            if(pcServer.startServer()){
                String url = pcServer.getUrl();
                server.setText(String.format(getString(R.string.server_prompt), url));
            }

            server.setVisibility(View.VISIBLE);
        }

        // Runs after the views are found because setupUsbMonitor hands the viewfinder to the
        // reader's result-point callback.
        checkCameraPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_scan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The monitor was already unregistered in onStop; here it is destroyed and cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(pcServer != null){
            pcServer.stopServer();
        }
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_flash_on_off:
                // Acts on the built-in camera only; onPrepareOptionsMenu disables this item while
                // a USB camera is attached.
                cameraManager.setFlashOn(!cameraManager.isFlashOn());
                break;
            case R.id.item_switch_camera:
            {
                // Without a USB camera, it flips between camera 0 and 1 and closes the current
                // one. With a USB camera attached, it releases that camera instead. In both cases
                // updatePreview then opens the built-in camera.
                if(uvcCamera == null) {
                    cameraId = cameraId == 0 ? 1 : 0;
                    stopCamera();
                }
                else{
                    releaseUvcCamera();
                }
                updatePreview();
            }
            break;
            case R.id.item_usb_device:
            {
                // Passes the attached USB camera, if any, to the dialog. This case returns the
                // superclass result and skips the menu refresh below.
                ArrayList<UsbDevice> devices = new ArrayList<>();
                if(uvcCamera != null){
                    devices.add(uvcCamera.getDevice());
                }
                CameraDialog.showDialog(this, false, devices);
            }
            return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }

        supportInvalidateOptionsMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The switch item is enabled with a USB camera or with at least two built-in cameras. The
        // flash item is enabled only with no USB camera and at least one built-in camera. The
        // flash-off icon is shown while the flash is on.
        super.onPrepareOptionsMenu(menu);

        if(Camera.getNumberOfCameras() == 0) {
            menu.findItem(R.id.item_switch_camera).setEnabled(false);
        }
        else {
            menu.findItem(R.id.item_switch_camera).setEnabled(uvcCamera != null || Camera.getNumberOfCameras() > 1);
        }
        menu.findItem(R.id.item_flash_on_off).setEnabled(uvcCamera == null && Camera.getNumberOfCameras() > 0);
        menu.findItem(R.id.item_flash_on_off).setIcon(cameraManager.isFlashOn() ?
                R.drawable.ic_action_device_access_flash_off : R.drawable.ic_action_device_access_flash_on);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry shows a non-cancelable dialog offering retry or finish, and the method
        // stops there. Only when nothing is denied does it set up USB, start the preview and
        // register the monitor. Empty arrays skip the loop and take that path.
        if (requestCode == 200) {
            for(int i=0; i < Math.min(permissions.length, grantResults.length); i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setMessage(R.string.permission_denied)
                            .setPositiveButton(android.R.string.ok, new RetryClickListener(this))
                            .setNegativeButton(android.R.string.cancel, new FinishClickListener(this))
                            .create()
                            .show();

                    return;
                }
            }

            setupUsbMonitor();
            updatePreview();
            if(usbMonitor != null){
                usbMonitor.register();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preview starts here only if the surface is already ready. The display listener is
        // registered with a null handler, so its callbacks run on this thread's looper until
        // onStop removes it.
        updatePreview();

        if(usbMonitor != null){
            usbMonitor.register();
        }

        ((DisplayManager)getSystemService(DISPLAY_SERVICE)).registerDisplayListener(displayListener, null);
    }

    @Override
    protected void onStop() {
        // Unregisters the display listener, closes the built-in camera, unregisters the USB
        // monitor and finally releases the USB camera.
        super.onStop();

        ((DisplayManager)getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);

        stopCamera();

        if(usbMonitor != null){
            usbMonitor.unregister();
        }

        releaseUvcCamera();
    }
}
