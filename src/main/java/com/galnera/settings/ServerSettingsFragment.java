/*
 * Shows and edits one stored server-settings record: import and export paths, a protection
 * password, and on/off switches for protection, inventory-transaction export and separate sales
 * export. The record is loaded from ServerSettingsDataSource into `settings` once the activity
 * exists, the views are filled from it, and `updateScreen` re-derives from `settings`,
 * `enteredPass` and demo mode which controls are enabled. Each checkbox pair and path field writes
 * into `settings` in memory and raises the static `changed` flag. Only the save button and a
 * confirmed new password write to the database. The static flags and `enteredPass` outlive the
 * fragment instance, and other classes can read or reset them.
 */
package com.galnera.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.dbsources.ServerSettingsDataSource;
import com.galnera.dbtables.ServerSettings;
import com.galnera.gen.R;
import com.galnera.main.ChangePasswordActivity;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

public class ServerSettingsFragment extends Fragment {
    
    /**
     * Request code for the password screen; onActivityResult reacts only to this value.
     */
    private static final int REQUEST_CHANGE_PASSWORD = 0;
    /**
     * Static, so needsSave can read them without an instance. onAttach and onDetach both reset
     * them, so they describe only the edits made while one fragment is attached.
     */
    private static boolean changed, saved;
    private ServerSettings settings;
    private EditText mImportPath, mExportPath, mExportPathSales;
    private CheckBox mProtectOn, mProtectOff, mExportInvTransOn, mExportInvTransOff, mExportPathSalesOn, mExportPathSalesOff;
    private Button mSaveButton;
    private ImageButton	mChangePassword;
    private ServerSettingsDataSource datasourceSS;
    private Context context;
    private Activity activity;
    private View screen;
    /**
     * isProtected mirrors the stored protection flag. canEdit says whether the path fields and
     * checkbox pairs may change now; both are recomputed by checkIsProtected.
     */
    private boolean canEdit, isProtected;
    /**
     * The last password typed in the dialog or set through the password screen. Being static, it
     * keeps protected settings unlocked when the fragment is recreated, until resetStaticData
     * clears it.
     */
    private static String enteredPass;
    /**
     * Shared by all three dialog builders; each dialog overwrites the previous reference.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alert;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	this.activity = activity;
	changed = false;
	saved = false;
    }

    @Override
    public void onResume() {
	super.onResume();
	// Reopens the data source that onPause closed; initDbSource opens it the first time.
	datasourceSS.open();
    }
    
    @Override
    public void onPause() {
	datasourceSS.close();
	super.onPause();
    }
    
    @Override
    public void onDetach() {
	super.onDetach();
	changed = false;
	saved = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// The context comes from the container, so this fragment needs a non-null parent view.
	context = container.getContext();
	screen = inflater.inflate(R.layout.fragment_server_settings, container, false);
	return screen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// Order matters: the data source must be open before the record is read, views must be bound
	// before colors and listeners touch them, and updateScreen needs both the record and the
	// views.
	initDbSource();
	initServerSettingsGlobalTable();
	initViewElements();
	setThemeColors();
	setStaticColors();
	updateScreen();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == REQUEST_CHANGE_PASSWORD) {
		if (resultCode == Activity.RESULT_OK) {
			String newPass = data.getStringExtra("pass");
			// onPause closed the data source while the password screen covered this one, so it is
			// opened here before savePassword writes to the database.
			onResume();
			savePassword(newPass);
			updateScreen();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// If no password was ever stored, the in-memory protection flag goes back to "0", so
			// protection is not left switched on without a password.
			if (!StringUT.validate(settings.getPassword())) settings.setProtect("0");
			showToast("Задаването на парола бе отменено!", Toast.LENGTH_SHORT);
			updateScreen();
		}
	}
    }
    
    public static void resetStaticData() {
    	enteredPass = null;
    }
    
    /**
     * True once any edit has been made on this screen and it has not been saved since;
     * updateSettingsFromSwitch clears `saved` again after a later edit.
     */
    public static boolean needsSave() {
    	return changed && !saved;
    }
    
    private void initServerSettingsGlobalTable() {
	settings = datasourceSS.getSettingsOrDefaults();
    }
    
