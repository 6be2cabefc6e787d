package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Stand-in for the UVC camera library's preview view (stubs/): nothing renders here, so the view
 * gives itself a SurfaceTexture when attached and tells its callback that the surface is gone when detached.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
	private Callback mCallback;
	private Surface mSurface;

	public UVCCameraTextureView(final Context context) {
		super(context);
	}

	public void setCallback(final Callback callback) {
		mCallback = callback;
	}

	public void onResume() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		final SurfaceTexture st = new SurfaceTexture(0);
		setSurfaceTexture(st);
		mSurface = new Surface(st);
		if (mCallback != null) mCallback.onSurfaceCreated(this, mSurface);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mCallback != null) mCallback.onSurfaceDestroy(this, mSurface);
		super.onDetachedFromWindow();
	}
}
