/*
 * Exports locally stored sales, sale lines, payments, inventory transactions and new customers to
 * an FTP server as semicolon-delimited Windows-1251 CSV files, then marks those records as
 * exported in the local database. The constructor loads options and server settings. exportData
 * first asks uploadNeeded to fill the instance lists and flags from the database, then
 * authenticates to obtain the FTP credentials, connects, and uses a locked.txt file in the user's
 * server folder as an in-progress marker. completeExport writes that marker, uploads the files in
 * a fixed order, removes the marker and only then updates the database. A static info message,
 * static file names and static flags carry state between these steps and across instances.
 * Separate public entry points upload a push registration id, the database and log dump, completed
 * tasks and images.
 */
package com.galnera.sync;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.csvreader.CsvWriter;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventTransTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.ReturnTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbsources.ServerSettingsDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.InventTransTable;
import com.galnera.dbtables.NumSeqTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.SalesDataTable;
import com.galnera.dbtables.SalesLineDataTable;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.dbtables.ServerSettings;
import com.galnera.dbtables.TaskTable;
import com.galnera.main.MainActivity;
import com.galnera.utils.DateUT;
import com.galnera.utils.StringUT;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;

public class SyncOut {
	private static final String TAGCUR = "SyncOut: ";
	private static final String TAG = "PFL:";
	private static final boolean DEBUG = false;
	/**
	 * Set to true by checkForLockFile when a leftover lock is found, and by completeExport when an
	 * upload fails; cleared after a full successful export. Being static, it survives into the
	 * next SyncOut instance in the same process, which then takes the delete-and-retry path in
	 * export.
	 */
	private static boolean failedExportAttempt;

	// EXPORT FILES
	private static String invTrFileName;
	/**
	 * Static so a later instance can still see the names of files it uploaded in a failed run.
	 * deleteFilesOnServer compares server listings against these names before the upload methods
	 * assign fresh ones. The names embed datePart, which each constructor recomputes, so the old
	 * names are kept only through these fields.
	 */
	private static String payTrFileName;
	private static String salesFileName;
	private static String salesLinesFileName;
	private static String newCustFileName;
	/**
	 * Fixed name of the number-sequence file that is kept in the user's /in folder on the server.
	 */
	private static final String numseqFileName = "numberseq.csv";
	/**
	 * DIR_CONVERT and DIR_OUT hold the same value, so the two listing passes in checkIfDirEmpty
	 * and deleteFilesOnServer both read the user's /out folder.
	 */
	private static final String DIR_IN = "/in";
	private static final String DIR_OUT = "/out";
	private static final String DIR_CONVERT = "/out";

	/**
	 * username and password are the FTP login credentials, filled only by initServerData from the
	 * authentication response.
	 */
	private String username;
	private String password;
	/**
	 * Server folder name that prefixes every remote path ("/" + user + dir); it starts out as the
	 * options user and is overwritten by initServerData after authentication.
	 */
	private String user;
	private String serviceAddress;
	/**
	 * Server folders read from the server settings; pathOut receives payments, inventory
	 * transactions and new customers, and pathIn holds the number-sequence file.
	 */
	private String pathOut;
	private String pathIn;
	private String pathOutSales;
	/**
	 * The options password, which is passed to the authenticator together with the IMEI.
	 */
	private String vaucher;

	private boolean isWritable;
	private boolean exportInvTrans;
	private String imei;
	private String company;
	/**
	 * Set by the check methods during uploadNeeded; each flag decides whether the matching upload
	 * method writes a file or simply returns true, and whether updateDatabase touches that table.
	 */
	private boolean salesUp;
	private boolean salesDataUp;
	private boolean salesLineDataUp;
	private boolean payTrUp;
	private boolean invTrUp;
	private boolean newCustsUp;
	/**
	 * Result of the most recent upload of each kind; the upload methods return these values.
	 */
	private boolean newCustsUpSuccess;
	private boolean slUpSuccess;
	private boolean sltUpSuccess;
	private boolean payTrUpSuccess;
	private boolean invTrUpSuccess;
	/**
	 * Shared by all instances. When an upload fails, the upload method stores a short noun for the
	 * kind of data that failed; completeExport then embeds that noun in the full failure text,
	 * replacing it. getInfoMessage returns whatever text was set last.
	 */
	private static String message;
	/**
	 * Options value that selects between the all-day and not-exported-only sales queries in
	 * checkSales.
	 */
	private static String SYNC_OUT_TYPE;
	/**
	 * Set to true by setUpOptionVariables for the two van sales types; nothing in this class sets
	 * it back to false.
	 */
	private static boolean ISEXVAN;
	/**
	 * Time and date suffix appended to the payment, inventory, customer, GPS and task file names.
	 */
	private static String datePart;

	/**
	 * Assigned by connectFTP only after a successful login, and replaced by uploadDBandLog. Every
	 * server helper uses it and depends on the current working directory that the previous helper
	 * left behind.
	 */
	private FTPClient ftpClient;
	public static boolean serverConnectionSuccess;
	/**
	 * Static and replaced by each constructor; the upload helpers create one only when it is still
	 * null.
	 */
	private static SalesRaiderAuth auth;

	public ProgressDialog dialog;
	/**
	 * Filled by the check methods in uploadNeeded, flagged exported in memory by the upload
	 * methods, then persisted and cleared by updateDatabase.
	 */
	protected List<SalesTable> salesToUpdate;
	protected List<SalesLineTable> saleLinesToUpdate;
	protected List<PaymentTransTable> payTransToUpdate;
	protected List<InventTransTable> invTransToUpdate;
	protected List<CustTable> newCustsToUpdate;
	/**
	 * Sales ids whose lines and extra data are exported; checkSales builds it and the sales-data
	 * checks read it.
	 */
	protected List<String> salesIdsUp;

	/**
	 * The customers found by checkForNewClients; uploadNewCustomers writes this list.
	 */
	public List<CustTable> newCustomers;

	private Context context;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private CustTableDataSource dataSourceCT;
	private SalesTableDataSource datasourceST;
	private SalesLineTableDataSource datasourceSLT;
	private OptionTableDataSource datasourceOT;
	private PaymentTransTableDataSource datasourcePT;
	private InventTransTableDataSource datasourceInTr;
	private ReturnTableDataSource datasourceRT;
	private NumSeqTableDataSource datasourceN;
	private SalesDataTableDataSource datasourceSDT;
	private SalesLineDataTableDataSource datasourceSLDT;

	/**
	 * The data sources are created first because getOptionTable needs datasourceOT, and the
	 * authenticator is built last so it can use that same options source.
	 */
	public SyncOut(Context context) {
		this.context = context;

		initializeDBSources();
		initializeWakeLock(context);

		OptionsTable ot = getOptionTable();
		setUpOptionVariables(ot);
		setUpDatePartForFileNames();

		setupServerSettings();
		auth = new SalesRaiderAuth(context, datasourceOT, true);
	}

	/**
	 * Writes the static field, so the text is visible to every instance through getInfoMessage.
	 */
	private static void setInfoMessage(String message) {
		SyncOut.message = message;

	}