    private void updateScreen() {
    	// Must run first: it sets isProtected and canEdit, which the switch and path-field updates
    	// below read.
    	checkIsProtected(); // check for protection password.
    	updateProtectionSwitch();
    	updateChangePasswordButton();
    	updateExportInventTransSwitch();
    	// The sales pair is set before updateServerPathEntryElements, because enableViewClicking
    	// enables the sales path field only when this box is checked.
    	mExportPathSalesOn.setChecked(settings.getSeparateSalesExport().equals("1")); // the stored sales export choice
    	mExportPathSalesOff.setChecked(!mExportPathSalesOn.isChecked());
    	updateServerPathEntryElements();
    	// Demo mode greys out and blocks every control after the normal update, overriding any
    	// state set above.
    	if (MainActivity.isDemo()) {
    		disableScreen();
    	}
    }
    
    private void disableScreen() {
    	disableChangePassword();
        disableViewClicking();
        disableProtectionToggle();
        disableInventTransExportToggle();
        disableExportPathToggle();
    }

    private void disableExportPathToggle() {
		mExportPathSalesOn.setTextColor(Color.DKGRAY);
		mExportPathSalesOn.setClickable(false);
		mExportPathSalesOff.setTextColor(Color.DKGRAY);
		mExportPathSalesOff.setClickable(false);
	}

	private void disableInventTransExportToggle() {
		mExportInvTransOn.setTextColor(Color.DKGRAY);
		mExportInvTransOn.setClickable(false);
		mExportInvTransOff.setTextColor(Color.DKGRAY);
		mExportInvTransOff.setClickable(false);
	}

	private void disableProtectionToggle() {
		mProtectOn.setTextColor(Color.DKGRAY);
		mProtectOn.setClickable(false);
		mProtectOff.setTextColor(Color.DKGRAY);
		mProtectOff.setClickable(false);
	}

	/**
	 * canEdit starts as the opposite of the stored protection flag; updateProtection may then
	 * unlock a protected screen.
	 */
	private void checkIsProtected() {
    	isProtected = settings.isProtected();  // check for protection password.
		if (isProtected) {
			canEdit = false;
		} else {
			canEdit = true;
		}
		updateProtection();
    }
    
    /**
     * A protected screen is unlocked only when a non-empty entered password equals the stored one.
     * For example, with stored password "abcdefgh", `enteredPass` "abcdefgh" enables editing,
     * while null or "abcdefgH" leaves the fields disabled.
     */
    private void updateProtection() {
    	if (canEdit) {
    		enableEditting();
    	} else {
    		if (StringUT.validate(enteredPass)) {
    			if (settings.getPassword().equals(enteredPass)) {
    				enableEditting();
    			} else {
    				disableEditting();
    			}
    		} else {
    			disableEditting();
    		}
    	}
    }
    
    private void updateProtectionSwitch() {
    	if (isProtected) {
    		setProtectionChecked(true);
    	} else {
    		setProtectionChecked(false);
    	}
    }
    
    /**
     * The change-password button is visible only while a password is stored. The first password is
     * set through the protection switch instead.
     */
    private void updateChangePasswordButton() {
    	if (StringUT.validate(settings.getPassword())) {
    		enableChangePassword();
    	} else {
    		disableChangePassword();
    	}
    }
    
    private void enableChangePassword() {
		mChangePassword.setClickable(true);
		mChangePassword.setVisibility(View.VISIBLE);
	}

	private void disableChangePassword() {
		mChangePassword.setClickable(false);
		mChangePassword.setVisibility(View.GONE);
	}

	private void initViewElements() {
		setupChangePasswordButton();
		catchAllElements();
		setAllListeners();
		populateServerPathsFromSettings();
    }
    
