/*
 * Full-screen photo capture with the camera2 API. When the preview TextureView's surface is ready,
 * it opens the first listed camera, creates a preview session and keeps a repeating preview
 * request running on a background handler thread. A shutter click builds a JPEG still-capture
 * session; the reader listener copies the bytes into returnImage and calls finish, which returns
 * them to the caller with the rounded device orientation. The flash mode cycles through 0, 1 and
 * 2, is persisted in Settings, and is applied both to the preview request and to the still
 * request. onResume and onPause start and stop the background thread, open and close the camera,
 * and enable and disable the orientation listener.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Activity_Camera extends Activity
{
	private static final String   whereLog			    = "X";
	/**
	 * Sentinel passed to setFlashIcon to leave the icon's rotation untouched; the orientation
	 * listener only passes values from 1 to 361.
	 */
	static final int              DO_NOT_ROTATE  = 1000;
	int flashMode; // 0 = off, 1 = on, 2 = auto
	boolean isFlashSupported = false;

	private HandlerThread         mBackgroundThread;
	private Handler               mBackgroundHandler;
	private CameraDevice          cameraDevice;
	private CameraCaptureSession  cameraCaptureSessions;
	private CaptureRequest.Builder captureRequestBuilder;
	private Size                  imageDimension;
	private TextureView           textureView;
	private ImageReader           imageReader;
	private int                   screenWidth, screenHeight;

	private OrientationEventListener orientationEventListener;
	private int currentCameraOrientation = 0; // 0..359

	/**
	 * JPEG bytes set by the image reader listener; null makes finish report that no picture is
	 * present.
	 */
	private byte[] returnImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_window);

        textureView = findViewById(R.id.Camera_Preview);
		textureView.setSurfaceTextureListener(textureListener);

		// The icon is drawn for the stored mode but stays hidden until openCamera learns whether
		// the camera has a flash.
		flashMode = Settings.getInt(this, Settings.OPT_CAMERA_FLASH_MODE);
		setFlashIcon(DO_NOT_ROTATE);
		findViewById(R.id.Camera_flash).setVisibility(View.INVISIBLE);

        DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		screenWidth  = display.widthPixels;
		screenHeight = display.heightPixels;
		// Initial sizing uses the screen itself; createCameraPreview sizes the view again once the
		// preview size is known.
		updateTextureViewSize(screenWidth, screenHeight);

		orientationEventListener = new OrientationEventListener(this)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// Rotating the icon by the opposite angle keeps it upright as the device turns.
				// The rounding maps 100 to (145/90)*90 = 90 and 330 to (375/90)*90 % 360 = 0.
				setFlashIcon(360 - orientation);
				// round to the nearest multiple of 90 degrees
				currentCameraOrientation = ((orientation + 45) / 90) * 90 % 360;
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The thread must exist before openCamera, because the repeating preview request and the
		// still capture post to mBackgroundHandler.
		startBackgroundThread();
		// On a resume the surface may still be available, so the camera is opened at once;
		// otherwise the listener opens it when the surface appears.
		if (textureView.isAvailable())
			openCamera();
		else
			textureView.setSurfaceTextureListener(textureListener);

		if (orientationEventListener != null)
			orientationEventListener.enable();
	}

	@Override
	protected void onPause()
	{
		// Any failure here, for example when no session has been configured yet, is logged and
		// does not stop the pause.
		try
		{
			cameraCaptureSessions.stopRepeating();
		}
		catch (Exception e)
		{
			Tools.ERR(this, whereLog, "", e);
		}

		// The background thread is stopped before the camera is closed, and super.onPause runs
		// after both.
		stopBackgroundThread();
		closeCamera();
		super.onPause();

		if (orientationEventListener != null)
			orientationEventListener.disable();
	}

	@Override
	public void finish()
	{
		// The result is always RESULT_OK, even after cancel; callers tell the cases apart by the
		// returnImagePresent extra.
		Intent intent = new Intent();
		if (returnImage == null)
			intent.putExtra("returnImagePresent", false);
		else
		{
			intent.putExtra("returnImagePresent"      , true);
			intent.putExtra("returnImage"             , returnImage);
			intent.putExtra("returnImageOrientation"  , currentCameraOrientation);
		}

		setResult(RESULT_OK, intent);
		super.finish();
	}

	void setFlashIcon(int rotation)
	{
		ImageView flashIcon = findViewById(R.id.Camera_flash);
		// A flashMode outside 0 to 2 leaves the current drawable unchanged.
		switch (flashMode)
		{
			case 0:
				flashIcon.setImageResource(R.drawable.camera_flash_off);
				break;
			case 1:
				flashIcon.setImageResource(R.drawable.camera_flash_on);
				break;
			case 2:
				flashIcon.setImageResource(R.drawable.camera_flash_auto);
				break;
		}

		if (rotation != DO_NOT_ROTATE)
			flashIcon.setRotation(rotation);
	}

	/**
	 * Scales the preview up, keeping its aspect ratio, until it covers the screen, then centres
	 * it. Example: screen 1080x2340 and preview 1080x1440 give width 1080*2340/1440 = 1755 and
	 * height 2340; 1080 is not wider than 1755, so the view is 1755x2340 and overflows at the
	 * sides. The compound assignments truncate the double product to int.
	 */
	private void updateTextureViewSize(int previewWidth, int previewHeight)
	{
		// scale the preview up so that it covers the whole screen
		if (screenHeight > previewHeight)
		{
			previewWidth  *= (screenHeight * 1.0 / previewHeight);
			previewHeight = screenHeight;
		}
		if (screenWidth > previewWidth)
		{
			previewHeight *= (screenWidth * 1.0 / previewWidth);
			previewWidth  = screenWidth;
		}

		int pw = previewWidth;
		int ph = previewHeight;
		// Layout changes are posted to the UI thread because this method is also reached from
		// onCaptureCompleted on the background handler.
		runOnUiThread(() -> {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pw, ph);
			params.gravity = Gravity.CENTER;
			textureView.setLayoutParams(params);
		});
	}

	protected void startBackgroundThread()
	{
		mBackgroundThread = new HandlerThread("Camera Background");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	protected void stopBackgroundThread()
	{
		try
		{
			// quitSafely lets queued messages run, and join waits for the thread to end before
			// both references are cleared.
			mBackgroundThread.quitSafely();
			mBackgroundThread.join();
			mBackgroundThread  = null;
			mBackgroundHandler = null;
		}
		catch (InterruptedException e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	protected void createCameraPreview()
	{
		try
		{
			SurfaceTexture texture = textureView.getSurfaceTexture();
			texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
			// Width and height are passed swapped, so a landscape size such as 1440x1080 lays the
			// view out as 1080 wide and 1440 tall.
			updateTextureViewSize(imageDimension.getHeight(), imageDimension.getWidth());
			Surface surface = new Surface(texture);
			captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			captureRequestBuilder.addTarget(surface);

			List<Surface> surfaces = Collections.singletonList(surface);
			// With a null handler the session callbacks arrive on the calling thread's looper.
			cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured(CameraCaptureSession cameraCaptureSession)
				{
					// The camera can be closed by onPause or by a device callback before
					// configuration finishes; then the session is not stored.
					if (null == cameraDevice)
					{
						return;
					}

					cameraCaptureSessions = cameraCaptureSession;
					updatePreview();
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
				{
				}
			}, null);
		}
		catch (CameraAccessException e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	private void openCamera()
	{
		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try
		{
			// The first id in the camera list is always the one opened.
			String cameraId = manager.getCameraIdList()[0];
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			// A missing FLASH_INFO_AVAILABLE value counts as no flash, and then the flash icon and
			// its text stay hidden.
			isFlashSupported = flashAvailable != null && flashAvailable;
			findViewById(R.id.Camera_flash).setVisibility(isFlashSupported ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.Camera_flashText).setVisibility(isFlashSupported ? View.VISIBLE : View.INVISIBLE);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// The preview size is the first size the camera offers for SurfaceTexture output; no
			// size is chosen by ratio.
			imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];

			manager.openCamera(cameraId, stateCallback, null);
		}
		catch (CameraAccessException e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	protected void updatePreview()
	{
		// Nothing is sent until both the device and the preview session exist, for example when
		// the flash is toggled before the session is configured.
		if (null == cameraDevice || null == cameraCaptureSessions)
		{
			return;
		}
		try
		{
			captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
			// In the preview, modes 0 and 1 both use plain auto-exposure; only the still capture
			// treats them differently.
			switch (flashMode)
			{
				case 2:
					captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
					break;
				case 0:
				case 1:
					captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
					break;
			}
			// An IllegalStateException from a session that has already been closed is caught
			// together with access errors and logged.
			cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	private void closeCamera()
	{
		try
		{
			if (null != cameraDevice)
			{
				cameraDevice.close();
				cameraDevice = null;
			}
			if (null != imageReader)
			{
				imageReader.close();
				imageReader = null;
			}
		}
		catch (Exception e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	final SurfaceTextureListener textureListener = new SurfaceTextureListener()
	{
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
		{
			openCamera();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
		{
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface)
		{
		}
	};

	/**
	 * Device callbacks: opening triggers preview creation, while a disconnect or error closes the
	 * device and clears the field so that later calls return early.
	 */
	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
	{
		@Override
		public void onOpened(CameraDevice camera)
		{
			cameraDevice = camera;
			createCameraPreview();
		}

		@Override
		public void onDisconnected(CameraDevice camera)
		{
			camera.close();
			cameraDevice = null;
		}

		@Override
		public void onError(CameraDevice camera, int error)
		{
			camera.close();
			cameraDevice = null;
			// After an error any picture already taken is dropped, so finish reports that no image
			// is present.
			returnImage  = null;
		}
	};

	protected void takePicture()
	{
		// Clicks before the camera is open, or after it has been lost, do nothing.
		if (null == cameraDevice)
		{
			return;
		}
		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try
		{
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
			if (characteristics == null)
			{
				Tools.toast(this, getString(R.string.Nie_mogę_zrobić_zdjęcia), Toast.LENGTH_SHORT);
				return;
			}

			// Pick the JPEG size closest to 1600x1200
			Size[] jpegSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
			if (jpegSizes == null)
			{
				Tools.toast(this, getString(R.string.Nie_mogę_zrobić_zdjęcia), Toast.LENGTH_SHORT);
				return;
			}

			// Picks the offered JPEG size with the smallest squared distance from 1600x1200.
			// Example: 1920x1080 scores 320²+120² = 116800 and 1280x960 scores 320²+240² = 160000,
			// so 1920x1080 wins; on a tie the first size is kept because the test is strict.
			int idx = 0;
			double diff = 1e30;
			for (int i = 0; i < jpegSizes.length; i++)
			{
				double sizeDiff = Math.pow(jpegSizes[i].getWidth()  - 1600, 2) +
								  Math.pow(jpegSizes[i].getHeight() - 1200, 2);
				if (sizeDiff < diff)
				{
					diff = sizeDiff;
					idx  = i;
				}
			}
			int width  = jpegSizes[idx].getWidth();
			int height = jpegSizes[idx].getHeight();

			// Only one image is held at a time, and the try-with-resources below releases it. The
			// reader itself is closed by the next shot, on the background thread after any image it
			// is handing over, or by closeCamera.
			ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
			if (null != imageReader)
				mBackgroundHandler.post(imageReader::close);
			imageReader = reader;
			// The session gets both the reader and the preview surface, but the still request
			// targets only the reader.
			List<Surface> outputSurface = new ArrayList<>(2);
			outputSurface.add(reader.getSurface());
			outputSurface.add(new Surface(textureView.getSurfaceTexture()));

			final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(reader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

			switch (flashMode)
			{
				// Mode 0 turns the flash off, mode 2 fires it once under auto-exposure, and mode 1
				// lights it as a torch for the shot.
				case 0:
					captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					break;
				case 2:
					captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
					captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
					break;
				case 1:
					captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
					break;
			}
			// Orientation
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, (currentCameraOrientation + 90) % 360);

			// JPEG quality is on a 1 to 100 scale.
			captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 70);

			Activity activity = this;
			ImageReader.OnImageAvailableListener readerListener = imageReader -> {
				// The listener runs on the background handler, so the shutter view is shown
				// through the UI thread.
				runOnUiThread(() -> findViewById(R.id.Camera_Shutter).setVisibility(View.VISIBLE));
				try (Image image = imageReader.acquireLatestImage())
				{
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					// The whole plane-0 buffer, up to its capacity, is copied into a new array
					// that becomes the returned image.
					byte[] bytes = new byte[buffer.capacity()];
					buffer.get(bytes);
					returnImage = bytes;
					finish();
				}
				catch (Exception e)
				{
					// If acquiring or copying the image fails, the user sees a toast and finish
					// reports that no image is present.
					Tools.toast(activity, getString(R.string.Nie_mogę_zapisać_zdjęcia), Toast.LENGTH_SHORT);
					returnImage = null;
					finish();
				}
			};
			reader.setOnImageAvailableListener(readerListener, mBackgroundHandler);

			final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
				{
					super.onCaptureCompleted(session, request, result);
					// Once the still capture completes, a new preview session is built to replace
					// the capture session.
					createCameraPreview();
				}
			};

			CameraCaptureSession.StateCallback captureStateCallback = new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured(CameraCaptureSession session)
				{
					try
					{
						// The capture is sent only after the session is configured, and its
						// callback runs on the background handler.
						session.capture(captureBuilder.build(), captureListener, mBackgroundHandler);
					}
					catch (CameraAccessException e)
					{
						Tools.ERR(activity, whereLog, "", e);
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session)
				{
				}
			};

			// Creating this session replaces the running preview session on the device.
			cameraDevice.createCaptureSession(outputSurface, captureStateCallback, mBackgroundHandler);
		}
		catch (CameraAccessException e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	public void onCancelClick(View v)
	{
		finish();
	}

	public void onClickClick(View v)
	{
		try
		{
			takePicture();
		}
		catch (Exception e)
		{
			Tools.ERR(this, whereLog, "", e);
		}
	}

	public void onFlashClick(View v)
	{
		// The mode cannot change until a camera is open, so the preview always receives the new
		// mode.
		if (cameraDevice == null)
			return;

		// Cycles 0 → 1 → 2 → 0, saves the new mode, redraws the icon without rotating it, and
		// reapplies the preview request.
		flashMode = (flashMode + 1) % 3;
		Settings.setInt(this, Settings.OPT_CAMERA_FLASH_MODE, flashMode);
		Settings.saveSettings(this);
		setFlashIcon(DO_NOT_ROTATE);

		updatePreview();
	}

}
