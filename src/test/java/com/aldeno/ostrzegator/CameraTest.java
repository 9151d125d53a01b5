/*
 * Drives the camera screen on Robolectric's camera2 shadows, swapping in two of them: one gives
 * null session handlers the current looper, and one records every still request in a static list.
 * Before each test a back camera "0" is registered with a flash and four output sizes. openCamera
 * hands the preview its surface before resume, and shoot taps the shutter and waits for exactly
 * one new recorded request. The tests check preview sizing, the flash cycle saved as option 9, a
 * flash tap made before the session is configured, and cancel.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera screen on Robolectric's camera2: open, preview, flash, shutter, cancel. Robolectric's camera takes
 * capture requests but delivers no frame, so no photo comes back from the shutter here.
 */
@Config(shadows = {CameraTest.HostCameraDevice.class, CameraTest.HostCaptureSession.class})
public class CameraTest extends AppTest {
    /** The camera HAL format that carries JPEG (HAL_PIXEL_FORMAT_BLOB); the map is built from HAL formats. */
    private static final int BLOB = 0x21;

    /** Robolectric's device posts session callbacks to the handler given; a host takes null as the current looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class HostCameraDevice extends ShadowCameraDeviceImpl {
        @Override
        @Implementation(minSdk = 28)
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // Only a null handler is replaced; a handler passed in is forwarded unchanged.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Keeps the still requests sent, which Robolectric's session takes and drops. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class HostCaptureSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so requests from every session land in one list; copy-on-write lets the test
         * poll its size while requests are appended.
         */
        static final List<CaptureRequest> captures = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) throws CameraAccessException {
            // Recorded before delegating, so the request is counted even if the session's own
            // capture then throws.
            captures.add(request);
            return super.capture(request, listener, handler);
        }
    }

    @Before
    public void backCamera() {
        // The list outlives each test, so it is emptied here or counts would include earlier
        // tests' requests.
        HostCaptureSession.captures.clear();
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = Shadow.extract(cc);
        // The flash is declared available; the first test expects the flash button to be visible.
        scc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // One 640x480 output without a format, plus three JPEG sizes from 4000x3000 down to
        // 640x480.
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480))
                .addOutputSize(BLOB, new Size(4000, 3000))
                .addOutputSize(BLOB, new Size(1920, 1080))
                .addOutputSize(BLOB, new Size(640, 480))
                .build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
    }

    private ActivityController<Activity_Camera> openCamera() {
        // Started but not resumed, so the surface can be attached before resume opens the camera.
        ActivityController<Activity_Camera> c = Robolectric.buildActivity(Activity_Camera.class).create().start();
        // the host's renderer hands the attached TextureView its SurfaceTexture
        ((TextureView) c.get().findViewById(R.id.Camera_Preview)).setSurfaceTexture(new SurfaceTexture(0));
        c.resume().visible();
        // Gives the open and configure callbacks posted to the looper 100 ms to run before a test
        // taps anything.
        idleFor(100);
        return c;
    }

    private CaptureRequest shoot(Activity_Camera cam) {
        // Example: with 2 requests before the tap, exactly 3 must follow, and index 2 is returned;
        // a tap that sends two requests fails the equality check.
        int before = HostCaptureSession.captures.size();
        cam.onClickClick(null);
        until(() -> HostCaptureSession.captures.size() > before);
        assertEquals(before + 1, HostCaptureSession.captures.size());
        return HostCaptureSession.captures.get(before);
    }

    private static int iconRes(Activity_Camera cam) {
        // The resource id the flash icon's drawable was created from, so tests compare against
        // R.drawable ids.
        return shadowOf(((ImageView) cam.findViewById(R.id.Camera_flash)).getDrawable()).getCreatedFromResId();
    }

    private int savedFlashOption() {
        // Throws NumberFormatException if option 9 was never saved as a number.
        return Integer.parseInt(saved(9));
    }

    @Test
    public void opensCameraWithPreviewAndSendsStillCapture() {
        ActivityController<Activity_Camera> c = openCamera();
        Activity_Camera cam = c.get();

        TextureView preview = cam.findViewById(R.id.Camera_Preview);
        // The one non-JPEG size is 640x480, and the view is expected with its sides swapped: 480
        // wide, 640 tall.
        assertEquals(480, preview.getLayoutParams().width);
        assertEquals(640, preview.getLayoutParams().height);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.Camera_flash).getVisibility());

        CaptureRequest still = shoot(cam);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) still.get(CaptureRequest.FLASH_MODE));
        assertEquals(90, (int) still.get(CaptureRequest.JPEG_ORIENTATION));
        // JPEG_QUALITY is a Byte key, hence the cast before comparing with 70.
        assertEquals(70, (byte) still.get(CaptureRequest.JPEG_QUALITY));
        // The shutter alone does not finish the screen, since no frame comes back.
        assertFalse(cam.isFinishing());
        c.pause();
    }

    @Test
    public void flashCyclesOffOnAutoSavedAsOption9() throws Exception {
        ActivityController<Activity_Camera> c = openCamera();
        Activity_Camera cam = c.get();
        assertEquals(R.drawable.camera_flash_off, iconRes(cam));

        // Each tap moves off 0 to on 1 to auto 2 and back to 0, saving the option at once.
        click(cam, R.id.Camera_flash);
        assertEquals(1, savedFlashOption());
        assertEquals(R.drawable.camera_flash_on, iconRes(cam));
        // On is sent as a torch, not a single flash.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) shoot(cam).get(CaptureRequest.FLASH_MODE));

        click(cam, R.id.Camera_flash);
        assertEquals(2, savedFlashOption());
        assertEquals(R.drawable.camera_flash_auto, iconRes(cam));
        CaptureRequest auto = shoot(cam);
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) auto.get(CaptureRequest.FLASH_MODE));
        // Auto pairs a single flash with auto-flash exposure.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) auto.get(CaptureRequest.CONTROL_AE_MODE));

        click(cam, R.id.Camera_flash);
        assertEquals(0, savedFlashOption());
        assertEquals(R.drawable.camera_flash_off, iconRes(cam));
        c.pause().stop().destroy();

        // A fresh instance after destroy shows the icon for the saved option 0.
        assertEquals(R.drawable.camera_flash_off, iconRes(openCamera().get()));
    }

    @Test
    public void flashTappedBeforeThePreviewIsConfiguredIsSaved() throws Exception {
        // setup() resumes with no surface yet, unlike openCamera.
        ActivityController<Activity_Camera> c = Robolectric.buildActivity(Activity_Camera.class).setup();
        Activity_Camera cam = c.get();
        // the preview's surface arrives after resume, as a device's renderer hands it over
        SurfaceTexture surface = new SurfaceTexture(0);
        ((TextureView) cam.findViewById(R.id.Camera_Preview)).setSurfaceTexture(surface);
        // The listener is called directly with the 480 by 640 size, as the renderer would.
        cam.textureListener.onSurfaceTextureAvailable(surface, 480, 640);
        // the camera has opened, its preview session is not configured yet
        while (field(Activity_Camera.class, "cameraDevice").get(cam) == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Stepping one task at a time stops in the window where the device is open but no session
        // exists.
        assertEquals(null, field(Activity_Camera.class, "cameraCaptureSessions").get(cam));

        click(cam, R.id.Camera_flash);
        // A tap in that window is still saved immediately.
        assertEquals(1, savedFlashOption());
        idleFor(100);
        // The option chosen before configuration reaches the later session's still request.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) shoot(cam).get(CaptureRequest.FLASH_MODE));
        c.pause();
    }

    @Test
    public void cancelReturnsWithoutImage() {
        Activity_Camera cam = openCamera().get();
        cam.onCancelClick(null);
        assertTrue(cam.isFinishing());
        // Cancel still reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // The default of true makes the test fail if the extra is missing, not only if it is true.
        assertFalse(shadowOf(cam).getResultIntent().getBooleanExtra("returnImagePresent", true));
    }
}
