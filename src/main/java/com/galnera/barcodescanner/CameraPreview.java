/*
 * Shows the camera's preview for BarcodeScannerActivity and hands every preview frame to the
 * activity's callback. The preview starts when the surface is created and restarts when it
 * changes; the activity owns the camera and releases it.
 */
package com.galnera.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null) {
			return;
		}
		mCamera.stopPreview();
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity releases the camera in onPause.
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			// The activity is held in portrait, the camera's frames are landscape.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
