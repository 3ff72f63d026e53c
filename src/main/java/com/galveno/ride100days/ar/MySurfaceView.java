/*
 * Ties the device camera to the lifetime of this surface. surfaceCreated opens the camera and
 * binds it to the holder, surfaceChanged starts the preview, and surfaceDestroyed stops and
 * releases it. If opening fails, the camera stays null and a toast tells the user; every other
 * method then does nothing or returns 0.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;

import java.io.IOException;

/**
 * カメラプレビュー表示View<br>
 * サーフェス生成時にカメラを開いてプレビューを開始し、破棄時に解放する。
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "MySurfaceView";

	/**
	 * Null before the surface exists, after it is destroyed, and after a failed open.
	 */
	private Camera mCamera;

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * カメラの水平画角(度)。カメラが開いていなければ0
	 */
	public float getAngle() {
		if (mCamera == null) return 0;
		// Reads the camera parameters fresh on each call.
		return mCamera.getParameters().getHorizontalViewAngle();
	}

	public void startPreview() {
		if (mCamera != null) mCamera.startPreview();
	}

	public void stopPreview() {
		if (mCamera != null) mCamera.stopPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
		} catch (IOException | RuntimeException e) {
			LogUtil.e(TAG, e.getMessage());
			// A camera that opened but could not bind is released so the device can use it again;
			// if Camera.open itself failed, there is nothing to release.
			if (mCamera != null) mCamera.release();
			mCamera = null;
			Toast.makeText(getContext(), R.string.d0300_msg_failed_open_camera, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
