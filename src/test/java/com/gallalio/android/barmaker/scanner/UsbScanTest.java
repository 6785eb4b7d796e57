/*
 * Drives ScannerActivity through USB camera attach, permission, frame, error and detach events
 * under Robolectric. setUp builds one fake camera device and starts the activity. plugIn registers
 * that device with the shadow UsbManager, broadcasts the attach intent and idles the main looper,
 * so the activity's receivers have run before any assertion. The first test feeds frames through
 * the activity's frame callback on another thread and waits for the decoded result. The second
 * checks the toast and the uvcCamera field after a denied permission, a device error and a detach.
 */
package com.gallalio.android.barmaker.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.gallalio.ssaobjia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class UsbScanTest {
    private Application app;
    private UsbDevice device;
    private ScannerActivity scanner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScannerActivityTest.prepareCamera();
        // The shadow package manager reports USB host support for the activity under test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // A UVC camera as the system lists it: miscellaneous class with a video interface.
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{
                new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0)});
        // The product name "Test Cam" is what the attach and detach toasts append after a newline,
        // and the serial reader answers the same "1" given as the serial.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0xab, 239, 2, 1, "Maker", "Test Cam", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        scanner = Robolectric.setupActivity(ScannerActivity.class);
    }

    private void plugIn(boolean permitted) {
        // The boolean sets whether the shadow manager reports permission as already granted for
        // this device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcasts are queued on the main looper, so idling delivers them before the caller
        // checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbCameraFrameIsDecodedAndReturned() throws Exception {
        plugIn(true);
        assertEquals(scanner.getString(R.string.usb_attach) + "\nTest Cam", ShadowToast.getTextOfLatestToast());
        // With permission granted, attaching alone is enough to open the camera on this device.
        assertEquals(device, scanner.uvcCamera.getDevice());
        assertEquals(640, scanner.previewWidth);

        byte[] frame = ScannerActivityTest.qrFrame("usb frame", 640, 480, 200, 100, 6);
        // A bigger frame first leaves a bigger buffer behind.
        scanner.frameCallback.onFrame(ByteBuffer.wrap(new byte[frame.length * 2]));
        // The frame is fed off the main thread so this thread stays free to poll for the activity
        // finishing.
        Thread frames = new Thread(() -> scanner.frameCallback.onFrame(ByteBuffer.wrap(frame)));
        frames.start();
        ScannerActivityTest.waitFor(scanner::isFinishing);
        // Joining makes sure the callback has returned before the result intent is read.
        frames.join();

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("usb frame", result.getStringExtra("extra_result"));
        assertEquals("QR_CODE", result.getStringExtra("extra_format"));
    }

    @Test
    public void deniedPermissionErrorsAndDetachAreToasted() {
        plugIn(false);
        // Without permission, attaching leaves no camera open.
        assertNull(scanner.uvcCamera);
        // A permission answer with granted set to false, aimed at this app's package, makes the
        // activity toast uvc_permission_unable.
        app.sendBroadcast(new Intent("com.serenegiant.usb.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scanner.getString(R.string.uvc_permission_unable), ShadowToast.getTextOfLatestToast());

        plugIn(true);
        assertNotNull(scanner.uvcCamera);
        // Error code 7 is appended to the uvc_device_error text after a space, and the error drops
        // the camera.
        scanner.errorCallback.onError(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scanner.getString(R.string.uvc_device_error) + " 7", ShadowToast.getTextOfLatestToast());
        assertNull(scanner.uvcCamera);

        plugIn(true);
        assertNotNull(scanner.uvcCamera);
        // Detaching the same device toasts usb_detach with the product name and clears the camera.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scanner.getString(R.string.usb_detach) + "\nTest Cam", ShadowToast.getTextOfLatestToast());
        assertNull(scanner.uvcCamera);
    }
}
