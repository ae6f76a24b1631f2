/*
 * Sets up crash reporting when the app process starts. The annotation shows a dialog after a crash
 * and sends the chosen fields by mail, including the user's comment, version, device, stack trace
 * and log output.
 */
package com.galnera.main;

import android.app.Application;

import com.galnera.gen.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", resDialogTitle = R.string.crash_dialog_title, mailTo = "support@crashreports.example", mode = ReportingInteractionMode.DIALOG, resToastText = R.string.crash_toast_text, resDialogText = R.string.crash_dialog_text, resDialogIcon= android.R.drawable.ic_dialog_info, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
customReportContent = { ReportField.USER_COMMENT, ReportField.APP_VERSION_CODE,
ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT}) 
 
public class ParaflowMobileApplication extends Application {
	@Override
	public void onCreate() 
	{
	        super.onCreate();
	        // The following line triggers the initialization of ACRA
	        ACRA.init(this);
	}

}
