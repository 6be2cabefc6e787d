package com.serenegiant.usbcameracommon;

import android.app.Activity;

import com.serenegiant.widget.CameraViewInterface;

/**
 * Stand-in for the UVC camera library's camera handler factory (stubs/).
 */
public class UVCCameraHandler extends AbstractUVCCameraHandler {
	public static UVCCameraHandler createHandler(final Activity activity, final CameraViewInterface cameraView,
			final int previewMode, final int width, final int height, final int format) {
		// activity, previewMode and format are ignored in this stub.
		return new UVCCameraHandler(cameraView, width, height);
	}

	private UVCCameraHandler(final CameraViewInterface cameraView, final int width, final int height) {
		super(cameraView, width, height);
	}
}
