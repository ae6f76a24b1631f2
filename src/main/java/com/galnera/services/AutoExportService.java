/*
 * Opened from TaskAutoSyncService's failure notification: runs the automatic export of the sales
 * (SyncOut.exportData) when the settings ask for it (SYNC_NOTEXPORTED_AUTO, SYNC_ALLDAY_AUTO),
 * tells the result in a toast and closes.
 */
package com.galnera.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.sync.SyncOut;

public class AutoExportService extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OptionTableDataSource src = new OptionTableDataSource(this);
		src.open();
		OptionsTable option = src.getSettings();
		src.close();

		String type = (option == null) ? null : option.getSyncOutAll();
		if (OptionsTable.SYNC_NOTEXPORTED_AUTO.equals(type) || OptionsTable.SYNC_ALLDAY_AUTO.equals(type)) {
			final SyncOut out = new SyncOut(this);
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return out.exportData();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					Toast.makeText(AutoExportService.this, result ? "Успешно автоматично отчитане!"
							: "Неуспешно автоматично отчитане!", Toast.LENGTH_SHORT).show();
					finish();
				}
			}.execute();
		} else {
			finish();
		}
	}
}
