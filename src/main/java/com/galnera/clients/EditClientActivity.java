/*
 * Lets the user edit one customer passed in the "customer" intent extra as a serialized CustTable.
 * onCreate copies its fields into the form's EditTexts and tints the labels and a button with the
 * current theme colour. onUpdate copies every field back into the same object. It writes the
 * object through CustTableDataSource only when the bulstat is exactly nine digits, and on success
 * opens ClientsActivity and finishes. The data source is opened in onCreate, reopened on each
 * resume and closed on each pause. A static reference to the running instance is kept for
 * getInstance.
 */
package com.galnera.clients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

public class EditClientActivity extends Activity {

	/**
	 * The customer from the intent. onUpdate changes it in place and hands it to
	 * datasource.update.
	 */
	CustTable custGlobal;
	private CustTableDataSource datasource;

	TextView custLbl;
	TextView bulstatLabel;
	TextView eikLabel;
	TextView phoneLbl;
	TextView addressLbl;
	TextView molLbl;
	TextView contactPersonsLbl;
	TextView emailLbl;

	/**
	 * Most recently created instance. onCreate sets it, onDestroy clears it, and getInstance
	 * returns it.
	 */
	static EditClientActivity editClientAc;
	/**
	 * Result of the last checkBulstatValidity call.
	 */
	boolean bulStIsValid;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_edit_client);

		editClientAc = this;
		// The caller must put a CustTable under the "customer" key. The same object is kept in
		// custGlobal for onUpdate.
		CustTable customer = (CustTable) getIntent().getExtras().getSerializable("customer");
		custGlobal = customer;

		datasource = new CustTableDataSource(this);
		// onResume runs right after onCreate and calls open again.
		datasource.open();

		custLbl = (TextView) findViewById(R.id.custLbl);
		bulstatLabel = (TextView) findViewById(R.id.bulstatLabel);
		eikLabel = (TextView) findViewById(R.id.eikLabel);
		phoneLbl = (TextView) findViewById(R.id.phoneLbl);
		addressLbl = (TextView) findViewById(R.id.addressLbl);
		molLbl = (TextView) findViewById(R.id.molLbl);
		contactPersonsLbl = (TextView) findViewById(R.id.contactPersonsLbl);
		emailLbl = (TextView) findViewById(R.id.emailLbl);

		Button dummyBtn = (Button) findViewById(R.id.dummyBtn);

		// Every label looks up the current theme's colour string again, and Color.parseColor turns
		// it into a colour int.
		custLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		bulstatLabel.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		eikLabel.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		phoneLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		addressLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		molLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		contactPersonsLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		emailLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));

		dummyBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));

		EditText custName = (EditText) findViewById(R.id.custName);
		custName.setText(customer.getName());

		EditText bulstat = (EditText) findViewById(R.id.bulstat);
		bulstat.setText(customer.getBulstat());

		EditText EIK = (EditText) findViewById(R.id.eik);
		EIK.setText(customer.getEik());

		EditText address = (EditText) findViewById(R.id.address);
		address.setText(customer.getAddress());

		EditText mol = (EditText) findViewById(R.id.mol);
		mol.setText(customer.getMol());

		EditText phone1 = (EditText) findViewById(R.id.phone1);
		phone1.setText(customer.getTel());

		EditText phone2 = (EditText) findViewById(R.id.phone2);
		phone2.setText(customer.getMobile());

		EditText email = (EditText) findViewById(R.id.email);
		email.setText(customer.getEmail());

		EditText person1 = (EditText) findViewById(R.id.person1);
		person1.setText(customer.getContactPerson1());

		EditText person2 = (EditText) findViewById(R.id.person2);
		person2.setText(customer.getContactPerson2());

	}

	@Override
	protected void onResume() {
		// Reopens the connection that onPause closed, so onUpdate can write after the user returns
		// to this screen.
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here. A newer instance created before this one is
		// destroyed keeps its reference.
		if (editClientAc == this) {
			editClientAc = null;
		}
		super.onDestroy();
	}

	public void onUpdate(View v) {
		// Fades the pressed view from transparent to opaque over 200 ms as click feedback.
		Animation clickAnimation = new AlphaAnimation(0, 1);
		clickAnimation.setDuration(200);
		v.startAnimation(clickAnimation);

		EditText custName = (EditText) findViewById(R.id.custName);
		// All fields are copied before validation. With an invalid bulstat the in-memory customer
		// is still changed, but nothing is written.
		custGlobal.setCustName(custName.getText().toString());

		EditText bulstat = (EditText) findViewById(R.id.bulstat);
		String bulSt = bulstat.getText().toString();
		custGlobal.setBulstat(bulSt);

		EditText EIK = (EditText) findViewById(R.id.eik);
		custGlobal.setEik(EIK.getText().toString());

		EditText address = (EditText) findViewById(R.id.address);
		custGlobal.setAddress(address.getText().toString());

		EditText mol = (EditText) findViewById(R.id.mol);
		custGlobal.setMol(mol.getText().toString());

		EditText phone1 = (EditText) findViewById(R.id.phone1);
		custGlobal.setTel(phone1.getText().toString());

		EditText phone2 = (EditText) findViewById(R.id.phone2);
		custGlobal.setMobile(phone2.getText().toString());

		EditText email = (EditText) findViewById(R.id.email);
		custGlobal.setEmail(email.getText().toString());

		EditText person1 = (EditText) findViewById(R.id.person1);
		custGlobal.setContactPerson1(person1.getText().toString());

		EditText person2 = (EditText) findViewById(R.id.person2);
		custGlobal.setContactPerson2(person2.getText().toString());

		// Example: "123456789" is saved, while "12345678" or "12345678A" only shows the
		// invalid-bulstat toast.
		if (checkBulstatValidity(bulSt)) {
			// A false result leaves the activity open with the edited values, so the user can try
			// again.
			boolean isUpdated = datasource.update(custGlobal);

			if (isUpdated) {
				Toast.makeText(getApplicationContext(), "Клиентът е обновен успешно!", Toast.LENGTH_SHORT)
						.show();

				// close DB connection
				datasource.close();

				// Starts ClientsActivity and finishes this one, so the edit screen leaves the back
				// stack.
				Intent intent = new Intent(this, ClientsActivity.class);
				startActivity(intent);

				finish();
			}

			else {
				Toast.makeText(getApplicationContext(), "Клиентът не може да бъде обновен!",
						Toast.LENGTH_SHORT).show();
			}

		}

		else {
			Toast.makeText(getApplicationContext(), "Невалиден Булстат!", Toast.LENGTH_SHORT).show();
		}

	}

	private boolean checkBulstatValidity(String bulSt) {
		// Reset on every call, so a true from an earlier check cannot carry over.
		bulStIsValid = false;

		// regex for bulstat (must be numeric and 9 chars long)
		String regEx = "\\d{9}";

		// matches needs the whole string to match. Ten digits, or nine digits with surrounding
		// spaces, also fail.
		if (bulSt.matches(regEx)) {
			bulStIsValid = true;
		}

		return bulStIsValid;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Nothing is added to the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false for every item, so no selection is handled here.
		return false;
	}

	/**
	 * Returns null before any instance is created or after the latest one is destroyed.
	 */
	public static EditClientActivity getInstance() {
		return editClientAc;
	}

}
