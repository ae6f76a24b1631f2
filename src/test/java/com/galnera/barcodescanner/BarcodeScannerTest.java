/*
 * Robolectric tests of the barcode scanner screen against the config server. setUp starts the
 * server, grants phone and camera permissions, sets the device id and writes an options row
 * without a voucher. Each test feeds the scanner a camera frame that frameWithBarcode builds at
 * the preview size and showFrame delivers, then reads the result dialog. One test follows a
 * voucher from the settings screen through the scanner and back into the stored options; the other
 * checks that the camera is released and opened again across a pause.
 */
package com.galnera.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.settings.SettingsActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

	/**
	 * Given to both the telephony shadow and the options row, so both describe one device.
	 */
	private static final String IMEI = "356938035643809";
	private Application app;
	private ConfigServer server;

	@After
	public void tearDown() {
		// Stops the server from setUp before the next test starts its own.
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// the config server accepts the scanned voucher for this device
		server = ConfigServer.start(new File("stubs/devices.txt"));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// a device without a voucher yet
		OptionTableDataSource ot = new OptionTableDataSource(app);
		ot.open();
		// The row starts without a voucher; scannedVoucherIsReturnedAndStored later waits until
		// getPassword returns the scanned one.
		ot.createOption(IMEI, "1", "1", "ftp://ftp.vendor.example", "Търговска фирма", "AG01", "ag01", "", 1, "1",
				"0", "", "", "Агент 1", "0", "0", "1", "1", "0", "1", "0", "0");
		ot.close();
	}

	/** A camera preview frame (NV21) whose luminance shows a Code 128 barcode of text. */
	private static byte[] frameWithBarcode(String text, int width, int height) throws Exception {
		// The code spans two thirds of the frame width and a third of its height, e.g. a 640x480
		// preview gives 426x160, centred below.
		BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width * 2 / 3, height / 3);
		// NV21 is width*height luminance bytes followed by half as many chroma bytes; filling with
		// 0x80 leaves the chroma neutral, so only luminance carries the picture.
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0x80);
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int cx = x - left, cy = y - top;
				boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				// Bars get dark luminance 0x10 and the rest light 0xf0, a strong contrast for the
				// decoder.
				frame[y * width + x] = (byte) (black ? 0x10 : 0xf0);
			}
		}
		return frame;
	}

	/** The system's part: the preview's surface comes up, then the camera delivers a frame. */
	private static void showFrame(BarcodeScannerActivity scanner, byte[] frame) {
		FrameLayout preview = (FrameLayout) scanner.findViewById(R.id.cameraPreview);
		// The last child of the preview frame is taken as the camera surface the scanner added.
		SurfaceView surface = (SurfaceView) preview.getChildAt(preview.getChildCount() - 1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Robolectric doesn't create the surface itself, so the callbacks are called by hand; the
		// next assertion checks the preview is running by then.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// Reads the scanner's private field by name, so renaming mCamera breaks these tests.
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(frame);
		// Runs what the preview callback posted to the main thread, such as the result dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] frameFor(BarcodeScannerActivity scanner, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		// Built at the scanner's own preview size so the frame has the size the callback expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		return frameWithBarcode(text, size.width, size.height);
	}

	@Test
	public void scannedVoucherIsReturnedAndStored() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The scanner is reached the way a user reaches it: dashboard, then settings, then the
		// voucher field.
		main.findViewById(R.id.settingsBtn).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.vaucher).performClick();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = choice.getListView();
		// Item 1 of the voucher choice dialog is the one that starts the scanner, as the next
		// assertion checks.
		shadowOf(items).performItemClick(1);
		Intent scan = shadowOf(settings).getNextStartedActivity();
		assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());

		ActivityController<BarcodeScannerActivity> controller = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup();
		BarcodeScannerActivity scanner = controller.get();
		showFrame(scanner, frameFor(scanner, "PFL-1001"));
		AlertDialog read = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Успешно сканиране!", shadowOf(read).getTitle().toString());
		// Confirming the success dialog is what makes the scanner set its result and finish.
		read.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals("PFL-1001", result.getStringExtra(BarcodeScannerActivity.BARCODE));

		// The result is delivered by hand because the two activities were built separately.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, result);
		// The stored value may arrive later, so the test polls up to 100 times at 50 ms, about 5
		// seconds, before the final assertion.
		for (int i = 0; i < 100 && !"PFL-1001".equals(storedVoucher()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("PFL-1001", storedVoucher());
	}

	private String storedVoucher() {
		OptionTableDataSource ot = new OptionTableDataSource(app);
		ot.open();
		// The voucher is read back from the options row's password field.
		String voucher = ot.getSettings().getPassword();
		ot.close();
		return voucher;
	}

	@Test
	public void scannerTakesTheCameraBackAfterAPause() throws Exception {
		ActivityController<BarcodeScannerActivity> controller = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
		BarcodeScannerActivity scanner = controller.get();
		Camera first = ReflectionHelpers.getField(scanner, "mCamera");

		// A full pause-to-resume cycle, after which the first camera must be released and a new
		// one held.
		controller.pause().stop().restart().start().resume();

		assertTrue(shadowOf(first).isReleased());
		Camera second = ReflectionHelpers.getField(scanner, "mCamera");
		assertFalse(shadowOf(second).isReleased());
		showFrame(scanner, frameFor(scanner, "4006381333931"));
		AlertDialog read = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The message gives the decoded text after "Баркод: " and ends with a newline.
		assertEquals("Баркод: 4006381333931\n", shadowOf(read).getMessage().toString());
	}
}
