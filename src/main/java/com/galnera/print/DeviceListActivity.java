/*
 * A picker screen that returns a printer address to its caller. onCreate fills the list from
 * bonded Bluetooth devices, keeping each address at the same index as its label; a tap returns
 * that address, and the network field returns the typed host text. Leaving the screen any other
 * way returns RESULT_CANCELED.
 */
package com.galnera.print;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galnera.gen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer picker: lists the bonded Bluetooth devices, or takes a network printer as
 * host[:port]. The chosen address goes back to the caller in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Kept index-aligned with the shown labels, so a list position is also an index into this
	 * list.
	 */
	private List<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// Set first so that backing out leaves the caller with a cancelled result; PrintActivity
		// then finishes.
		setResult(Activity.RESULT_CANCELED);

		List<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or Bluetooth off the list stays empty and only the network field can be
		// used.
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				names.add(device.getName() + "\n" + device.getAddress());
				addresses.add(device.getAddress());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		returnAddress(addresses.get(position));
	}

	public void connectNetwork(View v) {
		String address = ((EditText) findViewById(R.id.network_address)).getText()
				.toString().trim();
		// The input is trimmed first, so blank or all-space input returns nothing and the screen
		// stays open.
		if (address.length() > 0) {
			returnAddress(address);
		}
	}

	private void returnAddress(String address) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
