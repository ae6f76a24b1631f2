/*
 * Drives the app once under Robolectric with native graphics. It starts the config server and the
 * FTP server, grants the permissions and sets the device id, sets up MainActivity and then, if
 * -Dapp.activity names another class, that screen. It prints the visible view tree and draws the
 * screen into target/app.png. Both servers are stopped in finally whatever fails.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.galnera.main.MainActivity;

import standin.ConfigServer;
import standin.FtpLauncher;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's first screen (or -Dapp.activity=CLASS) under Robolectric against the
 * config server stand-in and the FTP server, prints its views with their ids and texts and writes target/app.png.
 * -Dapp.imei=IMEI picks the device (default: the registered device of stubs/devices.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		ConfigServer server = ConfigServer.start(new File("stubs/devices.txt"));
		FtpLauncher ftp = FtpLauncher.start(new File("stubs/ftp-data"), "demo", "demo");
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_CONNECT);
			// Set before any activity is built, so the screens see this id from their first start.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
					.setDeviceId(System.getProperty("app.imei", "356938035643809"));
			// the dashboard always starts first, as on the device: its first start creates the settings
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			idle();
			// An unknown name throws here; a class that is not an Activity fails only when
			// buildActivity tries to create it.
			Class<?> cls = Class.forName(System.getProperty("app.activity", MainActivity.class.getName()));
			if (cls != MainActivity.class) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> screen = (Class<? extends Activity>) cls;
				// Started with a plain intent without extras, so screens that need extras can't be
				// opened this way.
				controller = Robolectric.buildActivity(screen, new Intent(app, cls)).setup();
				idle();
			}
			// When no other class is named, this is still the MainActivity controller.
			Activity activity = controller.get();
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + cls.getName() + " \"" + activity.getTitle() + "\"");
			print(root, "");
			// A fixed 480x800 layout gives the picture the same size on every run.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/app.png");
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Picture: " + png.getAbsolutePath());
		} finally {
			ftp.stop();
			server.stop();
		}
	}

	/**
	 * Runs the main looper 50 times with 100 ms pauses, about 5 seconds, so work running elsewhere
	 * can post its results back before the screen is read.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static void print(View v, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				// Ids without a resource name, such as ones made at runtime, fall back to the raw
				// number.
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				id = " #" + v.getId();
			}
		}
		// TextView subclasses such as buttons and edit fields print their text too.
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
