/*
 * Screen that either creates a new password or changes an existing one, then returns the chosen
 * password to the caller as the activity result. onCreate first marks the result as cancelled,
 * then reads the mode, old password and length limits from the launching intent's extras, builds
 * the asterisk hint from the maximum length, and sets up the views. Finishing runs the checks in
 * order, old password first and then the new one with its confirmation, and asks for confirmation
 * in a dialog only if all pass. Confirming returns the new password under PASSWORD with RESULT_OK;
 * cancel or back leave the result cancelled, and declining the dialog keeps the form open.
 */
package com.galnera.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.AsteriskPasswordTransformationMethod;
import com.galnera.utils.ThemeUtils;

public class ChangePasswordActivity extends Activity {
	
	public static final String ACTION_TYPE = "action";		// Boolean: true = change pass, false = create new pass
	public static final String PASSWORD_TO_CHANGE = "old";	// String: used if ACTION_TYPE == true
	/**
	 * Optional Integer extras; when absent or zero, the defaults of 6 and 24 apply.
	 */
	public static final String PASSWORD_MIN_LENGTH = "min_length";
	public static final String PASSWORD_MAX_LENGTH = "max_length";
	public static final String PASSWORD = "pass";	// String: new password
	
	/**
	 * Values for ACTION_TYPE, which the caller must always supply, because extractDataFromIntent
	 * casts and unboxes it directly.
	 */
	public static final boolean CHANGE = true;
	public static final boolean CREATE_NEW = false;
	
	private final int DEFAULT_MIN_LENGTH = 6;
	private final int DEFAULT_MAX_LENGTH = 24;
	private final String newPassConfirmErrorMessage = "Несъответствие при потвърждение на нова парола!";
	private final String oldPassErrorMessage = "Грешна парола!";
	/**
	 * Only a prefix: checkPassValidity appends the current minLength and a unit suffix.
	 */
	private final String minLengthErrorMessage = "Паролата трябва да е дълга минимум ";
	
	private String hint;	// Shown when empty
	private boolean change;	
	/**
	 * oldPass is what an entered old password must equal (empty when none was sent); newPass is
	 * set only after validation succeeds and is what completeActivity returns.
	 */
	private String oldPass, newPass;
	private int minLength;	// Defaults to 6
	private int maxLength;	// Defaults to 24
	
	/*
	 * *************** Views ***************
	 */
	private EditText mOldPass, mNewPass, mConfirmNew;
	private Button mFinish, mCancel;
	private CheckBox mShowChars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		// Make sure we know if user pressed back (i.e. return cancel result) 
		setResult(Activity.RESULT_CANCELED);
		
