/*
 * Shows a UVC USB camera's preview inside a React Native view and reports the camera's state to
 * JavaScript through USBCameraBridge events. USB monitor callbacks drive the flow: attach requests
 * permission, and connect saves the device and control block, opens the camera handler and starts
 * the preview. Disconnect closes the handler on a worker thread. After each preview start, a
 * background thread waits until the handler is previewing. Then, on the UI thread, it applies the
 * initial resolution, orientation, brightness and contrast once, fits the view's scale and emits
 * the ready event. Window attach and detach rebuild and release the monitor and handler, while
 * surface create and destroy restart the worker thread and stop the preview.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.serenegiant.usb_libuvccamera.CameraDialog;
import com.serenegiant.usb_libuvccamera.LibUVCCameraUSBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;

/**
 * Holds one UVCCameraTextureView as its only child, which onAttachedToWindow finds again with
 * getChildAt(0) after a detach.
 */
public class USBCameraView extends FrameLayout implements CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

	// for debug
	private static final boolean DEBUG = true;
	private static final String TAG = "USB_CAMERA_VIEW";

	/**
	 * Event names passed to USBCameraBridge.emitEvent; each carries the map built by
	 * getDeviceForReactNativeEvent.
	 */
	static String EVENT_DEVICE_CONNECTED = "USBCameraBridge.onDeviceConnected";
	static String EVENT_DEVICE_DISCONNECTED = "USBCameraBridge.onDeviceDisconnected";
	static String EVENT_DEVICE_NOT_READY = "USBCameraBridge.onDeviceNotReady";
	static String EVENT_DEVICE_READY = "USBCameraBridge.onDeviceReady";

	/**
	 * Key under which getDeviceForReactNativeEvent stores the device's product name.
	 */
	static String KEY_NAME = "name";

	private final LibUVCCameraUSBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new LibUVCCameraUSBMonitor.OnDeviceConnectListener() {
		// Only asks for permission here; opening the camera waits for onConnect.
		@Override
		public void onAttach(final UsbDevice device) {
			Toast.makeText(context, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();

			mUSBMonitor.requestPermission(device);
		}

		// Saves the control block so changeResolution can reopen the camera with a new handler.
		// Saves the device so the wait loop and the surface callbacks know a camera is present.
		// The connected event is sent before the handler opens.
		@Override
		public void onConnect(final UsbDevice device, final LibUVCCameraUSBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
      Log.v(TAG, "onConnect:");

			// save usb control block
			mCtrlBlock = ctrlBlock;

			// save connected device
			connectedUsbDevice = device;

			USBCameraBridge.emitEvent(context, EVENT_DEVICE_CONNECTED, getDeviceForReactNativeEvent(device));

			mCameraHandler.open(ctrlBlock);

			startPreview();
		}

		// While a resolution change is in progress the device is kept, so the wait started by
		// changeResolution still finds a camera. Otherwise clearing it ends that wait loop and
		// makes it skip the ready event. Closing goes through queueEvent, which drops the task if
		// the worker thread has been quit.
		@Override
		public void onDisconnect(final UsbDevice device, final LibUVCCameraUSBMonitor.UsbControlBlock ctrlBlock) {
			Log.v(TAG, "onDisconnect:");

      if(!mIsUpdatingResolution) {
        connectedUsbDevice = null;
      }

			if (mCameraHandler != null)
				queueEvent(() -> mCameraHandler.close(), 0);
		}

		// Only reports the disconnect; clearing the device and closing the handler happen in
		// onDisconnect.
		@Override
		public void onDettach(final UsbDevice device) {
			Toast.makeText(context, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
			USBCameraBridge.emitEvent(context, EVENT_DEVICE_DISCONNECTED, getDeviceForReactNativeEvent(device));
		}

		@Override
		public void onCancel(final UsbDevice device) {

		}
	};


	private ThemedReactContext context;
	private UVCCameraTextureView mUVCCameraView;
	private static final int PREVIEW_MODE = 1;

	/**
	 * Static, so every instance shares this size, which waitTillInitialized forces during
	 * initialization; width comes first, then height.
	 */
	public static int[] initResolution = {1280, 1024};
	public int initBrightness = 50;
	public int initContrast = 50;
	public String initOrientation = "PORTRAIT";
	private String mCurrentOrientation;

	private LibUVCCameraUSBMonitor mUSBMonitor;
	private LibUVCCameraUSBMonitor.UsbControlBlock mCtrlBlock;
	public UVCCameraHandler mCameraHandler;
  private Handler mWorkerHandler;
	/**
	 * True from construction, and again after a re-attach, until waitTillInitialized has applied
	 * the initial settings once.
	 */
	private boolean mIsInitializing;
	/**
	 * Set by changeResolution and cleared once the preview is ready again; onDisconnect reads it.
	 */
	private boolean mIsUpdatingResolution = false;

  // id of the worker thread; tasks queued from that thread run immediately
  private long mWorkerThreadID = -1L;


  //UI and UVC Callback handler for life cycle
  private final Handler mUIHandler = new Handler(Looper.getMainLooper());
  /**
   * Compared by runOnUiThread to decide whether a task may run inline.
   */
  private final Thread mUiThread = mUIHandler.getLooper().getThread();

	/**
	 * Creates the centered preview view, the USB monitor and a handler at initResolution. Also
	 * starts a worker thread whose id queueEvent compares against. The monitor is registered only
	 * in onAttachedToWindow.
	 */
	public USBCameraView(final ThemedReactContext context) {
		super(context);

    this.context = context;

		mUVCCameraView = new UVCCameraTextureView(context);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = android.view.Gravity.CENTER;

		mUVCCameraView.setLayoutParams(params);
		mUVCCameraView.setCallback(this);

		addView(mUVCCameraView);

		mIsInitializing = true;

    if (DEBUG) Log.d(TAG, "- STARTTTTTTT -");

		mCurrentOrientation = null;

		mUSBMonitor = new LibUVCCameraUSBMonitor(context, mOnDeviceConnectListener);
    mCameraHandler = UVCCameraHandler.createHandler(context.getCurrentActivity(), mUVCCameraView, PREVIEW_MODE, initResolution[0], initResolution[1], 1);

		HandlerThread workerThread = new HandlerThread(TAG);
		workerThread.start();
		mWorkerHandler = new Handler(workerThread.getLooper());
		mWorkerThreadID = workerThread.getId();
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// mUSBMonitor is null only after onDetachedFromWindow, so this rebuilds what that method
		// released and restarts initialization with the device cleared.
		if (mUSBMonitor == null) {
			// attached again (e.g. taken back from its old parent): onDetachedFromWindow released these
			mUVCCameraView = (UVCCameraTextureView) getChildAt(0);
			mIsInitializing = true;
			connectedUsbDevice = null;
			mUSBMonitor = new LibUVCCameraUSBMonitor(context, mOnDeviceConnectListener);
			mCameraHandler = UVCCameraHandler.createHandler(context.getCurrentActivity(), mUVCCameraView, PREVIEW_MODE, initResolution[0], initResolution[1], 1);
		}

		if (mUSBMonitor != null) {
			mUSBMonitor.register();

			if (mUVCCameraView != null)
				mUVCCameraView.onResume();
		}
	}

	/**
	 * Releases the handler and monitor and drops the view reference. The view itself stays a
	 * child, so a later attach can reuse it.
	 */
	@Override
	protected void onDetachedFromWindow() {

		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}

		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}

		mUVCCameraView = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Wraps the texture view's SurfaceTexture in a Surface for the handler, then starts the wait
	 * that finishes setup. Needs mCameraHandler and mUVCCameraView to be non-null.
	 */
	private void startPreview() {
		final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
		mCameraHandler.startPreview(new Surface(st));
		waitTillInitialized();
	}


	/**
	 * Polls every 20 ms on a new thread and stops early if the device or handler goes away.
	 * Example: during initialization with the handler at 640x480, it calls changeResolution(1280,
	 * 1024) and returns. That call restarts the preview and a new wait. The next pass, if it finds
	 * 1280x1024, sets orientation, brightness and contrast and clears mIsInitializing.
	 */
	void waitTillInitialized() {
		Thread thread = new Thread(() -> {
			try {
				while (connectedUsbDevice != null && mCameraHandler != null && !mCameraHandler.isPreviewing()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// the view is rotated, scaled and reopened on the UI thread
				runOnUiThread(() -> {
					if (connectedUsbDevice != null && mCameraHandler != null) {
						if (mIsInitializing) {

							int[] currentResolution = getCurrentResolution();

							if ((currentResolution[0] != initResolution[0] || currentResolution[1] != initResolution[1])) {

								changeResolution(initResolution[0], initResolution[1]);
								// Returning skips the ready event; the wait started by
								// changeResolution sends it instead.
								return;
							}

							changeOrientation(initOrientation);
							// Writes initBrightness and initContrast to the handler through
							// setValue.
							setValue(0x80000001, initBrightness);
							setValue(0x80000002, initContrast);

							mIsInitializing = false;
						}


          if (DEBUG) Log.d(TAG, "Device ready");
						updateViewScaling();

						mIsUpdatingResolution = false;

						USBCameraBridge.emitEvent(context, EVENT_DEVICE_READY, getDeviceForReactNativeEvent(connectedUsbDevice));
					}
				}, 0);

			} catch (Exception ex) {
        if (DEBUG) Log.d(TAG, "Failed to wait till initialized: " + ex.getMessage());
			}
		});

		thread.start();
	}


	/**
	 * Does nothing when the handler already reports width by height. Otherwise it emits not ready,
	 * replaces the handler with one of the new size reopened on the control block saved in
	 * onConnect, and restarts the preview. The resulting wait clears mIsUpdatingResolution and
	 * emits ready.
	 */
	public void changeResolution(int width, int height) {

		int[] currentResolution = getCurrentResolution();

		if (currentResolution[0] == width && currentResolution[1] == height) {
			return;
		}

		mIsUpdatingResolution = true;

		// emit event that we are not ready, since we are changing resolution
		USBCameraBridge.emitEvent(context, EVENT_DEVICE_NOT_READY, getDeviceForReactNativeEvent(connectedUsbDevice));

		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}

		mCameraHandler = UVCCameraHandler.createHandler(context.getCurrentActivity(), mUVCCameraView, PREVIEW_MODE, width, height, 1);
		mCameraHandler.open(mCtrlBlock);
		startPreview();
	}

	/**
	 * Acts only on a change; the initial null value forces the first call through. An unknown name
	 * is stored but leaves the rotation as it is, and the view is rescaled either way.
	 */
	public void changeOrientation(String orientation) {

		if (mCurrentOrientation == null || !mCurrentOrientation.equals(orientation)) {

			mCurrentOrientation = orientation;

			switch (orientation) {
				case "LANDSCAPE-RIGHT":
					mUVCCameraView.setRotation(270);
					break;
				case "LANDSCAPE-LEFT":
					mUVCCameraView.setRotation(90);
					break;
				case "PORTRAIT":
					mUVCCameraView.setRotation(0);
					break;
			}

			updateViewScaling();
		}
	}

	/**
	 * Example with a 1080x1920 layout and a 1280x1024 camera: screenRatio 0.5625 is not above
	 * 1.25, so scaleY = 0.5625 × 0.8 = 0.45. Unrotated, that gives 1 by 0.45. Rotated, both are
	 * multiplied by 1.25 to give 1.25 by 0.5625, and 1080 × 1.25 = 1350 does not exceed 1920, so
	 * there is no further shrink.
	 */
	private void updateViewScaling() {


		// True for any nonzero rotation, which covers both landscape settings.
		boolean isPortraitMode = mUVCCameraView.getRotation() != 0;

		int layoutWidth = getWidth();
		int layoutHeight = getHeight();
		float screenRatio = (float) layoutWidth / layoutHeight;

		int[] currentResolution = getCurrentResolution();
		float cameraRatio = (float) currentResolution[1] / currentResolution[0];
		float inverseCameraRatio = (float) currentResolution[0] / currentResolution[1];


		float scaleX = 1f, scaleY = 1f;
		// Wider layout: for example, 1920x1080 with a 1280x1024 camera gives scaleX = 1.25 × 1080
		// / 1920 = 0.703125, and scaleY stays 1.
		if(screenRatio > inverseCameraRatio){
			scaleX = ((float)currentResolution[0]/currentResolution[1]) * layoutHeight / layoutWidth;
		}
		else{
			scaleY = screenRatio * cameraRatio;
			if(isPortraitMode){
				scaleX *= (float)currentResolution[0] / currentResolution[1];
				scaleY *= (float)currentResolution[0] / currentResolution[1];
			}
		}

		if(isPortraitMode){
			// Shrinks both axes by the same factor so the rotated width fits within the layout
			// height.
			if(layoutWidth * scaleX > layoutHeight){
				float scaleMultiplier = layoutHeight / (layoutWidth * scaleX);
				scaleX *= scaleMultiplier;
				scaleY *= scaleMultiplier;
			}
		}

    mUVCCameraView.setScaleX(scaleX);
    mUVCCameraView.setScaleY(scaleY);
	}


	/**
	 * Width then height as reported by the current handler; needs mCameraHandler to be non-null.
	 */
	private int[] getCurrentResolution() {
		int width = mCameraHandler.getWidth();
		int height = mCameraHandler.getHeight();
		return new int[]{width, height};
	}


	/**
	 * Any exception, such as one from a null device, yields null instead of a map.
	 */
	public static WritableMap getDeviceForReactNativeEvent(UsbDevice device) {
		try {

			WritableMap writableMap = Arguments.createMap();
			writableMap.putString(KEY_NAME, device.getProductName());

			return  writableMap;

		} catch (Exception ignore) {
			return null;
		}
	}

  public UsbDevice connectedUsbDevice;

	/**
	 * to access from CameraDialog
	 */
	@Override
	public LibUVCCameraUSBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	@Override
	public void onDialogResult(boolean canceled) {
	}

	private boolean isActive() {
		return mCameraHandler != null && mCameraHandler.isOpened();
	}

	private boolean checkSupportFlag(final int flag) {
		return mCameraHandler != null && mCameraHandler.checkSupportFlag(flag);
	}

	/**
	 * Each of these returns 0 when no handler exists, for example between a detach and the next
	 * attach.
	 */
	private int getValue(final int flag) {
		return mCameraHandler != null ? mCameraHandler.getValue(flag) : 0;
	}

	public int setValue(final int flag, final int value) {
		return mCameraHandler != null ? mCameraHandler.setValue(flag, value) : 0;
	}

	public int resetValue(final int flag) {
		return mCameraHandler != null ? mCameraHandler.resetValue(flag) : 0;
	}

	/**
	 * get camera handler
	 */
	public UVCCameraHandler getCameraHandler() {
		return mCameraHandler;
	}

	// CameraViewInterface.Callback
	@Override
	public void onSurfaceCreated(final CameraViewInterface view, final Surface surface) {
    // Re-creates the worker thread that onSurfaceDestroy quit. Restarts the preview only when a
    // camera is already connected; otherwise onConnect starts it.
    if (DEBUG) Log.d(TAG, "SURFACE CREATED");
		if (mWorkerHandler == null) {
			// onSurfaceDestroy quit the worker thread
			HandlerThread workerThread = new HandlerThread(TAG);
			workerThread.start();
			mWorkerHandler = new Handler(workerThread.getLooper());
			mWorkerThreadID = workerThread.getId();
		}
		if (connectedUsbDevice != null) {
			startPreview();
		}
	}

	@Override
	public void onSurfaceChanged(final CameraViewInterface view, final Surface surface, final int width, final int height) {

	}

	@Override
	public void onSurfaceDestroy(final CameraViewInterface view, final Surface surface) {
		// Quitting the worker thread makes queueEvent drop tasks until onSurfaceCreated makes a
		// new one. The not-ready event is sent only when a device is connected.
		if (mWorkerHandler != null) {
			try {
				mWorkerHandler.getLooper().quit();
			} catch (final Exception e) {

			}
			mWorkerHandler = null;
		}

		if (mCameraHandler != null) {
			mCameraHandler.stopPreview();
		}

    if(connectedUsbDevice == null){
      return;
    }

		USBCameraBridge.emitEvent(context, EVENT_DEVICE_NOT_READY, getDeviceForReactNativeEvent(connectedUsbDevice));
	}

	/**
	 * First removes any pending run of the same Runnable instance, so it is queued at most once.
	 * With no delay it runs inline when called on the worker thread itself, and is posted
	 * otherwise. Exceptions are ignored, and a null task or a quit worker makes the call a no-op.
	 */
	protected final synchronized void queueEvent(final Runnable task, final long delayMillis) {
    if ((task == null) || (mWorkerHandler == null)) return;
    try {
      mWorkerHandler.removeCallbacks(task);
      if (delayMillis > 0) {
        mWorkerHandler.postDelayed(task, delayMillis);
      } else if (mWorkerThreadID == Thread.currentThread().getId()) {
        task.run();
      } else {
        mWorkerHandler.post(task);
      }
    } catch (final Exception e) {
      // ignore
    }
  }


  /**
   * request to execute the Runnable on UI thread
   *
   * @param delayMillis if you set this value > 0, the task will be executed on UI thread in a time of delayMillis
   */
  public final void runOnUiThread(final Runnable task, final long delayMillis) {
    if (task == null) return;
	  mUIHandler.removeCallbacks(task);
	  // A delay, or a call from another thread, posts the task. Only an undelayed call on the UI
	  // thread runs it inline, logging any exception it throws.
	  if ((delayMillis > 0) || (Thread.currentThread() != mUiThread)) {
		  mUIHandler.postDelayed(task, delayMillis);
	  } else {
		  try {
			  task.run();
		  } catch (final Exception e) {
			  Log.w(TAG, e);
		  }
	  }
  }
}
