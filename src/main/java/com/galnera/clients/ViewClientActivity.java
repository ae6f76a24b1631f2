/*
 * Shows one customer read-only. onCreate applies the theme, inflates the layout, tints each label
 * with the current theme's color, then copies each field of the CustTable extra into its TextView.
 * Nothing is edited or saved, and the activity keeps no state beyond its views.
 */
package com.galnera.clients;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

/**
 * Read-only card of one customer, passed as the serializable "customer" extra by ClientsActivity.
 */
public class ViewClientActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so whatever it applies is already in place when the layout
		// is inflated.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_view_client);

		CustTable customer = (CustTable) getIntent().getExtras().getSerializable("customer");

		// Only the labels are tinted; the value views keep the layout's color. This set includes
		// custNumLbl, which the insert form's label list does not have.
		int[] labels = { R.id.custNumLbl, R.id.custLbl, R.id.bulstatLabel, R.id.eikLabel,
				R.id.addressLbl, R.id.molLbl, R.id.phoneLbl, R.id.emailLbl, R.id.contactPersonsLbl };
		for (int id : labels) {
			((TextView) findViewById(id)).setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
		}

		((TextView) findViewById(R.id.custNum)).setText(customer.getNum());
		((TextView) findViewById(R.id.custName)).setText(customer.getName());
		((TextView) findViewById(R.id.bulstat)).setText(customer.getBulstat());
		((TextView) findViewById(R.id.eik)).setText(customer.getEik());
		((TextView) findViewById(R.id.address)).setText(customer.getAddress());
		((TextView) findViewById(R.id.mol)).setText(customer.getMol());
		((TextView) findViewById(R.id.phone1)).setText(customer.getTel());
		((TextView) findViewById(R.id.phone2)).setText(customer.getMobile());
		((TextView) findViewById(R.id.email)).setText(customer.getEmail());
		((TextView) findViewById(R.id.person1)).setText(customer.getContactPerson1());
		((TextView) findViewById(R.id.person2)).setText(customer.getContactPerson2());
	}
}
