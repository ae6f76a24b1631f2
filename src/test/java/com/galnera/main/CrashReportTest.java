package com.galnera.main;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
		ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
		Intent started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			// ACRA waits for its toast by the clock, which Robolectric moves with the looper
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			started = shadowOf(app).getNextStartedActivity();
			if (started == null) Thread.sleep(50);
		}
		assertNotNull(started);
		assertEquals(CrashReportDialog.class.getName(), started.getComponent().getClassName());
	}
}
