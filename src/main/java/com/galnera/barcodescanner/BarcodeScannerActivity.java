/*
 * Opens the camera through Camera.open(), shows its preview in the cameraPreview frame and passes
 * every preview frame to a ZBar ImageScanner. When a frame decodes, the preview stops and a dialog
 * asks the user to keep the code or go back to scanning. The activity result stays RESULT_CANCELED
 * unless the user keeps a code; then it becomes RESULT_OK with the text under the BARCODE extra.
 * The previewing flag is shared by the frame callback, the autofocus loop, the dialog buttons and
 * the pause and resume handlers, and the loop refocuses once a second only while it is true.
 */
package com.galnera.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnera.gen.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScannerActivity extends Activity {
	static {
		// Runs once, when the class is first loaded, so the native library is in place before
		// onCreate builds the ImageScanner.
		System.loadLibrary("iconv");
	}

	/**
	 * Key of the intent extra that carries the scanned text back to the caller.
	 */
	public static final String BARCODE = "Barcode";

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private Context context;

	TextView scanText;

	ImageScanner scanner;

	private final String scanning = "Сканиране...";
	private final String evaluating = "Обработване...";

	/**
	 * True while frames are being scanned. It is cleared when a code is found or the camera is
	 * released, and that stops the autofocus loop.
	 */
	private boolean previewing = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_scanner);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Default result, so leaving without keeping a code reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		context = this;

		autoFocusHandler = new Handler();
		// Null if Camera.open threw, because getCameraInstance swallows the exception.
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		/* Scan density in both directions */
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// The preview is given both callbacks, so it can start frame delivery and the first focus.
		// After that, autoFocusCB keeps refocusing.
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		scanText = (TextView) findViewById(R.id.scanText);
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// This check ends the refocus loop once a code was found or the camera was released.
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/* Preview callback used whenever new frame is available */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			scanText.setText(evaluating);
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// "Y800" is 8-bit greyscale. The raw frame works here because the default NV21 preview
			// format starts with a full-size luminance plane.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// ZBar returns the number of symbols decoded, so any nonzero value means at least one
			// code was read.
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				// Frames stop before the dialog opens, so nothing more is scanned while the user
				// decides.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// One dialog is shown for each decoded symbol, and the status text ends up showing
				// the last one.
				for (Symbol sym : syms) {
					scanText.setText("Баркод Резултат: " + sym.getData());

					showBarcodeReadDialog(sym.getData());
				}
			} else {
				scanText.setText(scanning);
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Runs whether or not focusing succeeded, so the next attempt always comes 1000 ms
			// later until doAutoFocus sees previewing false.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private void showBarcodeReadDialog(final String barcode) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// Not cancelable, so the user must press one of the two buttons, and each of them puts the
		// activity back in a known state.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle("Успешно сканиране!");

		alertDialogBuilder.setMessage("Баркод: " + barcode + "\n");

		alertDialogBuilder.setPositiveButton("Запази", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent();
				intent.putExtra(BARCODE, barcode);

				// Replaces the cancelled result set in onCreate.
				setResult(BarcodeScannerActivity.RESULT_OK, intent);
				finish();
			}
		});

		alertDialogBuilder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				scanText.setText(scanning);
				// Restores the callback and the preview, then restarts focusing, because the loop
				// stopped once previewing went false.
				mCamera.setPreviewCallback(previewCb);
				mCamera.startPreview();
				previewing = true;
				mCamera.autoFocus(autoFocusCB);

			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera released in onPause is taken back with a new preview on it.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			previewing = true;
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			// The old view is removed, so only the preview bound to the newly opened camera stays
			// in the frame.
			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is released on every pause and taken back in onResume.
		releaseCamera();
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// If opening fails, for example because the camera is in use, null is returned.
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Cleared before release, so a pending doAutoFocus does not call into the released,
			// nulled camera.
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
}
