package com.serenegiant.widget;

import android.view.Surface;

/**
 * Stand-in for the UVC camera library's camera view interface (stubs/).
 */
public interface CameraViewInterface {
	interface Callback {
		void onSurfaceCreated(CameraViewInterface view, Surface surface);

		void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

		void onSurfaceDestroy(CameraViewInterface view, Surface surface);
	}
}
