package com.galnera.main;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.sync.SalesRaiderAuth;

import java.io.File;
import java.net.BindException;

import standin.ConfigServer;

/**
 * Tests begin behind the licence: a voucher gets into the settings row only as Settings > Other
 * stores it, once the config server (stand-in) accepts it for this device. The row's other fields
 * stay as the test made them.
 */
public class Licence {

	public static void enterVoucher(Context context, String imei, String voucher) throws Exception {
		OptionTableDataSource source = new OptionTableDataSource(context);
		source.open();
		OptionsTable profile = source.getSettings();
		ConfigServer server = null;
		try {
			server = ConfigServer.start(new File("stubs/devices.txt"));
		} catch (BindException e) {
			// the test runs the config server itself
		}
		try {
			assertTrue("the config server refused the voucher " + voucher,
					new SalesRaiderAuth(context, false).updateAuth(imei, voucher));
		} finally {
			if (server != null) server.stop();
		}
		profile.setPassword(voucher);
		source.updateOption(profile);
		source.close();
	}
}