	private void setupChangePasswordButton() {
		if (mChangePassword == null) {
			mChangePassword = (ImageButton) screen.findViewById(R.id.changePass);
		}
		mChangePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goToChangePasswordActivity();
			}
		});
	}
	
	/**
	 * "action" tells the password screen whether an old password exists (true, with "old"
	 * attached) or a first one is being set (false). Eight is passed as the minimum length. The
	 * answer comes back in onActivityResult.
	 */
	private void goToChangePasswordActivity() {
		Intent result = new Intent(context, ChangePasswordActivity.class);
		if (StringUT.validate(settings.getPassword())) {
			result.putExtra("action", true);
			result.putExtra("old", settings.getPassword());
		} else {
			result.putExtra("action", false);
		}
		result.putExtra("min_length", 8);
		startActivityForResult(result, REQUEST_CHANGE_PASSWORD);
	}

	private void catchAllElements() {
		mSaveButton = (Button) screen.findViewById(R.id.save);
		mImportPath = (EditText) screen.findViewById(R.id.importPath);
		mExportPath = (EditText) screen.findViewById(R.id.exportPath);
		mExportPathSales = (EditText) screen.findViewById(R.id.exportPathSales);
		mProtectOn = (CheckBox) screen.findViewById(R.id.protectOn);
		mProtectOff = (CheckBox) screen.findViewById(R.id.protectOff);
		mExportInvTransOn = (CheckBox) screen.findViewById(R.id.exportInventTransOn);
		mExportInvTransOff = (CheckBox) screen.findViewById(R.id.exportInventTransOff);
		mExportPathSalesOn = (CheckBox) screen.findViewById(R.id.exportPathSalesOn);
		mExportPathSalesOff = (CheckBox) screen.findViewById(R.id.exportPathSalesOff);	
	}
	
	private void setAllListeners() {
		setCheckBoxListeners();
		setServerPathsEditTextListeners();
		setSaveButtonListener();
	}

	private void setSaveButtonListener() {
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				// A path counts as a change only when it is valid and differs from the stored one;
				// a changed switch or a path field marked on focus may already have set `changed`.
				if (isNewValidPath(mImportPath, settings.getImportPath()) || isNewValidPath(mExportPath, settings.getExportPath())
						|| isNewValidPath(mExportPathSales, settings.getExportPathSales())) {
					changed = true;
				}
				if (changed) {
					// the typed server paths go into the settings too, each when it is a valid path
					if (isValidServerPath(mImportPath.getText().toString())) settings.setImportPath(mImportPath.getText().toString());
					if (isValidServerPath(mExportPath.getText().toString())) settings.setExportPath(mExportPath.getText().toString());
					if (isValidServerPath(mExportPathSales.getText().toString())) settings.setExportPathSales(mExportPathSales.getText().toString());
					// The data source is already open from the lifecycle, so saveSettings is
					// called with false and does not open or close it.
					if (saveSettings(false)) {
						saved = true;
					}
				} else {
					showToast("Няма данни за запаметяване!", Toast.LENGTH_LONG);
				}
			}
		});
	}

	private boolean isNewValidPath(EditText field, String storedPath) {
		String typed = field.getText().toString();
		return isValidServerPath(typed) && !typed.equals(storedPath);
	}

	private void setServerPathsEditTextListeners() {
		// Each field gets its own listener instance, so each remembers its own last valid path.
		mImportPath.setOnFocusChangeListener(new mEditTextOnFocusChangeListener());
		mExportPath.setOnFocusChangeListener(new mEditTextOnFocusChangeListener());
		mExportPathSales.setOnFocusChangeListener(new mEditTextOnFocusChangeListener());
	}
	
	private void setCheckBoxListeners() {
		setupProtectSwitch();
		setupExportInventTransSwitch();
		setupExportPathSalesSwitch();
	}
	
	private void setupProtectSwitch() {
		// `true` for checkProtect makes each pair refuse changes while canEdit is false.
		mCheckBoxListener protectSwitchListener = new mCheckBoxListener(mProtectOn, mProtectOff, true);
		mProtectOn.setOnCheckedChangeListener(protectSwitchListener);
		mProtectOff.setOnCheckedChangeListener(protectSwitchListener);
	}
	
	private void setupExportInventTransSwitch() {
		mCheckBoxListener exportInventTransSwitchListener = new mCheckBoxListener(mExportInvTransOn, mExportInvTransOff, true);
		mExportInvTransOn.setOnCheckedChangeListener(exportInventTransSwitchListener);
		mExportInvTransOff.setOnCheckedChangeListener(exportInventTransSwitchListener);
	}
	
	private void setupExportPathSalesSwitch() {
		mCheckBoxListener exportPathSalesSwitchListener = new mCheckBoxListener(mExportPathSalesOn, mExportPathSalesOff, true);
		mExportPathSalesOn.setOnCheckedChangeListener(exportPathSalesSwitchListener);
		mExportPathSalesOff.setOnCheckedChangeListener(exportPathSalesSwitchListener);
	}
	
	private void populateServerPathsFromSettings() {
		mImportPath.setText(settings.getImportPath());
		mExportPath.setText(settings.getExportPath());
		mExportPathSales.setText(settings.getExportPathSales());
	}
	
	private String getThemeColor() {
		return ThemeUtils.getColor(ThemeUtils.CURRENT_THEME);
	}
	
	private void setThemeColors() {
		((TextView) screen.findViewById(R.id.protectLbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.exportInventTransLbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.importPathLbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.exportPathLbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.exportPathSalesLbl)).setTextColor(Color.parseColor(getThemeColor()));
		mSaveButton.setBackgroundColor(Color.parseColor(getThemeColor()));
	}
	
	private void setStaticColors() {
		mImportPath.setTextColor(Color.BLACK);
		mExportPath.setTextColor(Color.BLACK);
		mExportPathSales.setTextColor(Color.BLACK);
		mImportPath.setBackgroundColor(Color.LTGRAY);
		mExportPath.setBackgroundColor(Color.LTGRAY);
		mExportPathSales.setBackgroundColor(Color.LTGRAY);
	}
	
    private void initDbSource() {
	datasourceSS = new ServerSettingsDataSource(context);
	datasourceSS.open();
    }
    
	/**
	 * Keeps an on/off checkbox pair mutually exclusive and turns a change to either box into a
	 * settings update. It relies on CompoundButton calling the listener only when a box's state
	 * really changes.
	 */
	private                                                                               class    mCheckBoxListener
	                                                                                  	   implements CompoundButton.OnCheckedChangeListener {
		
		CompoundButton on, off;
		boolean checkProtect, fired;
		
		private mCheckBoxListener(CompoundButton on, CompoundButton off, boolean checkProtect) {
			this.on = on;
			this.off = off;
			this.checkProtect = checkProtect;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// Checking or unchecking one box sets its partner to the opposite state. That change
			// fires this same listener again for the partner before the outer call returns.
			if (buttonView.equals(on)) {
				if (checkProtect && !canEdit) {
					// While locked, the clicked box is flipped back and the user is offered the
					// password dialog; the partner is not touched.
					revertChanges(buttonView);
					showEditNotAllowedDialog();
				} else {
					on.setChecked(isChecked);
					off.setChecked(!isChecked);
				}
			} else if (buttonView.equals(off)) {
				if (checkProtect && !canEdit) {
					revertChanges(buttonView);
					showEditNotAllowedDialog();
				} else {
					off.setChecked(isChecked);
					on.setChecked(!isChecked);	
				}
			}
			// `fired` flips on every call. In a normal pair change the nested call for the partner
			// finishes first and applies the update, and the outer call then only resets the flag,
			// so the settings are updated once per change.
			if (!fired) {
				updateSettingsFromSwitch(buttonView);
				fired = true;
			} else {
				fired = false;
			}
		}

		/**
		 * Sets the box back to the state it had before the click that triggered the callback.
		 */
		private void revertChanges(CompoundButton buttonView) {
			if (buttonView.isChecked()) {
				buttonView.setChecked(false);
			} else {
				buttonView.setChecked(true);
			}
		}
	}
	
	private void hideKeypad(View v) {
		try {
			// If hiding the keyboard for this field throws, the whole activity window is told to
			// keep the soft keyboard hidden instead.
			DialogUT.hideKeyboard(context, (EditText) v);
		} catch (Exception e) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	private void updateExportInventTransSwitch() {
		if (settings.getExportInventTrans().equals("1")) {
			setExportInventTransSwitchChecked(true);
		} else {
			setExportInventTransSwitchChecked(false);
		}
	}
	
	private void setProtectionChecked(boolean check) {
		mProtectOn.setChecked(check);
		mProtectOff.setChecked(!check);
	}
	
	private void setExportInventTransSwitchChecked(boolean check) {
		mExportInvTransOn.setChecked(check);
    	mExportInvTransOff.setChecked(!check);
	}
	
	/**
	 * Checks each path field when it loses focus and restores the last valid text it saw if the
	 * current text fails the path rule.
	 */
	private                                                                                   class     mEditTextOnFocusChangeListener
	                                                                                          implements View.OnFocusChangeListener {
		/**
		 * Starts null, so the first focus of a field holding a valid path also counts as a change
		 * and sets `changed`.
		 */
		private String lastValidPath;

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String temp = ((EditText) v).getText().toString();
			if (hasFocus) {
				if (isValidServerPath(temp)) {
					if (!temp.equals(lastValidPath)) {
						lastValidPath = temp;
						if (!changed) {
							changed = true;
						}
					}
				}
			} else {
				hideKeypad(v);
				// Restoring happens on focus loss only, so a field can hold invalid text while it
				// is being edited.
				if (!isValidServerPath(temp)) {
					((EditText) v).setText(lastValidPath);
					showToast(temp + " не е валидна директория!", Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	/**
	 * Accepts one or more "/name" segments, each made of letters, digits, "_" or "-", with an
	 * optional trailing slash. For example, "/convert" and "/data/in/" pass, while "data", "/" and
	 * "" fail.
	 */
	private boolean isValidServerPath(String path) {
		return path.matches("(/[a-zA-Z0-9_-]+)+/?");
	}

	/**
	 * Path fields stay editable when the screen is unprotected, or when it is protected but
	 * unlocked.
	 */
	private void updateServerPathEntryElements() {
		if (!isProtected) {
			enableViewClicking();
		} else if (!canEdit) {
			disableViewClicking();
		} else {
			enableViewClicking();
		}
	}
	
	private void enableViewClicking() {
		toggleEnabledEditText(mImportPath, true);
		toggleEnabledEditText(mExportPath, true);
		// The sales path field is enabled only when separate sales export is on. An off box does
		// not disable it here, so it keeps the state updateSettingsFromSwitch or
		// disableViewClicking last gave it.
		if (mExportPathSalesOn.isChecked()) {
			toggleEnabledEditText(mExportPathSales, true);
		}
		mExportPathSalesOn.setClickable(true);
		mExportPathSalesOn.setTextColor(Color.WHITE);
		mExportPathSalesOff.setClickable(true);
		mExportPathSalesOff.setTextColor(Color.WHITE);
	}
	
	private void disableViewClicking() {
		toggleEnabledEditText(mImportPath, false);
		toggleEnabledEditText(mExportPath, false);
		toggleEnabledEditText(mExportPathSales, false);
		mExportPathSalesOn.setClickable(false);
		mExportPathSalesOn.setTextColor(Color.DKGRAY);
		mExportPathSalesOff.setClickable(false);
		mExportPathSalesOff.setTextColor(Color.DKGRAY);
	}
	
	private void toggleEnabledEditText(EditText view, boolean enabled) {
		view.setClickable(enabled);
		view.setEnabled(enabled);
		if (enabled) {
			view.setBackgroundColor(Color.LTGRAY);
		} else {
			view.setBackgroundColor(Color.DKGRAY);
		}
	}

	/**
	 * Works from the pair's current checked state, so it gives the same result whichever box of
	 * the pair it receives.
	 */
	private void updateSettingsFromSwitch(CompoundButton button) {
		boolean updateScrn = true;
		if (button.equals(mExportInvTransOn) || button.equals(mExportInvTransOff)) { // export inventory transactions switch
			if (mExportInvTransOn.isChecked()) {
				settings.setExportInventTrans("1");
			} else {
				settings.setExportInventTrans("0");
			}
			if (!changed) {
				changed = true;
			}
		} else if (button.equals(mProtectOn) || button.equals(mProtectOff)) { // settings protection switch
			if (mProtectOn.isChecked()) {
				settings.setProtect("1");
				if (!StringUT.validate(settings.getPassword())) {
					// Turning protection on without a stored password opens the password screen.
					// The screen is not refreshed here because onActivityResult refreshes it when
					// that screen returns.
					goToChangePasswordActivity();
					updateScrn = false;
				}
			} else {
				settings.setProtect("0");
			}
			if (!changed) {
				changed = true;
			}
		} else if (button.equals(mExportPathSalesOn) || button.equals(mExportPathSalesOff)) {
			if (mExportPathSalesOn.isChecked()) { // separate sales export
				toggleEnabledEditText(mExportPathSales, true);
				settings.setSeparateSalesExport("1");
				// Turning separate sales export on with no sales path stored fills in "/convert"
				// so the field has a valid default.
				if (!StringUT.validate(settings.getExportPathSales())) settings.setExportPathSales("/convert");
			} else {
				toggleEnabledEditText(mExportPathSales, false);
				settings.setSeparateSalesExport("0");
			}
			if (!changed) {
				changed = true;
			}
		}
		// Any switch change leaves the record unsaved again, even after an earlier successful
		// save.
		saved = false;
		if (updateScrn) updateScreen();
	}
	
	/**
	 * Writes the whole record, including any unsaved switch or path changes, together with the new
	 * password.
	 */
	private void savePassword(String newPass) {
		String oldPass = settings.getPassword();
		settings.setPassword(newPass);
		if (datasourceSS.updateSettings(settings)) {
			DialogUT.noActionDialog(context, "Успех!", "Паролата е успешно запаметена!", false);
			// Remembering the new password keeps the screen unlocked after it becomes protected.
			enteredPass = newPass;
		} else {
			settings.setPassword(oldPass); // if saved settings failed to update db, revert password change.
			DialogUT.noActionDialog(context, "Неуспех!", "Възникна проблем при запаметяването на зададената парола! "
					   + "Моля, опитайте отново! Ако проблемът не изчезне, моля, свържете се с производителя на софтуера!", false);
		}
		updateChangePasswordButton();
	}
	
    /**
     * When fromOutside is true, the caller is outside this fragment's lifecycle, so the data
     * source is opened and closed around the write. Returns false only when the database update
     * fails.
     */
    protected boolean saveSettings(boolean fromOutside) {
		boolean result = true;
		if (fromOutside)
			datasourceSS.open();
		if (datasourceSS.updateSettings(settings)) {
	    	if (fromOutside)
	    		datasourceSS.close();
	    	DialogUT.noActionDialog(context, "Успех!", "Настройките на Сървъра бяха запаметени успешно!", false);
		} else {
	    	showToast("Неуспешно запаметяване на настройките на Сървъра!", Toast.LENGTH_LONG);
	    	if (fromOutside)
	    		datasourceSS.close();
	    	result = false;
		}
		return result;
    }
    
    private void disableEditting() {
    	canEdit = false;
		updateServerPathEntryElements();
    }
    
    private void enableEditting() {
    	canEdit = true;
    	updateServerPathEntryElements();
    }
    
    /**
     * On confirm, the typed text is kept in `enteredPass` whether or not it matches. Only a match
     * unlocks editing; a mismatch leads to the retry dialog.
     */
    private void showEnterPasswordDialog() {
		final EditText input = new EditText(context);
		DialogUT.showSoftKeyboard(context, input); // forces keypad to pop-up.
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.requestFocus();
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.alert_warning);
		builder.setTitle("Нужна е парола!");
		builder.setView(input);
		builder.setPositiveButton("Запази", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DialogUT.hideKeyboard(context, input);
				enteredPass = input.getText().toString();
				// The comparison is an exact, case-sensitive equals against the stored password.
				if (settings.getPassword().equals(enteredPass)) {
					enableEditting();
				} else {
					showWrongPassDialog();
				}
			}
		});
		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DialogUT.hideKeyboard(context, input);
			}
		});
		alert = builder.create();
		alert.show();
	}
    
	private void showWrongPassDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.alert_warning);
		builder.setTitle("Грешна парола!");
		builder.setMessage("Въведената парола е грешна. ВАЖНО! " +
						   "Малки и главни букви се взимт в предвид!");
		builder.setPositiveButton("Опитай пак", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retrying reopens the entry dialog, so the two dialogs can alternate until the
				// user cancels or enters the right password.
				showEnterPasswordDialog();			}
		});
		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Shown when a locked checkbox pair is clicked; its positive button leads to the password
	 * entry dialog.
	 */
	private void showEditNotAllowedDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.alert_warning);
		builder.setTitle("Нужна е парола!");
		builder.setMessage("Ако не въведете парола няма да имате възможност да правите промени по повечето настройки!");
		builder.setPositiveButton("Въведи парола", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showEnterPasswordDialog();
			}
		});
		builder.setNegativeButton("Добре", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert = builder.create();
		alert.show();
	}
	
	private void showToast(final String message, final int length) {
		// Posted to the UI thread, so a toast can also be requested from another thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, message, length).show();
			}
		});
	}

}
