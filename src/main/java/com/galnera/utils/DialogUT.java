package com.galnera.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galnera.gen.R;

/**
 * The app's message dialogs and the soft keyboard helpers of its input dialogs.
 */
public class DialogUT {

	/**
	 * A message with one OK button; isError picks the error or the info icon.
	 */
	public static AlertDialog noActionDialog(Context context, String title, String msg, boolean isError) {
		return noActionDialog(context, isError ? R.drawable.alert_error : R.drawable.ic_dialog_info, title, msg);
	}

	public static AlertDialog noActionDialog(Context context, int iconResId, int titleResId, int msgResId) {
		return noActionDialog(context, iconResId, context.getString(titleResId), context.getString(msgResId));
	}

	public static AlertDialog noActionDialog(Context context, int iconResId, String title, String msg) {
		return new AlertDialog.Builder(context).setIcon(iconResId).setTitle(title).setMessage(msg)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * A question whose "Да" runs the action; "Не" only closes it.
	 */
	public static AlertDialog actionDialog(Context context, int iconResId, String title, String msg, final Runnable action) {
		return new AlertDialog.Builder(context).setIcon(iconResId).setTitle(title).setMessage(msg)
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				}).setNegativeButton("Не", null).show();
	}

	public static void showSoftKeyboard(Context context, EditText input) {
		input.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static void hideKeyboard(Context context, EditText input) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	/**
	 * Whole numbers only, or numbers with a decimal part.
	 */
	public static void setNumberEditTextInputType(boolean wholeNums, EditText input) {
		input.setInputType(wholeNums ? InputType.TYPE_CLASS_NUMBER
				: InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
}
