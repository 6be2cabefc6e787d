package com.serenegiant.usbcameracommon;

import android.view.Surface;
import android.view.View;

import com.serenegiant.usb_libuvccamera.LibUVCCameraUSBMonitor;
import com.serenegiant.usb_libuvccamera.Size;
import com.serenegiant.usb_libuvccamera.UVCCamera;
import com.serenegiant.widget.CameraViewInterface;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UVC camera library's camera handler (stubs/): drives the plugged camera of
 * stubs/ (UVCCamera) at one width and height; no frame is captured or encoded here.
 */
public abstract class AbstractUVCCameraHandler {
	public interface CameraCallback {
		void onOpen();

		void onClose();

		void onStartPreview();

		void onStopPreview();

		void onStartRecording();

		void onStopRecording(String path);

		void onError(Exception e);
	}

	private final View mCameraView;
	private final int mWidth;
	private final int mHeight;
	private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<>();
	private final Map<Integer, Integer> mValues = new ConcurrentHashMap<>();
	private volatile LibUVCCameraUSBMonitor.UsbControlBlock mCtrlBlock;
	private volatile boolean mIsPreviewing;
	private volatile File mRecordingFile;

	protected AbstractUVCCameraHandler(final CameraViewInterface cameraView, final int width, final int height) {
		mCameraView = (View) cameraView;
		mWidth = width;
		mHeight = height;
	}

	public void addCallback(final CameraCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(final CameraCallback callback) {
		mCallbacks.remove(callback);
	}

	public boolean isOpened() {
		return mCtrlBlock != null;
	}

	public boolean isPreviewing() {
		return mIsPreviewing;
	}

	public boolean isRecording() {
		return mRecordingFile != null;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void open(final LibUVCCameraUSBMonitor.UsbControlBlock ctrlBlock) {
		mCtrlBlock = ctrlBlock;
		for (final CameraCallback callback : mCallbacks) callback.onOpen();
	}

	public void close() {
		stopPreview();
		if (mCtrlBlock == null) return;
		mCtrlBlock = null;
		for (final CameraCallback callback : mCallbacks) callback.onClose();
	}

	public void release() {
		close();
		mCallbacks.clear();
	}

	public List<Size> getSupportedPreviewSizes() {
		return isOpened() ? UVCCamera.sizes : null;
	}

	public void startPreview(final Surface surface) {
		if (!isOpened() || mIsPreviewing) return;
		for (final Size size : UVCCamera.sizes) {
			if (size.width == mWidth && size.height == mHeight) {
				mIsPreviewing = true;
				for (final CameraCallback callback : mCallbacks) callback.onStartPreview();
				return;
			}
		}
		final Exception e = new IllegalArgumentException("unsupported preview size " + mWidth + "x" + mHeight);
		for (final CameraCallback callback : mCallbacks) callback.onError(e);
	}

	public void stopPreview() {
		stopRecording();
		if (!mIsPreviewing) return;
		mIsPreviewing = false;
		for (final CameraCallback callback : mCallbacks) callback.onStopPreview();
	}

	public void startRecording(final boolean withAudio) {
		try {
			if (!mIsPreviewing) throw new IOException("not previewing");
			if (mRecordingFile != null) throw new IOException("already recording");
			mRecordingFile = File.createTempFile("capture", ".mp4", mCameraView.getContext().getCacheDir());
		} catch (final IOException e) {
			for (final CameraCallback callback : mCallbacks) callback.onError(e);
			return;
		}
		for (final CameraCallback callback : mCallbacks) callback.onStartRecording();
	}

	public void stopRecording() {
		final File file = mRecordingFile;
		if (file == null) return;
		mRecordingFile = null;
		for (final CameraCallback callback : mCallbacks) callback.onStopRecording(file.getPath());
	}

	public void startCameraFocus() {
		if (isOpened()) UVCCamera.focusRequests++;
	}

	public boolean checkSupportFlag(final int flag) {
		// The flag is ignored in this stub: any control counts as supported while a camera is
		// open, whereas the library asks the camera.
		return isOpened();
	}

	public int getValue(final int flag) {
		// Values are only kept in a map in this stub, 0 if never set, and need no open camera; the
		// library's handler reads brightness or contrast from the open camera and throws
		// otherwise.
		return mValues.getOrDefault(flag, 0);
	}

	public int setValue(final int flag, final int value) {
		mValues.put(flag, value);
		return value;
	}

	public int resetValue(final int flag) {
		mValues.remove(flag);
		return 0;
	}
}
