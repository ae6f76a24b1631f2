package com.galnera.main;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashOpensAcraDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// ACRA keeps the first application it was given for the whole JVM: start it again on this one
		Field initialised = ACRA.class.getDeclaredField("mApplication");
		initialised.setAccessible(true);
		initialised.set(null, null);
		app.onCreate();
		ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
		Intent opened = null;
		for (int i = 0; i < 200 && opened == null; i++) {
			// ACRA waits for its toast by the clock, which Robolectric moves with the looper
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			opened = shadowOf(app).getNextStartedActivity();
			if (opened == null) Thread.sleep(50);
		}
		assertNotNull(opened);
		assertEquals(CrashReportDialog.class.getName(), opened.getComponent().getClassName());
	}
}