	/**
	 * Uses the Date getters without zero padding and adds one to the zero-based month, so 14:05 on
	 * 3 March gives "_14-5-3-3".
	 */
	private void setUpDatePartForFileNames() {
		Date now = new Date();
		datePart = "_" + now.getHours() + "-" + now.getMinutes() + "-"
				+ now.getDate() + "-" + (now.getMonth() + 1);
	}

	/**
	 * A full wake lock keeps the screen and CPU on; exportData acquires it and releases it in a
	 * finally block.
	 */
	private void initializeWakeLock(Context context) {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
	}

	/**
	 * Must run before any other initialisation step, because those steps open these sources.
	 */
	private void initializeDBSources() {
		dataSourceCT = new CustTableDataSource(context);
		datasourceST = new SalesTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSLDT = new SalesLineDataTableDataSource(context);
		datasourceOT = new OptionTableDataSource(context);
		datasourcePT = new PaymentTransTableDataSource(context);
		datasourceRT = new ReturnTableDataSource(context);
		datasourceInTr = new InventTransTableDataSource(context);
		datasourceN = new NumSeqTableDataSource(context);
	}

	/**
	 * Opens the options source only for this single read and closes it again before returning.
	 */
	private OptionsTable getOptionTable() {
		datasourceOT.open();
		OptionsTable ot = datasourceOT.getSettings();
		datasourceOT.close();
		return ot;
	}

	/**
	 * Inventory export is enabled only when the setting equals "1" exactly. pathOutSales is a copy
	 * of pathOut, so sales files and payment files go to the same server folder.
	 */
	private void setupServerSettings() {
		ServerSettingsDataSource datasourceSS = new ServerSettingsDataSource(
				context);
		datasourceSS.open();
		ServerSettings ssTable = datasourceSS.getSettings();
		this.exportInvTrans = ssTable.getExportInventTrans().equals("1");
		this.pathIn = ssTable.getImportPath();
		this.pathOut = ssTable.getExportPath();
		this.pathOutSales = pathOut;
		datasourceSS.close();
	}

	/**
	 * The sales type decides whether inventory transactions are checked at all; the user, IMEI and
	 * password read here are passed to the authenticator later.
	 */
	private void setUpOptionVariables(OptionsTable ot) {
		if (ot.getTypeSales().equals(OptionsTable.CLIENT_EXVAN) || ot.getTypeSales().equals(OptionsTable.CLIENT_EXVAN_MERCHENDISING)) {
			ISEXVAN = true;
		}
		SYNC_OUT_TYPE = ot.getSyncOutAll();
		this.company = ot.getCompany();
		this.user = ot.getUser();
		this.imei = ot.getImei();
		this.vaucher = ot.getPassword();
	}

	/**
	 * Checks the local database before any network work, so the device connects only when there is
	 * data. When nothing is pending, it returns true with an informational message. The wake lock
	 * is released in finally even if an exception escapes.
	 */
	@SuppressLint("Wakelock")
	public boolean exportData() {
		wakeLock.acquire();
		boolean result = false;
		try {

		if (uploadNeeded()) {
			if (getServerData(imei, vaucher))
		{		result = export();
		} else {
				setInfoMessage("Неуспешно потвърждение на лицензиран потребител!");
			}
		} else {
			result = true;
			setInfoMessage("Няма данни за отчитане!");
		}
		} finally {
			wakeLock.release();
		}
		return result;
	}

	/**
	 * checkForLockFile must run first because it sets failedExportAttempt and removes the old
	 * lock. A leftover lock means the previous run stopped partway: its files are deleted from the
	 * server and everything is uploaded again. Otherwise, checkWritability must confirm that the
	 * server has consumed the previous upload. The connection is closed on both paths.
	 */
	private boolean export() {
		boolean result = false;
		if (connectFTP(new FTPClient()))
			{
			checkForLockFile();
			if (failedExportAttempt) {
				if (deleteFilesOnServer()) {
					if (completeExport()) {
						result = true;
					}
				} else {
					failedExportAttempt = true; // set back to true;
					setInfoMessage("Неуспешно изтриване на данните\n" +
							"от предходното отчитане!\nМоля, опитайте отново!");
				}
			} else {
				if (checkWritability()) {
					if (completeExport()) {
						result = true;
					}
				} else {
					setInfoMessage("Има несинхронизирани" +
							" данни на сървъра!\nМоля, опитайте по-късно!");
				}
			}
			disconnectFTP();
		}
		return result;
	}

	/**
	 * The lock is created before any upload so the server can see that an upload is in progress.
	 * After all uploads succeed, the file names are cleared; deleteFilesOnServer then finds no
	 * match in a later retry and leaves files that the server now owns. The database is updated
	 * only at the very end, so a failure leaves the records unexported for the next attempt. The
	 * lock also stays on the server, which sends the next run down the cleanup path.
	 */
	private boolean completeExport() {
		if (createLockFile()) {
			if (uploadFiles()) {
				deleteLockFile();
				failedExportAttempt = false;
				payTrFileName = invTrFileName = newCustFileName = null; // taken: not to be deleted
				updateDatabase();
				setInfoMessage("Данните бяха отчетени успешно!");
				return true;
			} else {
				failedExportAttempt = true;
				setInfoMessage("Възникна проблем с връзката към сървъра при отчитане на "
						+ message
						+ "\nБазата данни не бе обновена!\n\nМоля, опитайте отново!");
			}
		} else {
			setInfoMessage("Проблем при заключване на сървъра!"
					+ "\nБазата данни не бе обновена!\n\nМоля, опитайте отново!");
		}
		return false;
	}

