package com.galnera.clients;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.ThemeUtils;

/**
 * Form for a new customer, passed blank as the serializable "customer" extra. After the bulstat
 * check the customer is inserted with isNew "1", so the next upload sends it to the back office;
 * the bulstat serves as its number until then.
 */
public class InsertClientActivity extends Activity {

	CustTable custGlobal;
	private CustTableDataSource datasource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_insert_client);

		custGlobal = (CustTable) getIntent().getExtras().getSerializable("customer");

		datasource = new CustTableDataSource(this);
		datasource.open();

		int[] labels = { R.id.custLbl, R.id.bulstatLabel, R.id.eikLabel, R.id.addressLbl,
				R.id.molLbl, R.id.phoneLbl, R.id.emailLbl, R.id.contactPersonsLbl };
		for (int id : labels) {
			((TextView) findViewById(id)).setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
		}
		findViewById(R.id.dummyBtn).setBackgroundColor(
				Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}

	@Override
	protected void onResume() {
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	public void onInsert(View v) {
		Animations.clickAnimation(v);

		String bulSt = text(R.id.bulstat);
		// regex for bulstat (must be numeric and 9 chars long)
		if (!bulSt.matches("\\d{9}")) {
			Toast.makeText(getApplicationContext(), "Невалиден Булстат!", Toast.LENGTH_SHORT).show();
			return;
		}

		custGlobal.setNum(bulSt);
		custGlobal.setCustName(text(R.id.custName));
		custGlobal.setInvoiceAccount(bulSt);
		custGlobal.setCustGroup("");
		custGlobal.setBulstat(bulSt);
		custGlobal.setEik(text(R.id.eik));
		custGlobal.setAddress(text(R.id.address));
		custGlobal.setInvoiceAddress(text(R.id.address));
		custGlobal.setMol(text(R.id.mol));
		custGlobal.setTel(text(R.id.phone1));
		custGlobal.setMobile(text(R.id.phone2));
		custGlobal.setEmail(text(R.id.email));
		custGlobal.setContactPerson1(text(R.id.person1));
		custGlobal.setContactPerson2(text(R.id.person2));
		custGlobal.setIsNew("1");

		if (datasource.insert(custGlobal)) {
			Toast.makeText(getApplicationContext(), "Клиентът е създаден успешно!",
					Toast.LENGTH_SHORT).show();
			datasource.close();
			// The list finished itself before starting this form, so it is started again.
			startActivity(new Intent(this, ClientsActivity.class));
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "Клиентът не може да бъде създаден!",
					Toast.LENGTH_SHORT).show();
		}
	}
}