		// Order matters: the hint needs maxLength, and setupScreen needs both the hint and the
		// change flag.
		extractDataFromIntent();
		buildHint();
		setupScreen();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}
	
	/**
	 * Leaves the RESULT_CANCELED set in onCreate, so the caller receives no password.
	 */
	public void onCancel(View v) {
		Animations.clickAnimation(v);
		hideKeypad();
		finish();
	}
	
	public void onFinish(View v) {
		Animations.clickAnimation(v);
		hideKeypad();
		
		// Nothing happens on failure beyond the error messages the checks have already placed on
		// the fields.
		if(enteredDataIsValid()) {
			showConfirmCompleteDialog();
		}
	}
	
	/**
	 * Prompt user to confirm password change
	 */
	private void showConfirmCompleteDialog() {
		String confirmMessage;
		if(change) {
			confirmMessage = "Моля, потвърдете желанието си да смените паролата!";
		} else {
			confirmMessage = "Моля потвърдете желанието си да запаметите паролата!";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Потвърждение!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage(confirmMessage);
		
		builder.setPositiveButton("Потвърди", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// completeActivity runs only after explicit confirmation.
				completeActivity();
			}
		});
		builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining just closes the dialog, leaving the entries in place for editing.
				return;
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Hides the software keypad (STATE_ALWAYS_HIDDEN = ALWAYS hide even when
	 * moving back to this activity from another activity)
	 */
	private void hideKeypad() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Validates password(s)
	 */
	private boolean enteredDataIsValid() {
		// && short-circuits: if the old password fails, the new-password fields are not checked,
		// so their errors are not refreshed on this attempt.
		if( oldPassIsValid() && newPassIsValid() ) {
			// Captured only here, after both checks pass, so completeActivity never returns text
			// that failed validation.
			newPass = mNewPass.getText().toString();
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Validates old pass (if we are changing pass, of course)
	 */
	private boolean oldPassIsValid() {
		// In create mode there is no old password to check, so this step passes.
		if(change) {
			String oldP = mOldPass.getText().toString();
			if(checkPassValidity(mOldPass)) {
				// Compared with the password from PASSWORD_TO_CHANGE; when none was sent it is
				// empty, and with a positive minLength an empty entry has already failed the
				// length check.
				if(!oldP.equals(oldPass)) {
					setError(mOldPass, oldPassErrorMessage);
				} else {
					return true;
				}
			}
		}
		else {
			return true;
		}
		return false;
	}
	
	/**
	 * Validate new pass
	 */
	private boolean newPassIsValid() {
		String newP = mNewPass.getText().toString();
		String confNewP = mConfirmNew.getText().toString();
		
		// Both fields are length-checked before comparing, so each shows its own length error;
		// with minLength 6, entries "abc" and "abcdefg" fail on the first field even though they
		// also differ.
		if(checkPassValidity(mNewPass) && checkPassValidity(mConfirmNew)) {
			if(!newP.equals(confNewP)) {
				setError(mConfirmNew, newPassConfirmErrorMessage);
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if a pass' length is >= 'minLength'
	 */
	private boolean checkPassValidity(EditText view) {
		// Only the minimum is checked here; the LengthFilter from setupEditTexts caps input at
		// maxLength. With minLength 6, a 5-character entry gets the error and a 6-character entry
		// clears it.
		if( view.getText().toString().length() < minLength ) {	// Length < minLength
			setError(view, minLengthErrorMessage + minLength + " символа!");
			return false;
		} else {	// No error
			// Passing null clears any earlier error on the field.
			setError(view, null);
			return true;
		}
	}
	
	/**
	 * Show 'errorMessage' after EditText 'view'
	 */
	private void setError(EditText view, String errorMessage) {
		view.setError(errorMessage);
	}
	
	/**
	 * Finish the activity, pass back new password to caller.
	 */
	private void completeActivity() {
		Intent intent = new Intent();
		intent.putExtra(PASSWORD, newPass);
		
		// Replaces the cancelled result set in onCreate.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Try to extract 'old password' and 'minLength' from the starting intent's
	 * extras (if sent by the caller)
	 */
	private void extractDataFromIntent() {
		Bundle extras = getIntent().getExtras();
		change = (Boolean) extras.getSerializable(ChangePasswordActivity.ACTION_TYPE);
		getPasswordToChangeFromIntent(extras);
		getMinLengthFromIntent(extras);
		getMaxLengthFromIntent(extras);	
	}

	private void getPasswordToChangeFromIntent(Bundle extras) {
		oldPass = (String)extras.getSerializable(ChangePasswordActivity.PASSWORD_TO_CHANGE);	// Can be null
		if(oldPass == null) {
			// An empty string lets oldPassIsValid call equals without a null check.
			oldPass = "";
		}
	}

	private void getMinLengthFromIntent(Bundle extras) {
		try {
			// If the extra is missing, unboxing throws, the exception is ignored, and minLength
			// keeps its field default of 0.
			minLength = (Integer)extras.getSerializable(ChangePasswordActivity.PASSWORD_MIN_LENGTH);
		} catch(Exception e) {		// Probably minLength not set, will reset it to default
		} finally {	
			// Zero, whether sent or left unset, falls back to 6.
			if(minLength == 0) {	// Not set, use default value
				minLength = DEFAULT_MIN_LENGTH;
			}
		}
	}
	
	private void getMaxLengthFromIntent(Bundle extras) {
		try {
			// Same pattern as the minimum: a missing extra leaves 0, which becomes 24.
			maxLength = (Integer)extras.getSerializable(ChangePasswordActivity.PASSWORD_MAX_LENGTH);
		} catch(Exception e) {		// Probably maxLength not set, will reset it to default
		} finally {	
			if(maxLength == 0) {	// Not set, use default value
				maxLength = DEFAULT_MAX_LENGTH;
			}
		}
	}
	
	/**
	 * Sets the 'hint' parameter so that it shows 'maxLength' asterisks
	 */
	private void buildHint() {
		StringBuffer sb = new StringBuffer();
		// With the default of 24 the hint is 24 asterisks, matching the longest allowed entry.
		for(int i = 0; i < maxLength; i++) {
			sb.append("*");
		}
		hint = sb.toString();
	}
	
	/*
	 * *******************************************************************************************
	 * 									SCREEN 
	 * *******************************************************************************************
	 */
	
	private void setupScreen() {
		catchViewElements();
		setColors();
		setupEditTexts();
		
		// The old-password row is made visible only in change mode; otherwise it keeps the
		// visibility the layout gives it.
		if(change) {
			showOldPassViews();
			// Only the old field gets its input type here; setupEditTexts sets it for the two
			// new-password fields.
			mOldPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		setupShowChars();
		// Applies the masking that matches the checkbox's initial state before the user touches
		// it.
		refreshChars();
	}
	
	private void setupShowChars() {
		mShowChars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				refreshChars();
			}
		});
	}
	
	private void catchViewElements() {
		mOldPass = (EditText) findViewById(R.id.oldPass);
		mNewPass = (EditText) findViewById(R.id.newPass);
		mConfirmNew = (EditText) findViewById(R.id.newPassConfirm);
		mFinish = (Button) findViewById(R.id.finish);
		mCancel = (Button) findViewById(R.id.cancel);
		mShowChars = (CheckBox) findViewById(R.id.showChars);
	}
	
	private void setColors() {
		((TextView)findViewById(R.id.oldPassLbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView)findViewById(R.id.newPassLbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView)findViewById(R.id.newPassConfirmLbl)).setTextColor(Color.parseColor(getThemeColor()));
		
		mFinish.setBackgroundColor(Color.parseColor(getThemeColor()));
		mCancel.setBackgroundColor(Color.parseColor(getThemeColor()));
		mShowChars.setTextColor(Color.parseColor(getThemeColor()));
		
		mOldPass.setBackgroundColor(Color.LTGRAY);
		mNewPass.setBackgroundColor(Color.LTGRAY);
		mConfirmNew.setBackgroundColor(Color.LTGRAY);

		mNewPass.setTextColor(Color.BLACK);
		mOldPass.setTextColor(Color.BLACK);
		mConfirmNew.setTextColor(Color.BLACK);
	}
	
	private void showOldPassViews() {
		((TextView)findViewById(R.id.oldPassLbl)).setVisibility(View.VISIBLE);		
		mOldPass.setVisibility(View.VISIBLE);
	}
	
	private String getThemeColor() {
		// The returned string must be a color Color.parseColor accepts, or setColors throws.
		return ThemeUtils.getColor(ThemeUtils.CURRENT_THEME);
	}
		
	/**
	 * Set a length filter on EditTexts, set their hints ('maxLength' number of characters),
	 * set onFocusChangeListeners to erase error messages when user starts typing and
	 * set the password inputType for the new passwords' EditTexts
	 */
	private void setupEditTexts() {
		InputFilter[] filterArray = new InputFilter[1];
		// One filter is shared by all three fields and caps typed or pasted text at maxLength
		// characters.
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		
		// Set the hint showing the right amount of * 
		mOldPass.setHint(hint);
		mNewPass.setHint(hint);
		mConfirmNew.setHint(hint);
		
		mOldPass.setFilters(filterArray);
		mNewPass.setFilters(filterArray);
		mConfirmNew.setFilters(filterArray);
		
		// Focusing a field clears its error, so stale messages vanish as the user returns to
		// correct it.
		mOldPass.setOnFocusChangeListener(new mOnFocusChangeListener());
		mNewPass.setOnFocusChangeListener(new mOnFocusChangeListener());
		mConfirmNew.setOnFocusChangeListener(new mOnFocusChangeListener());

		mNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mConfirmNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	/**
	 * Transform passwords to * or show actual chars, depending on the state
	 * of the CheckBox
	 */
	private void refreshChars() {
		if(!mShowChars.isChecked()) {
			// Each field gets its own asterisk transformation, and setting null in the other
			// branch shows plain text.
			mOldPass.setTransformationMethod(new AsteriskPasswordTransformationMethod());
			mNewPass.setTransformationMethod(new AsteriskPasswordTransformationMethod());
			mConfirmNew.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		} else {
			mOldPass.setTransformationMethod(null);
			mNewPass.setTransformationMethod(null);
			mConfirmNew.setTransformationMethod(null);
		}
	}
	
	/**
	 * Clears a field's error only when it gains focus; losing focus leaves errors in place.
	 */
	private class mOnFocusChangeListener implements View.OnFocusChangeListener{
		public void onFocusChange(View view, boolean hasFocus){
			if(hasFocus){
				((EditText)view).setError(null);
			}
		}
	}
	
}