	/**
	 * Uploads in the order sales, sale lines, payments, inventory and customers, and stops at the
	 * first failure. Each method returns true when its flag is off, so absent data does not block
	 * the chain.
	 */
	private boolean uploadFiles() {
		if (uploadSales()) {
			if (uploadSaleLines()) {
				if (uploadPaymentTrans()) {
					if (uploadInventTrans()) {
						if (uploadNewCustomers())
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Opens the four sources that the check methods query, and closes them afterwards. Each check
	 * receives the running result and can only turn it to true; for example, no sales but one
	 * payment still returns true.
	 */
	private boolean uploadNeeded() {
			boolean upload = false;
			datasourceST.open();
			datasourceSLT.open();
			datasourcePT.open();
			datasourceInTr.open();
		
			initializeListsForExportData();
			upload = checkSales(upload);
		upload = checkPayTrans(upload);
		upload = checkInventTrans(upload);
			upload = checkForNewClients(upload);
			
		datasourceST.close();
		datasourceSLT.close();
		datasourcePT.close();
		datasourceInTr.close();
		return upload;
	}

	/**
	 * Ensures that none of these lists is null. This matters for invTransToUpdate, which
	 * checkInventTrans reassigns only for the van sales types.
	 */
	private void initializeListsForExportData() {
		if (salesToUpdate == null) {
			salesToUpdate = new ArrayList<SalesTable>();
		}
		if (payTransToUpdate == null) {
			payTransToUpdate = new ArrayList<PaymentTransTable>();
		}
		if (invTransToUpdate == null) {
			invTransToUpdate = new ArrayList<InventTransTable>();
		}
	}

	/**
	 * In the all-day modes it sends today's sales plus older sales that were never exported, and
	 * builds the id list from the matching pair of id queries. Otherwise it sends every
	 * not-exported sale and takes the ids from those records. In both cases it loads the lines for
	 * the collected ids and checks for extra data.
	 */
	private boolean checkSales(boolean upload) {
		if (SYNC_OUT_TYPE.equals(OptionsTable.SYNC_ALLDAY) || SYNC_OUT_TYPE.equals(OptionsTable.SYNC_ALLDAY_AUTO)) {
			salesToUpdate = datasourceST.getAllSalesForDay(DateUT.getToday(), true, true, true);
			List<SalesTable> olderSales = datasourceST.getOlderNotExportedSales(MainActivity.TODAY);
			if (olderSales.size() > 0) {
				for (SalesTable tab : olderSales) {
					salesToUpdate.add(tab);
				}
			}

			if (salesToUpdate.size() > 0) {
				salesUp = true;
				upload = true;
				salesIdsUp = datasourceST.getAllSaleIdsForDay(MainActivity.TODAY, true, true);
				List<String> olderSalesIds = datasourceST.getSalesIdsForOlderNotExported(MainActivity.TODAY);
				if (olderSalesIds.size() > 0) {
					for (String id : olderSalesIds) {
						salesIdsUp.add(id);
					}
				}
				saleLinesToUpdate = datasourceSLT.getAllLinesForSalesIds(salesIdsUp);
				checkSalesDataExists();
				checkSalesLineDataExists();
			} else {
				salesUp = false;
			}
		} else {
			salesToUpdate = datasourceST.getAllNotExportedSales();

			if (salesToUpdate.size() > 0) {
				salesUp = true;
				upload = true;
				if (salesIdsUp == null) {
					salesIdsUp = new ArrayList<String>();
				}
				for (SalesTable st : salesToUpdate) {
					salesIdsUp.add(st.getSalesId());
				}
				saleLinesToUpdate = datasourceSLT.getAllLinesForSalesIds(salesIdsUp);
				checkSalesDataExists();
				checkSalesLineDataExists();
			} else {
				salesUp = false;
			}
		}
		return upload;
	}

	/**
	 * Records whether any extra sales data rows exist for the collected sale ids, which decides
	 * whether uploadSalesData runs.
	 */
	private void checkSalesDataExists() {
		datasourceSDT.open();
		salesDataUp = datasourceSDT.dataExistsFor(salesIdsUp);
		datasourceSDT.close();
	}

	/**
	 * Requires datasourceSLT to be open, which uploadNeeded ensures. Besides checking for existing
	 * line data, it writes returnPrice and returnType rows for every line whose item has return
	 * data, falling back to the base id; for example, item "A100.2" is looked up as "A100". These
	 * rows are written to the local database here, before any upload takes place.
	 */
	private void checkSalesLineDataExists() {
		datasourceSLDT.open();
		datasourceRT.open();
		List<String> saleslineIds = datasourceSLT.getIdsForSales(salesIdsUp);
		salesLineDataUp = datasourceSLDT.dataExistsFor(saleslineIds);
		for (SalesLineTable line : saleLinesToUpdate) {
			String[] values = datasourceRT.getDataForItemId(line.getItemId());
			// Both the price and the type must be present; a partial result is treated as no
			// return data.
			if (values[0] != null && values[1] != null) {
				datasourceSLDT.createSalesLineData(String.valueOf(line.getId()),
						"returnPrice",
						values[0]);
				datasourceSLDT.createSalesLineData(String.valueOf(line.getId()),
						"returnType", values[1]);
				salesLineDataUp = true;
			} else if (line.getItemId().contains(".")) {
				// fall back to the base item id before the first dot
				String[] parts = line.getItemId().split("\\.");
				values = datasourceRT.getDataForItemId(parts[0]);
				if (values[0] != null && values[1] != null) {
					datasourceSLDT.createSalesLineData(
							String.valueOf(line.getId()),
							"returnPrice",
							values[0]);
					datasourceSLDT.createSalesLineData(
							String.valueOf(line.getId()),
							"returnType",
							values[1]);
					salesLineDataUp = true;
				}
			}

		}
		datasourceSLDT.close();
		datasourceRT.close();
	}

	/**
	 * Any not-exported payment turns on payment upload; there is no mode switch here.
	 */
	private boolean checkPayTrans(boolean upload) {
		payTransToUpdate = datasourcePT.getAllNotExportedPayTrans();

		if (payTransToUpdate.size() > 0) {
			payTrUp = true;
			upload = true;

		} else {
			payTrUp = false;
		}

		return upload;
	}

	/**
	 * Inventory transactions are sent only when three conditions hold: the sales type is a van
	 * type, the server setting enables inventory export, and at least one transaction is pending.
	 */
	private boolean checkInventTrans(boolean upload) {
		if (ISEXVAN)
		{
			invTransToUpdate = datasourceInTr.getAllNotExportedInventTrans();

			if (invTransToUpdate.size() > 0 && exportInvTrans) {
				invTrUp = true;
				upload = true;
			}
			else
			{
				invTrUp = false;
			}
		} else
		{
			invTrUp = false;
		}
		return upload;
	}

	/**
	 * Runs only when client editing is allowed. newCustomers is replaced only when new customers
	 * exist, so an earlier list is kept otherwise.
	 */
	private boolean checkForNewClients(boolean upload) {
		if (MainActivity.CAN_EDIT_CLIENT)
		{
			dataSourceCT.open();
			List<CustTable> newC = dataSourceCT.getNewCustomers();
	
			if (newC.size() > 0) {
				newCustomers = newC;
				newCustsUp = true;
				upload = true;
			} else {
				newCustsUp = false;
			}
			dataSourceCT.close();
		} else
		{
			newCustsUp = false;
		}
		return upload;
	}

	// Connect to ftp server
	public boolean connectFTP(FTPClient ftp) {
		// Authenticates again only when no valid address is known yet; if that authentication
		// fails, it returns false without trying to connect.
		if (!StringUT.validate(serviceAddress) && !getServerData(imei, vaucher)) {
			return false;
		}
		try {
			ftp.connect(InetAddress.getByName(serviceAddress));
			if (ftp.login(username, password)) {
				// Open passive port for downloading files in list
				ftp.enterLocalPassiveMode();
				// Binary mode keeps the Windows-1251 bytes of the CSV files unchanged during
				// transfer.
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				// The client is kept only after a successful login; on failure the previous
				// ftpClient stays in place.
				this.ftpClient = ftp;

				return true;
			} else {
				Log.w(TAG, TAGCUR + "Coubld not Log in to FTP.");
				setInfoMessage("Неуспешно свързване със сървъра!"
						+ " Грешно име или парола!");
				closeQuietly(ftp);
			}
		} catch (IOException e) {
			// The same message is used for both cases; the connection is closed only if the socket
			// was actually opened.
			if (ftp.isConnected()) {
				setInfoMessage("Неуспешно установяване на връзка със сървъра!"
						+ " Получена грешка при опит за свързване със сървъра!");
				closeQuietly(ftp);
			} else {
				setInfoMessage("Неуспешно установяване на връзка със сървъра!"
						+ " Получена грешка при опит за свързване със сървъра!");
			}
		}

		return false;
	}

	/**
	 * Logs out only when there is a live connection; an I/O error is printed and otherwise
	 * ignored.
	 */
	public void disconnectFTP() {
		if (ftpClient != null) {
			try {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Disconnects without logging out, and prints any I/O error instead of throwing it.
	 */
	private void closeQuietly(FTPClient ftp) {
		try {
			ftp.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception from the authenticator is turned into false with an error message, so callers
	 * only need to check the boolean.
	 */
	private boolean getServerData(String imei, String vaucher) {
		boolean success = false;
		try {
			if (auth.authenticate(imei, vaucher, true)) {
				success = initServerData(auth.getServerDataArray());
			} else {
				setInfoMessage("Неуспешно сързване при опит за потвърждение на "
						+ "лицензиран потребител!");
				success = false;
			}
		} catch (Exception e) {
			success = false;
			setInfoMessage("Възникна грешка във връзката със сървъра при опит за потвърждение на "
					+ "лицензиран потребител!");
		}
		return success;
	}

	private boolean initServerData(String[] data) {
		boolean valid = true;
		String serviceAddress = data[0];
		String user = data[1];
		String username = data[2];
		String password = data[3];

		if ((StringUT.validate(username) && StringUT.validate(user)
				&& StringUT.validate(password) && StringUT
					.validate(serviceAddress))) {
			String regExAddr = "^ftp://.+";
			if (serviceAddress.matches(regExAddr)) {
				this.serviceAddress = serviceAddress.substring(6);
			} else {
				this.serviceAddress = serviceAddress;
			}
			this.user = user;
			this.username = username;
			this.password = password;
		} else {
			valid = false;
		}
		return valid;
	}

	/**
	 * Demo users skip all server checks. Otherwise, writing is allowed only when there is no lock
	 * file and the /out folder holds none of the previous export files.
	 */
	public boolean checkWritability() {
		if (MainActivity.isDemo()) {
			isWritable = true;
		} else {
			if (isMissing("locked.txt")) {
				isWritable = checkIfDirEmpty(ftpClient);
			} else {
				isWritable = false;
			}
		}
		Log.w(TAG, "Can write on server: " + isWritable);
		return isWritable;
	}

	/**
	 * Finding a previous sales, sale lines, new customer or GPS file means the server has not
	 * processed the last upload yet, so the method returns false. Any exception also gives false.
	 * This method leaves the working directory at /user/out.
	 */
	private boolean checkIfDirEmpty(FTPClient ftpClient) {
		final String sales = "sales.csv";
		final String saleLines = "salesLines.csv";

		boolean result = false;
		final String newCustomers = "newCustomers.csv";
		final String customerUpdateGPS = "customerUpdateGPS.csv";
		try {
			ftpClient.changeWorkingDirectory("/" + user + DIR_CONVERT);
			FTPFile[] filesInConvert = ftpClient.listFiles();

			for (FTPFile file : filesInConvert) {

				if (file.getName().equals(sales)
						|| file.getName().equals(saleLines)) {
					return result;
				}
			}
			ftpClient.changeWorkingDirectory("/" + user + DIR_OUT);
			FTPFile[] filesInOut = ftpClient.listFiles();
			for (FTPFile file : filesInOut) {

				if (file.getName().equals(newCustomers)
						|| file.getName().equals(customerUpdateGPS)) {
					return result;
				}
			}

			Log.w(TAG, "All old data has been processed.");
			Log.w(TAG, "Preparing to upload files...");
			return true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Looks for targetFile in the user's root folder and returns true only if the listing succeeds
	 * without finding it. An exception returns false, which checkWritability treats the same as a
	 * present lock.
	 */
	protected boolean isMissing(String targetFile) {
		boolean missing = false;
		try {
			ftpClient.changeWorkingDirectory("/" + user);

			FTPFile[] filesInConvert = ftpClient.listFiles();

			for (FTPFile file : filesInConvert) {

				if (file.getName().equals(targetFile)) {
					return missing;
				}
			}
			Log.w(TAG, "Writing on server is allowed.");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return missing;
	}

	/**
	 * Places the file in the external storage root. createNewFile also returns false when the file
	 * already exists; in that case the toast is shown but the file is still returned, and it is
	 * later opened for writing.
	 */
	private File createFileForUpload(String fileName) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "/");
		if (!dir.exists())
			dir.mkdirs();

		File file = new File(dir, fileName);
		if (!file.createNewFile()) {
			showLongToast("Неуспешно създаване на файл за отчитане!"
					+ " Моля проверете дали"
					+ " има достатъчно налично пространство в паметта "
					+ "на телефона!");
		}
		return file;
	}
	/**
	 * Writes one record per sale and turns decimal commas into dots, so "12,50" becomes "12.50".
	 * Each record ends with a constant "1" and a CRLF field. The exported flag is set only on the
	 * in-memory objects; updateDatabase persists it after the whole export succeeds. The sales
	 * data file is uploaded only after sales.csv itself succeeds.
	 */
	protected boolean uploadSales() {
		if (salesUp) {
			Log.w(TAG, "Begin of upload of SalesTable...");
			salesFileName = "sales.csv";
			try {
				File file = createFileForUpload(salesFileName);
				CsvWriter csv = new CsvWriter(
						new FileOutputStream(file),
						(char) 0,
						Charset.forName("Windows-1251"));
				csv.setDelimiter(';');
				for (SalesTable st : salesToUpdate) {
					String arrStr[] = { st.getSalesId(), st.getCustNum(),
							st.getCustName(), st.getInvoiceAccount(),
							st.getSalesDate(), getSalesType(st.getSalesType()),
							st.getDeliveryDate(), st.getDueDate(),
							st.getPackingSlipId(), st.getPackingSlipDate(),
							st.getPaymentMethod(), st.getInvoiceId(),
							st.getInvoiceDate(), st.getSalesPerson(),
							st.getSalesTimeStart(), st.getSalesTimeEnd(),
							st.getTimespawn(), st.getNumberSalesLines(),
							st.getTotalAmount().replaceAll("\\,", "."),
							st.getGps_lat(), st.getGps_lon(), "1", "\r\n" };
					csv.writeRecord(arrStr);
					st.setIsExported("1");
				}

				csv.flush();
				csv.close();
				slUpSuccess = uploadFile(pathOutSales, salesFileName, file);
				if (slUpSuccess && salesDataUp) {
					slUpSuccess = uploadSalesData();
				}
			} catch (SQLException | IOException e) {
				slUpSuccess = false;
			}

			if (!slUpSuccess) {
				message = "продажби!";
			}
			Log.w(TAG, "Upload of SalesTable success: " + slUpSuccess);
			return slUpSuccess;
		}
		return true;
	}

	/**
	 * Passes the codes "0" to "3" through unchanged and maps any other code to "99"; a null code
	 * throws, because equals is called on it.
	 */
	private String getSalesType(String salesTypeCode) {
		return salesTypeCode.equals("1") ? "1"
				: salesTypeCode.equals("2") ? "2"
						: salesTypeCode.equals("3") ? "3"
								: salesTypeCode.equals("0") ? "0": "99";
	}

	/**
	 * Writes one record per data row for every exported sale as id, key and value; an I/O error
	 * gives false. The data source is closed on both paths.
	 */
	private boolean uploadSalesData() {
		String file1 = "salesdata.csv";
		Log.w(TAG, "Begin of upload of SalesData...");
		boolean success = false;
		try {
			datasourceSDT.open();
			File file = createFileForUpload(file1);
			CsvWriter csv = new CsvWriter(
					new FileOutputStream(file), (char) 0,
					Charset.forName("Windows-1251"));
			csv.setDelimiter(';');
			for (SalesTable st : salesToUpdate) {
				List<SalesDataTable> data = datasourceSDT.getAllDataForSalesId(st
						.getSalesId());
				for (SalesDataTable sdt : data) {
					String[] line = { sdt.getSalesId(),
							sdt.getSalesdata(), sdt.getSalesdataValue() };
					csv.writeRecord(line);
				}
			}
			csv.flush();
			csv.close();
			success = uploadFile(pathOutSales, file1, file);
		} catch (IOException e) {
		}

		datasourceSDT.close();
		return success;
	}

	/**
	 * The local line id is the first column, which matches the line ids used in
	 * saleslinesdata.csv. An empty store is replaced by the default store.
	 */
	protected boolean uploadSaleLines() {
		if (salesUp) {
			Log.w(TAG, "Begin of upload of SalesLinesTable...");
			salesLinesFileName = "salesLines.csv";
			try {
				File file = createFileForUpload(salesLinesFileName);
				CsvWriter csv = new CsvWriter(
						new FileOutputStream(file),
						(char) 0,
						Charset.forName("Windows-1251"));
				csv.setDelimiter(';');
				for (SalesLineTable slt : saleLinesToUpdate) {
					String arrStr[] = {
							String.valueOf(slt.getId()),
							slt.getSalesId(), 
							slt.getItemId(),
							slt.getItemName(),
							getStore(slt.getStore()), 
							slt.getQty().replaceAll("\\,", "."),
							slt.getSalesPrice().replaceAll("\\,", "."),
							slt.getPercent1().replaceAll("\\,", "."),
							slt.getPercent2().replaceAll("\\,", "."),
							slt.getLineAmount().replaceAll("\\,", "."),
							slt.getTax().replaceAll("\\,", "."),
							slt.getTotalLineAmount().replaceAll("\\,", "."),
							slt.getPromoId1(), 
							slt.getPromoId2(),
							slt.getInventTransId(), 
							"1", 
							"\r\n" };
					csv.writeRecord(arrStr);
					slt.setIsExported("1");
				}

				csv.flush();
				csv.close();
				sltUpSuccess = uploadFile(pathOutSales, salesLinesFileName,
						file);
				if (sltUpSuccess && salesLineDataUp) {
					sltUpSuccess = uploadSalesLineData();
				}
			} catch (SQLException | IOException e) {
				sltUpSuccess = false;
			}

			if (!sltUpSuccess) {
				message = "продажби!";
			}
			Log.w(TAG, "Upload of SalesLinesTable success: " + sltUpSuccess);
			return sltUpSuccess;
		}
		return true;
	}

	/**
	 * An empty or null store falls back to MainActivity.STORE.
	 */
	private String getStore(String store) {
		return (store == null || store.equals("")) ? MainActivity.STORE : store;
	}

	/**
	 * Writes one record for each data row of each exported line, including the return rows added
	 * by checkSalesLineDataExists.
	 */
	private boolean uploadSalesLineData() {
		boolean success = false;
		Log.w(TAG, "Begin of upload of SalesLineData...");
		String file = "saleslinesdata.csv";
		datasourceSLDT.open();
		try {
			File file1 = createFileForUpload(file);
			CsvWriter csv = new CsvWriter(
					new FileOutputStream(file1),
					(char) 0,
					Charset.forName("Windows-1251"));
			csv.setDelimiter(';');
			for (SalesLineTable slt : saleLinesToUpdate) {
				List<SalesLineDataTable> data = datasourceSLDT
						.getAllDataForSalesLineId(String.valueOf(slt.getId()));
				for (SalesLineDataTable sldt : data) {
					String[] line = { sldt.getSaleslineId(),
							sldt.getSaleslinedata(),
							sldt.getSaleslinedataValue() };
					csv.writeRecord(line);
				}
			}
			csv.flush();
			csv.close();
			success = uploadFile(pathOutSales, file, file1);
		} catch (IOException e) {
		}
		datasourceSLDT.close();
		return success;
	}

	/**
	 * The file name includes the user and the time suffix; for example, user "u7" with "_14-5-3-3"
	 * gives "payTrans_u7_14-5-3-3.csv". It is uploaded to pathOut, not to the sales folder.
	 */
	protected boolean uploadPaymentTrans() {
		if (payTrUp) {
			Log.w(TAG, "Begin of upload of PaymentTrans Table...");
			payTrFileName = "payTrans" + "_" + user + datePart + ".csv";
			try {

				File file = createFileForUpload(payTrFileName);

				CsvWriter csv = new CsvWriter(new FileOutputStream(
						file), (char) 0,
						Charset.forName("Windows-1251"));
				csv.setDelimiter(';');
				for (PaymentTransTable pt : payTransToUpdate) {
					String arrStr[] = { pt.getPaymentId(), pt.getCustNum(),
							pt.getCustName(), pt.getPaymentDate(),
							pt.getPaymentAmount().replaceAll("\\,", "."),
							pt.getPaymentTime(), pt.getPaymentInvoice(), "1",
							"\r\n" };
					csv.writeRecord(arrStr);
					pt.setIsExported("1");
				}
				csv.flush();
				csv.close();

				payTrUpSuccess = uploadFile(pathOut, payTrFileName, file);
			} catch (SQLException | IOException e) {
				payTrUpSuccess = false;
			}

			if (!payTrUpSuccess) {
				message = "плащания!";
			}
			Log.w(TAG, "Upload of \"payTrans.csv\" success: "
					+ payTrUpSuccess);
			return payTrUpSuccess;
		}
		return true;
	}

	/**
	 * Built like the payment export and uploaded to pathOut; the quantity uses dot decimals.
	 */
	protected boolean uploadInventTrans() {
		if (invTrUp) {
			Log.w(TAG, "Begin of upload of InventTransTable...");
			invTrFileName = "inventTrans" + "_" + user + datePart + ".csv";

			try {
				File file = createFileForUpload(invTrFileName);

				CsvWriter csv = new CsvWriter(new FileOutputStream(
						file), (char) 0,
						Charset.forName("Windows-1251"));
				csv.setDelimiter(';');
				for (InventTransTable inT : invTransToUpdate) {
					String arrStr[] = { inT.getInventTransId(),
							inT.getQty().replaceAll("\\,", "."),
							inT.getInventDimId(), inT.getItemId(),
							inT.getBatchId(), "1", "\r\n" };
					csv.writeRecord(arrStr);
					inT.setIsExported("1");
				}

				csv.flush();
				csv.close();
				invTrUpSuccess = uploadFile(pathOut, invTrFileName, file);
			} catch (SQLException | IOException e) {
				invTrUpSuccess = false;
			}

			if (!invTrUpSuccess) {
				message = "Инвентарни Транзакции!";
			}
			Log.w(TAG, "Upload of InventTransTable success: "
					+ invTrUpSuccess);
			return invTrUpSuccess;
		}
		return true;
	}

	/**
	 * Writes every number-sequence row with an empty second column. The file is uploaded to pathIn
	 * only when backupNumSeqFileOnServer returns true; otherwise the failure noun is set in
	 * message.
	 */
	private boolean updateDocNumbers() {
		boolean success = false;
		try
		{

			File file = createFileForUpload(numseqFileName);
			CsvWriter csv = new CsvWriter(new FileOutputStream(
					file), (char) 0,
					Charset.forName("Windows-1251"));
			csv.setDelimiter(';');
			datasourceN.open();
			List<NumSeqTable> numbers = datasourceN.getAllRows();
			for (NumSeqTable num : numbers)
		{
				String[] arrStr = { num.getType(), "", num.getNextNumberString() ,
					 num.getUserId(), num.getComment()};
				csv.writeRecord(arrStr);
			}
			csv.flush();
			csv.close();
			if (backupNumSeqFileOnServer())
		{			success = uploadFile(pathIn, numseqFileName, file);
		}
		} catch (SQLException | IOException e)
		{
		}
		
		if (!success) {
			message = "номератори!";
		}
		datasourceN.close();
		return success;
	}

	/**
	 * Retrieves the existing number-sequence file from /user/in and stores that stream under the
	 * same name, completing the pending command, then deletes the file there. If the connection
	 * closes, it reconnects with a new client and calls itself again; other I/O errors are
	 * ignored. The stream is closed in finally.
	 */
	private boolean backupNumSeqFileOnServer() throws IOException
		{
		boolean result = false;
		boolean reconnect = false;
		InputStream in = null;
		try
			{
			ftpClient.changeWorkingDirectory("/" + user + DIR_IN);
			
			FTPFile[] filesInConvert = ftpClient.listFiles();
		
			for (FTPFile file : filesInConvert)
				{
				if (file.getName().equals(numseqFileName))
					{ 
					in = ftpClient.retrieveFileStream(numseqFileName);
					break;
					}
			}
			if (in != null)
				if (ftpClient.storeFile(numseqFileName, in)) {
					ftpClient.completePendingCommand();	
					Log.w(TAG,"Създадено копие на стар файл с номератори "
							+ "в папка 'Backup'.");
				}
			ftpClient.changeWorkingDirectory("/" + user + DIR_IN);
			ftpClient.deleteFile(numseqFileName);
		}  catch (FTPConnectionClosedException e)
			{
			reconnect = true;
			} catch (IOException e)
			{
			} finally 
			{
			if (in != null)
				in.close();
			if (reconnect)
				if (connectFTP(new FTPClient()))
					{
					backupNumSeqFileOnServer();
					}
				
			}
		return result;
		}
	/**
	 * Each customer is written with its current isNew value, then set to "0" in memory and queued
	 * in newCustsToUpdate, which updateDatabase persists. The file goes to pathOut.
	 */
	protected boolean uploadNewCustomers() {
		if (newCustsUp) {
			Log.w(TAG, "Start of upload of \"newClients.csv\"");
			newCustFileName = "newCusts" + "_" + user + datePart + ".csv";

			try {
				File file = createFileForUpload(newCustFileName);

				CsvWriter csv = new CsvWriter(
						new FileOutputStream(file),
						(char) 0,
						Charset.forName("Windows-1251"));

				csv.setDelimiter(';');

				if (newCustsToUpdate == null) {
					newCustsToUpdate = new ArrayList<CustTable>();
				}

				if (newCustomers.size() > 0) {
					for (CustTable ct : newCustomers) {
						String arrStr[] = { ct.getNum(), ct.getName(),
								ct.getInvoiceAccount(), ct.getCustGroup(),
								ct.getInvoiceAddress(), ct.getAddress(),
								ct.getEik(), ct.getBulstat(), ct.getMol(),
								ct.getTel(), ct.getMobile(), ct.getEmail(),
								ct.getContactPerson1(), ct.getContactPerson2(),
								ct.getPaymentMethod(),
								ct.getGps_lat(), ct.getGps_lon(),
								ct.getIsNew(), "\r\n" };
						csv.writeRecord(arrStr);
						ct.setIsNew("0");

						newCustsToUpdate.add(ct);
					}
				} else {
					newCustsUpSuccess = true;
				}

				csv.flush();
				csv.close();
				newCustsUpSuccess = uploadFile(pathOut, newCustFileName, file);
			} catch (SQLException | IOException e) {
				newCustsUpSuccess = false;
			}

			if (!newCustsUpSuccess) {
				message = "променени\\нови клиенти!";
			}
			Log.w(TAG, "Upload of \"newClients.csv\" success: "
					+ newCustsUpSuccess);
			return newCustsUpSuccess;
		}
		return true;
	}

	/**
	 * Reads the new customers from the database again and writes the number, latitude and
	 * longitude for each; the file is uploaded to pathOut.
	 */
	protected boolean uploadGPSCoordinates() {
		Log.w(TAG, "Start of upload of \"customerUpdateGPSCo.csv\"");
		String targetFile = "customerUpdateGPSCo" + "_" + user + datePart
				+ ".csv";

		dataSourceCT.open();
		boolean success = false;

		try {
			File file = createFileForUpload(targetFile);

			CsvWriter csv = new CsvWriter(
					new FileOutputStream(file),
					(char) 0,
					Charset.forName("Windows-1251"));

			csv.setDelimiter(';');

			List<CustTable> newCusts = dataSourceCT.getNewCustomers();

			if (newCusts.size() > 0) {
				for (CustTable ct : newCusts) {
					String arrStr[] = { ct.getNum(), ct.getGps_lat(),
							ct.getGps_lon(), "\r\n" };
					csv.writeRecord(arrStr);
				}
			}
			csv.flush();
			csv.close();
			success = uploadFile(pathOut, targetFile, file);
		} catch (SQLException | IOException e) {
		}

		Log.w(TAG, "Upload of \"customerUpdateGPSCo.csv\" success: " + success);

		dataSourceCT.close();
		return success;
	}

	/**
	 * Authenticates first, then connects only when this is not a demo and no client is connected.
	 * It disconnects only if it made that connection itself. The file goes to "/" + user +
	 * "/messages".
	 */
	public boolean sendGcmRegId(String id, String appVersion)
		{
		boolean success = false;
		if (getServerData(imei, vaucher))
		{
			boolean connected = false;
			if (!MainActivity.isDemo() && (ftpClient == null || !ftpClient.isConnected())) {
				connected = connectFTP(new FTPClient());
			}
			String targetFile = "gcmRegID_" + company + "_" + user + ".csv";
			try
			{
				File file = createFileForUpload(targetFile);

				CsvWriter csv = new CsvWriter(
						new FileOutputStream(file),
						(char) 0,
						Charset.forName("Windows-1251"));

				csv.setDelimiter(';');
				String[] arrStr =
					{ id, appVersion };
					
				csv.writeRecord(arrStr);
				
				csv.flush();
				csv.close();

				success = uploadFile("/messages", targetFile, file);
			} catch (SQLException | IOException e)
			{
			}
			if (connected)
			{
				disconnectFTP();
			}
		}
		return success;
		}

	/**
	 * The remote folder is "/" + user + dir; for example, user "u7" with "/out" gives "/u7/out".
	 * The local file is deleted in both the real and the demo branch, whether or not the store
	 * succeeds. Upload errors are printed and return false; only closing the input stream can
	 * throw.
	 */
	private boolean uploadFile(String dir, String fileName,
			File file) throws IOException
		{		
		{
			boolean result = false;
			if (!MainActivity.isDemo())
			{
				BufferedInputStream bufIn = null;
				try
				{
					bufIn = new BufferedInputStream(
							new FileInputStream(file));

					ftpClient.changeWorkingDirectory("/" + user
							+ dir);

					result = ftpClient.storeFile(fileName, bufIn);
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					if (bufIn != null)
					{
						bufIn.close();
					}
					if (file != null && file.exists())
					{
						file.delete();
					}
				}
			} else
			{
				Log.w(TAG, "Demo user: uploadFile simulation... "
						+ file.getName());
				result = true;

				if (file != null && file.exists())
				{
					file.delete();
				}
			}
			return result;
		}
		}

	/**
	 * Runs only after every upload has succeeded. It persists the in-memory changes for each
	 * flagged kind and clears each list it writes, so the next export starts from fresh queries.
	 */
	protected void updateDatabase() {
		Log.w(TAG, "НАЧАЛО обновяване на база данни...");
		int count = 1;

		if (salesUp) {
			if (salesToUpdate.size() > 0) {
				Log.w(TAG, "Обновяване на продажби...");
				datasourceST.open();
				for (SalesTable st : salesToUpdate) {
					if (datasourceST.update(st)) {
						count++;
					}
				}
				Log.w(TAG, "Брой обновени продажби: " + count);
				count = 1;
				datasourceST.close();
				salesToUpdate.clear();
			}
			// Requires saleLinesToUpdate to be non-null whenever salesUp is true, which checkSales
			// ensures by loading the lines.
			if (saleLinesToUpdate.size() > 0) {
				Log.w(TAG, "Обновяване на линии за продажби...");
				datasourceSLT.open();

				for (SalesLineTable slt : saleLinesToUpdate) {

					if (datasourceSLT.update(slt)) {
						count++;
					}
				}

				datasourceSLT.close();
				Log.w(TAG, "Брой обновени линии: " + count);
				count = 1;
				saleLinesToUpdate.clear();
			}
		}

		if (payTrUp) {
			Log.w(TAG, "Брой обновяване на плащания...");
			datasourcePT.open();

			if (payTransToUpdate.size() > 0) {
				for (PaymentTransTable pt : payTransToUpdate) {
					// The flag is set again here, so these records are stored as exported even if
					// the upload method did not set it.
					pt.setIsExported("1");
					if (datasourcePT.update(pt)) {
						count++;
					}
				}
			}
			datasourcePT.close();
			Log.w(TAG, "Брой обновени плащания: " + count);
			count = 1;
			payTransToUpdate.clear();
		}
		if (invTrUp) {
			Log.w(TAG, "Обновяване на InventTrans...");

			if (invTransToUpdate.size() > 0) {
				datasourceInTr.open();
				for (InventTransTable inT : invTransToUpdate) {
					inT.setIsExported("1");
					if (datasourceInTr.update(inT)) {
						count++;
					}
				}
				datasourceInTr.close();
			}
			Log.w(TAG, "Брой обновени InventTrans: " + count);
			count = 1;
			invTransToUpdate.clear();
		}

		if (newCustsUp) {
			Log.w(TAG, "Обновяване на клиенти...");

			if (newCustsToUpdate.size() > 0) {

				dataSourceCT.open();

				for (CustTable ct : newCustsToUpdate) {
					ct.setIsNew("0");
					if (dataSourceCT.update(ct)) {
						count++;
					}
				}

				dataSourceCT.close();
				Log.w(TAG, "Брой обновени клиенти: " + count);
				newCustsToUpdate.clear();
			}
		}
		Log.w(TAG, "КРАЙ обновяване на база данни!");
	}

	/**
	 * Removes the sales files and any file matching the stored payment, inventory or customer
	 * names. After a successful export those names are null, and equals then matches nothing.
	 * Returns true unless the server throws.
	 */
	protected boolean deleteFilesOnServer() {
		try {
			Log.w(TAG, "НАЧАЛО триене на файлове от сървъра...");

			ftpClient.changeWorkingDirectory("/" + user + DIR_CONVERT);
			Log.w(TAG, "Deleting files in directory: " + user + DIR_CONVERT);
			FTPFile[] filesInConvert = ftpClient.listFiles();
			for (FTPFile file : filesInConvert) {
				if (file.getName().equals("sales.csv")) {
					if (ftpClient.deleteFile("sales.csv")) {
						Log.w("PFL", "sales.csv deleted");
					}
				} else if (file.getName().equals("salesLines.csv")) {
					if (ftpClient.deleteFile("salesLines.csv")) {
						Log.w("PFL", "salesLines.csv deleted");
					}
				}
			}

			ftpClient.changeWorkingDirectory("/" + user + DIR_OUT);
			Log.w(TAG, "Deleting files in directory: /" + user + DIR_OUT);
			FTPFile[] filesInOut = ftpClient.listFiles();
			for (FTPFile file : filesInOut) {
				if (file.getName().equals(payTrFileName)) {
					if (ftpClient.deleteFile(payTrFileName)) {
						Log.w("PFL", "paytrans.csv deleted");
					}
				} else if (file.getName().equals(invTrFileName)) {
					if (ftpClient.deleteFile(invTrFileName)) {
						Log.w("PFL", "inventTrans.csv deleted");
					}
				} else if (file.getName().equals(newCustFileName)) {
					if (ftpClient.deleteFile(newCustFileName)) {
						Log.w("PFL", "newCusts.csv deleted");
					}
				}
			}

			Log.w(TAG, "Logging out and disconnecting.");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks in the user's root folder. A lock found there marks the previous export as unfinished,
	 * and the lock is removed so that completeExport can create a new one.
	 */
	protected void checkForLockFile() {
		try {
			ftpClient.changeWorkingDirectory("/" + user); // where createLockFile writes it

			FTPFile[] filesOnServer = ftpClient.listFiles();
			for (FTPFile file : filesOnServer) {

				if (file.getName().equals("locked.txt")) {
					failedExportAttempt = true;
					if (ftpClient.deleteFile("locked.txt")) {
						Log.w(TAG, "Old locked.txt deleted");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves to the parent of the current folder, which depends on the previous step leaving the
	 * client one level below the user's root, for example in /user/out. An empty local file is
	 * uploaded as the lock and then deleted locally.
	 */
	protected boolean createLockFile() {
		boolean created = false;
		try {
			ftpClient.changeToParentDirectory();
			File file = new File(Environment
					.getExternalStorageDirectory(), "/locked.txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			FileInputStream in = new FileInputStream(file);
			boolean stored = ftpClient.storeFile("locked.txt", in);
			if (stored) {
				Log.v(TAG, "locked.txt created");
			}
			in.close();
			file.delete();
			created = stored;
		} catch (IOException e) {
			e.printStackTrace();
			created = false;
		}
		return created;
	}

	/**
	 * Also moves to the parent folder, so the last upload folder must be one level below the
	 * lock's folder. It returns true even if no lock was found, and false only when an exception
	 * occurs.
	 */
	protected boolean deleteLockFile() {
		try {
			boolean deleted = true;

			ftpClient.changeToParentDirectory();

			FTPFile[] filesOnServer = ftpClient.listFiles();
			for (FTPFile file : filesOnServer) {

				if (file.getName().equals("locked.txt")) {
					boolean success = ftpClient.deleteFile("locked.txt");
					if (success) {
						Log.w("PFL", "locked.txt deleted");
						break;
					}
				}
			}

			return deleted;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates an authenticator only if none exists yet, then authenticates before the upload.
	 */
	public boolean uploadDbAndLogFiles(Context context, String imei,
			String vaucher) {
		boolean result = true;
		if (auth == null) {
			auth = new SalesRaiderAuth(context, true);
		}
		if (getServerData(imei, vaucher)) {
			if (!uploadDBandLog()) {
				result = false;
			}
		} else
			result = false;
		return result;
	}

	/**
	 * Connects directly rather than through connectFTP, using the address loaded by getServerData.
	 * Any old copy of the database file in /user/messages is deleted before the new one is stored.
	 */
	private boolean uploadDBandLog() {
		try {
			ftpClient = new FTPClient();
			ftpClient.connect(InetAddress.getByName(serviceAddress));
			if (ftpClient.login(username, password)) {
				String userDirectory = "/" + user + "/messages";
				// Open passive port for downloading files in list
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

				File dbImage = context.getDatabasePath("PflDB");
				String dbImgFileName = dbImage.getName();
				dbImgFileName += ".sqlite";
				
				ftpClient.changeWorkingDirectory(userDirectory);
				FTPFile[] filesOnServer = ftpClient.listFiles();
				for (FTPFile file : filesOnServer) {
					if (file.getName().equals(dbImgFileName)) {
						ftpClient.deleteFile(dbImgFileName);
					}
				}
				FileInputStream in = new FileInputStream(dbImage);
				boolean result;
				try {
					result = ftpClient.storeFile(dbImgFileName, in);
				} finally {
					in.close();
				}
				if (result) {
					Log.w("PFL", dbImgFileName + " created");
				}

				// For example, 3 March at 14:05:09 gives "logCat_3_3_14_5_9.txt".
				String fullName = "logCat";
				Calendar c = Calendar.getInstance();
				fullName += "_" + c.get(Calendar.DAY_OF_MONTH) + "_"
						+ (c.get(Calendar.MONTH) + 1) + "_"
						+ c.get(Calendar.HOUR_OF_DAY) + "_"
						+ c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND);
				fullName += ".txt";

				BufferedReader reader = null;
				BufferedWriter writer = null;
				try {
					// Dumps the buffer in long format, keeping the PFL tag at verbose and
					// System.err at warning, and silencing all other tags.
					String cmd = "logcat -d -v long PFL:V System.err:W *:S";
					Process process = Runtime.getRuntime().exec(cmd);
					reader = new BufferedReader(new InputStreamReader(
							process.getInputStream()));
					String line;

					File file = new File(Environment
							.getExternalStorageDirectory() + "/", fullName);
					if (!file.exists()) {
						file.createNewFile();
					}
					writer = new BufferedWriter(new FileWriter(file));

					// Joins non-empty lines with spaces and ends each entry at a blank line, so
					// each multi-line entry becomes one text line.
					while ((line = reader.readLine()) != null) {
						writer.write(line);
						if (line.equals("")) {
							writer.write("\r");
							writer.write(System.getProperty("line.separator"));
						} else
							writer.write(" ");
					}
					reader.close();
					writer.flush();

					writer.close();
					FileInputStream inStream = new FileInputStream(file);

					ftpClient.storeFile(fullName, inStream);
					file.delete();
					inStream.close();
					process.destroy();

					// The log buffer is cleared only after the dump has been uploaded, so the next
					// dump holds only newer entries.
					String clear = "logcat -c ";
					Process clearProcess = Runtime.getRuntime().exec(clear);
					clearProcess.waitFor();
					clearProcess.destroy();

					ftpClient.logout();
					ftpClient.disconnect();
					return true;
				} catch (IOException e) {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e1) {
						}
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e1) {
						}
					}
					if (ftpClient.isConnected()) {
						ftpClient.logout();
						ftpClient.disconnect();
					}
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(ftpClient);
		}
		return false;
	}

	/**
	 * Uploads a single completion record to "/" + user + "/tasks" + pathOut; for example, user
	 * "u7" with "/out" gives "/u7/tasks/out".
	 */
	public boolean uploadTask(Context context, String imei, String vaucher,
			TaskTable task) {
		boolean result = false;
		if (auth == null) {
			auth = new SalesRaiderAuth(context, true);
		}
		if (getServerData(imei, vaucher)) {
			if (connectFTP(new FTPClient())) {
				result = false;
				String fileName = "task_completed" + datePart + ".csv";
				try {
					File file = createFileForUpload(fileName);
					CsvWriter csv = new CsvWriter(
							new FileOutputStream(file),
							(char) 0,
							Charset.forName("Windows-1251"));
					csv.setDelimiter(';');
					String[] line = { task.getId(), task.getEndDate(),
							task.getEndTime(), task.getTimespawn(), "1" };
					csv.writeRecord(line);

					csv.flush();
					csv.close();
					result = uploadFile("/tasks" + pathOut,
							fileName, file);
				} catch (IOException e) {
					e.printStackTrace();
				}
				disconnectFTP();
			}
		}
		return result;
	}

	/**
	 * Stores the picture under its own base name in the user's tasks folder; it authenticates only
	 * if connectFTP finds no valid address.
	 */
	public boolean uploadImage(String fileName) {
		boolean result = false;
		File pictureFile = new File(fileName);
		try {
			if (connectFTP(new FTPClient())) {
				try {
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.changeWorkingDirectory("/" + user + "/tasks" + pathOut);
					FileInputStream in = new FileInputStream(pictureFile);
					try {
						if (ftpClient.storeFile(pictureFile.getName(), in)) {
							result = true;
							Log.w(TAG, "JPEG file: " + " successfully saved on server");
						}
					} finally {
						in.close();
					}
				} finally {
					disconnectFTP();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Posting to the main looper lets this be called from any thread, since Toast must be shown
	 * from a looper thread.
	 */
	private void showLongToast(String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns a generic failure text when no message has been set.
	 */
	public String getInfoMessage() {
		return message != null ? message
				: "Възникна проблем при опит за отчитане!";
	}
}
