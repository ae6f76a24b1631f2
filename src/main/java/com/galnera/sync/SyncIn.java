/*
 * Pulls master data from an FTP server into local database tables, and separately fetches an
 * application package and task files. The constructor reads the device account from the options
 * table and the import and export paths from the server settings. syncData then authenticates
 * through the auth object to learn the FTP address and login, connects, and refuses to go on while
 * unprocessed sales export files remain. It then lists the import directory, narrows the requested
 * groups, and runs one loader per CSV file in a fixed order. Each loader replaces its table with
 * the valid rows and appends a count line to the shared static StringBuilder. Credentials, the
 * task connection, the last error and the success flag are static, so they are shared by every
 * instance and by the static task methods.
 */
package com.galnera.sync;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.csvreader.CsvReader;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbsources.ReqInventTableDataSource;
import com.galnera.dbsources.ServerSettingsDataSource;
import com.galnera.dbsources.StoreTableDataSource;
import com.galnera.dbsources.TaskLineTableDataSource;
import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.ServerSettings;
import com.galnera.main.MainActivity;
import com.galnera.utils.StringUT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class SyncIn {
	

	private static final String TAG = "PFL:";
	private static final String TAGCUR = "SyncIn: ";
	
	private static final boolean DEBUG = false;
	
	/**
	 * Every server CSV is decoded with this charset, so files must be saved in Windows-1251 or
	 * non-ASCII text is stored garbled.
	 */
	private final Charset mCharSetWin1251 = Charset.forName("Windows-1251"); 
	
	private Context context;
	
	/* FTP Authentification data */
	private static String imei;
	private static String vaucher;
	private static String user;
	/**
	 * Unlike imei, vaucher and user, which come from the local options table, these three are
	 * filled only by initServerData from the authentication response; they stay null until
	 * getServerData succeeds.
	 */
	private static String serviceAddress;
	private static String username;
	private static String password;
	/**
	 * Directories are built as "/" + user + path, so with user "u1" and pathIn "/in" the import
	 * directory is "/u1/in"; a path without a leading slash would be glued onto the user name.
	 */
	private static String pathIn;
	private static String pathOut;
	/**
	 * Copy of pathOut set in setupServerSettings; serverIsReady looks here for pending sales
	 * exports.
	 */
	private static String pathOutSales;
	
	/**
	 * The presence of either name in the export directory makes serverIsReady block the download.
	 */
	private final String[] saleExportFileNames = {
			"sales.csv",
			"salesLines.csv"
				};
	
	
	/* CSV DB Transfere object and DataSources */
	private OptionTableDataSource datasourceOT; //options table
	private NumSeqTableDataSource datasourceNUM; //numbersequence table
	private InventTableDataSource datasourceIT; //invent table
	private CustTableDataSource datasourceCT; //cust table
	private InventSumTableDataSource datasourceIS; //invent sum table
	private PriceListDataSource datasourcePL;
	private PaymentsTableDataSource datasourcePAY;
	private StoreTableDataSource datasourceSTORE;
	private PriceTableDataSource datasourcePROMO;
	private ReqInventTableDataSource datasourceRQI;
	
	/**
	 * Static and replaced by the constructor, downloadNewAppVersion and syncTasks; getServerData
	 * uses whichever was assigned last.
	 */
	private static SalesRaiderAuth auth;
	
	/**
	 * Connection used by the loaders; set only after a successful login and cleared by
	 * disconnectFTP.
	 */
	private FTPClient ftp;
	/**
	 * Separate connection used only by the static task methods, so task sync needs no SyncIn
	 * instance.
	 */
	private static FTPClient staticFtp;
	
	/**
	 * Only the first character is used, as the CSV delimiter.
	 */
	private static final String SEPARAT = ";";
	
	/* Download file names */
	private final String custFileName = "Klienti.csv";
	/**
	 * Names are compared with equals, so server files must match in case and spelling exactly.
	 */
	private final String inventSumFileName = "Nal.csv";
	private final String numberSeqFileName = "numberseq.csv";
	private final String inventFileName = "Asor.csv";
	private final String storeFileName = "Store.csv";
	private final String promoFileName = "Promo.csv";
	private final String reqInventListFileName = "ReqInventLists.csv";
	private final String priceListFileName = "PriceLists.csv";
	private final String paymentsFileName = "Payments.csv";
	
	/**
	 * Set by checkFilesExist from the server listing; they start false and are only ever set to
	 * true.
	 */
	private boolean custFileExists;
	private boolean inventSumFileExists;
	private boolean numberSeqFileExists;
	private boolean inventFileExists;
	private boolean storeFileExists;
	private boolean promoFileExists;
	private boolean reqInventListFileExists;
	private boolean priceListFileExists;
	private boolean paymentsFileExists;
	/**
	 * Set by downloadAPK: true when the package could not be fetched, could not be deleted on the
	 * server, or login failed.
	 */
	private boolean appFileExists;
	
	/* Init download group booleans */
	private boolean payments;
	/**
	 * Requested groups from the constructor array; setFileGroupDownload may switch some off before
	 * the loaders run.
	 */
	private boolean items;
	private boolean inventory;
	private boolean promos;
	private boolean store;
	private boolean clients;
	private boolean priceLists;
	private boolean reqInventLists;
	private boolean nums;
	
	/* StringBuilder and downloaded record rows counter */
	private static StringBuilder sb;
	/**
	 * Reused by every loader and reset to zero at the start of each.
	 */
	private int rows;
	/**
	 * Filled by downloadInventory with the item ID of each stock row it stores.
	 */
	private List<String> itemsInInventory;
	
	/* Flags to store downloads success status */
	private static boolean downSuccess = false;
	/**
	 * Short name of the part that failed, stored by logErrorMessage; syncData appends it to its
	 * failure text and getMessage falls back to a default when it is null.
	 */
	private static String message;
	
	
	
	
	/**
	 * With an empty array every group flag stays false, so download() skips all loaders and
	 * returns true.
	 */
	public SyncIn(Context context) {
		this(context, new boolean[0]);
	}
	
	/**
	 * Array order is items, inventory, promos, store, clients, price lists, required lists,
	 * payments, numbers; for example index 0 true and the rest false loads only items.
	 */
	public SyncIn(Context context, boolean[] downGroup) {
		this.context = context;
		
		//initialize download group
		if (downGroup.length > 1) {
			items = downGroup[0];
			inventory = downGroup[1];
			promos = downGroup[2];
			store = downGroup[3];
			clients = downGroup[4];
			priceLists = downGroup[5];
			reqInventLists = downGroup[6];
			payments = downGroup[7];
			nums = downGroup[8];
		}
		
		initializeDBSources();
		
		// The options table must be open for getSettings and is closed again before the same
		// datasource is handed to the authenticator.
		datasourceOT.open();
		final OptionsTable options = datasourceOT.getSettings();
		// initialize the account data
		imei = options.getImei();
		vaucher = options.getPassword();
		user = options.getUser();
		
		datasourceOT.close();
		
		setupServerSettings();
		
		auth = new SalesRaiderAuth(context, datasourceOT, true);

	}
	
	/**
	 * Datasources are only created here; each loader opens and closes its own around its work.
	 */
	private void initializeDBSources() {
		this.datasourceOT = new OptionTableDataSource(context);
		this.datasourceNUM = new NumSeqTableDataSource(context);
		this.datasourceIT = new InventTableDataSource(context);
		this.datasourceIS = new InventSumTableDataSource(context);
		this.datasourceCT = new CustTableDataSource(context);
		this.datasourcePAY = new PaymentsTableDataSource(context);
		this.datasourcePL = new PriceListDataSource(context);
		this.datasourcePROMO = new PriceTableDataSource(context);
		this.datasourceRQI = new ReqInventTableDataSource(context);
		this.datasourceSTORE = new StoreTableDataSource(context);
	}

	
	/**
	 * Does not write to the log; it only stores the text for getMessage and for the failure text
	 * built in syncData.
	 */
	private static void logErrorMessage(String message) {
		SyncIn.message = message;
	}
	
	/**
	 * Reads the import and export directories once per instance; both are later prefixed with "/"
	 * + user.
	 */
	private void setupServerSettings() {
		final ServerSettingsDataSource datasourceSS = new ServerSettingsDataSource(context);
		datasourceSS.open();
		final ServerSettings ssTable = datasourceSS.getSettings();
		pathIn = ssTable.getImportPath();
		pathOut = ssTable.getExportPath();
		pathOutSales = pathOut;
		datasourceSS.close();
	}
	
	/**
	 * Assigns staticFtp before connecting so the catch block can still disconnect it. On success
	 * it sets passive mode, binary transfers and the import directory; a refused login disconnects
	 * and returns false without writing a message to sb.
	 */
	private static boolean connectStaticFTP(FTPClient newClient) {
		staticFtp = newClient;
		try {
		    staticFtp.connect(InetAddress.getByName(serviceAddress));
		    if (staticFtp.login(username, password)) {
		    	staticFtp.enterLocalPassiveMode();
		    	staticFtp.setFileType(FTP.BINARY_FILE_TYPE);
		    	staticFtp.changeWorkingDirectory("/"+user+pathIn);
		    	return true;
		    }
		    
		    //could not log in to FTP
		    Log.w(TAG, TAGCUR + "Coubld not Log in to FTP.");
		    staticFtp.disconnect();
				
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, TAGCUR +e.toString());
			//disconnect on error
			if (staticFtp.isConnected()) {
				try {
					staticFtp.disconnect();
				} catch (IOException f) {
					Log.e(TAG, TAGCUR +f.toString());
				}
			}
				
		}
		
		//error occured
		return false;
	}
	
	/**
	 * The field is cleared before logout so it ends up null even if logout or disconnect throws.
	 */
	private static void disconnectStaticFTP() {
		FTPClient temp = staticFtp;
		staticFtp = null;
		if (temp != null) {
			try {
				if (temp.isConnected()) {
					temp.logout();
					temp.disconnect();
				}
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
			}
		}
	}
	
	/**
	 * The field ftp is assigned only after login succeeds, so the loaders never see a half-open
	 * client. Each failure replaces sb with one message.
	 */
	private boolean connectFTP(FTPClient newClient) {
		try {
		    newClient.connect(InetAddress.getByName(serviceAddress));
		    if (newClient.login(username, password)) {
		    	newClient.enterLocalPassiveMode();
		    	newClient.setFileType(FTP.BINARY_FILE_TYPE);
		    	newClient.changeWorkingDirectory("/"+user+pathIn);
		    	ftp = newClient;
		    	return true;
		    }
		    
		    //could not log in-> error
		    Log.w(TAG, TAGCUR + "Coubld not Log in to FTP.");
		    newClient.disconnect();
		    sb = new StringBuilder();
		    sb.append("Неуспешно свързване със сървъра!");
				
		} catch (IOException e) {
			Log.e(TAG, TAGCUR +e.toString());
			sb = new StringBuilder();
			//disconnect on error
			if (newClient.isConnected()) {
				sb.append("Получена грешка при опит за автентикация на потребител в сървъра!");
				try {
					newClient.disconnect();
				} catch (IOException f) {
					Log.e(TAG, TAGCUR +f.toString());
				}
			} else {
				sb.append("Получена грешка при опит за свързване със сървъра!");
			}
				
		}
		return false;
	}
	
	/**
	 * Same order as disconnectStaticFTP: clear the field first, then log out and disconnect if
	 * still connected.
	 */
	private void disconnectFTP() {
		FTPClient temp = ftp;
		ftp = null;
		if (temp != null) {
			try {
				if (temp.isConnected()) {
					temp.logout();
					temp.disconnect();
				}
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
			}
		}
	}
	
	/**
	 * Every caller passes false, so the server CSVs are read with ';'. The stream comes from
	 * getInputStream and is null when the file was not listed, which is why loaders check the
	 * existence flag first.
	 */
	private CsvReader setCsvReader(String fileName, boolean tab) {
		CsvReader temp = new CsvReader(getInputStream(fileName), mCharSetWin1251);
		if (tab) {
			temp.setDelimiter('\t');
		} else {
			temp.setDelimiter(';');
		}
		return temp;
	}
	
	/**
	 * Opens a data transfer only for files flagged as present; callers must read it fully, close
	 * it and then call completePendingCommand before using the connection again.
	 */
	private InputStream getInputStream(String fileName) {
		try {
			if (fileExists(fileName)) return ftp.retrieveFileStream(fileName);
		} catch (IOException e) {
			Log.e(TAG, TAGCUR +e.toString());
		}
		return null;
	}
	
	/**
	 * Maps a download file name to its existence flag; any other name counts as absent.
	 */
	private boolean fileExists(String fileName) {
		if (fileName.equals(custFileName)) return custFileExists;
		else if (fileName.equals(inventFileName)) return inventFileExists;
		else if (fileName.equals(storeFileName)) return storeFileExists;
		else if (fileName.equals(inventSumFileName)) return inventSumFileExists;
		else if (fileName.equals(numberSeqFileName)) return numberSeqFileExists;
		else if (fileName.equals(priceListFileName)) return priceListFileExists;
		else if (fileName.equals(promoFileName)) return promoFileExists;
		else if (fileName.equals(reqInventListFileName)) return reqInventListFileExists;
		else if (fileName.equals(paymentsFileName)) return paymentsFileExists;
		else return false;
	}
	
	/**
	 * Lists the import directory once and marks each known file that appears; names not in the
	 * list are ignored and flags of missing files stay false.
	 */
	private void checkFilesExist() {
		try {
			ftp.changeWorkingDirectory("/"+user+pathIn);
			final String[] filesOnServer = ftp.listNames();
			for (String file : filesOnServer) {
				if (file.equals(custFileName)) custFileExists = true;
				else
				if (file.equals(inventFileName)) inventFileExists = true;
				else
				if (file.equals(storeFileName)) storeFileExists = true;
				else
				if (file.equals(inventSumFileName)) inventSumFileExists = true;
				else
				if (file.equals(numberSeqFileName)) numberSeqFileExists = true;
				else
				if (file.equals(priceListFileName)) priceListFileExists = true;
				else
				if (file.equals(promoFileName)) promoFileExists = true;
				else
				if (file.equals(reqInventListFileName)) reqInventListFileExists = true;
				else
				if (file.equals(paymentsFileName)) paymentsFileExists = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, TAGCUR +e.toString());
		}
	}
	

	/**
	 * Shorthand used for the "non-empty field" checks throughout; the exact rule lives in
	 * StringUT.validate.
	 */
	private static boolean validate(String text) {
		return StringUT.validate(text);
	}

	
	/**
	 * Steps run in order authentication, connection, readiness check, download; each failing step
	 * leaves its own message in sb and later steps are skipped. The connection is closed on both
	 * the success and failure paths once it has opened.
	 */
	public boolean syncData() {
		if (getServerData(imei, vaucher)) {
			if (connectFTP(new FTPClient())) {
				if (serverIsReady()) {
					if (download()) {
						disconnectFTP();
						return true;
					}
					
					//a download step failed
					sb = new StringBuilder();
					sb.append("Възникна грешка в сървъра при зареждане на " + message);
				}
				
				disconnectFTP();
			}
		}
			
		return false;
	}


	/**
	 * In demo mode the check is skipped and the result is true. Otherwise any sales export file
	 * left in the export directory means the previous upload is unprocessed; break leaves only the
	 * inner loop, but isReady stays false once set.
	 */
	private boolean serverIsReady() {
		boolean isReady = true;
		final boolean isDemoVersion = MainActivity.isDemo();
		try {
			if (!isDemoVersion) {
				if (ftp.changeWorkingDirectory("/"+user+pathOutSales)) {
					final FTPFile[] filesOnServer = ftp.listFiles();
					for (FTPFile file : filesOnServer) {
						for (String expFileName : saleExportFileNames) {
							if (file.getName().equals(expFileName)) {
								isReady = false;
								sb = new StringBuilder();
								sb.append("Има несинхронизирани данни на сървъра!\nМоля, опитайте по-късно!");
								break;
							}
						}
					}
					//set working dir back to download folder
					ftp.changeWorkingDirectory("/"+user+pathIn);
					return isReady;
				}
				
				// Reached only when the export directory cannot be entered, which also blocks the
				// download.
				isReady = false;
				sb = new StringBuilder();
				sb.append("Проблем при проверка за необработени данни! Неуспешна навигация до желаната директория!\nМоля, проверете дали сървърната директория е конфигурирана според изискванията!");
			}
		} catch (IOException e) {
			isReady = false;
			Log.w(TAG, TAGCUR +e.getMessage());
			sb = new StringBuilder();
			sb.append("Възникна проблем с връзката по време на проверка за несинхронизирани данни на сървъра!\nМоля, опитайте по-късно!");
			
		}
		
		return isReady;
	}


	/**
	 * Uses the static auth field, so it must be assigned first; any exception, including one from
	 * a null auth, becomes a message in sb and a false result.
	 */
	private static boolean getServerData(String imei, String vaucher) {
		try {
			if (auth.authenticate(imei, vaucher, true)) {
				
				if(initServerData(auth.getServerDataArray())) {
					return true;
				}
				
			} else {
				sb = new StringBuilder();
				sb.append("Неуспешно сързване при опит за потвърждение на лицензиран потребител!");
				
			}
			
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
			sb = new StringBuilder();
			sb.append("Възникна грешка във връзката със сървъра при опит за потвърждение на лицензиран потребител!");
			
		}
		
		return false;
	}


	/**
	 * Expects at least four entries: address, user folder, FTP login and password. All must pass
	 * validation before any static field is changed, so a bad response leaves the previous
	 * credentials in place.
	 */
	private static boolean initServerData(String[] serverData) {
		final String serviceAddress = serverData[0];
		final String user = serverData[1];
		final String username = serverData[2];
		final String userPass = serverData[3];
		
		if (!StringUT.validate(username) || !validate(user)
				|| !StringUT.validate(userPass) || !StringUT.validate(serviceAddress)) {
			sb = new StringBuilder();
			sb.append("Неуспешно потвърждение на лицензиран потребител!");
			return false;
		}
		
		final String regExAddr = "^ftp://.+";
		if (serviceAddress.matches(regExAddr)) {
			SyncIn.serviceAddress = serviceAddress.substring(6); //strip the "ftp://" prefix
		} else {
			SyncIn.serviceAddress = serviceAddress; //plain address
		}
		SyncIn.user= user;
		SyncIn.username = username;
		SyncIn.password = userPass;
		
    	return true;
	}

	
	/**
	 * checkFilesExist must run before setFileGroupDownload, which reads its flags. The && chain
	 * stops at the first loader that returns false; tables already replaced by earlier loaders
	 * stay replaced. Numbers load first because downloadInventory draws type "3" numbers from that
	 * table.
	 */
	private boolean download() {
		sb = new StringBuilder();
		checkFilesExist();
		setFileGroupDownload();

		return  downloadNumbers() &&
				downloadClients() &&
				downloadPriceLists() &&
				downloadReqInventLists() &&
				downloadInventory() &&
				downloadItems() &&
				downloadStore() &&
				downloadPayments() &&
				downloadPromos();
	}


	/**
	 * Without the item file, items, store and inventory are switched off; without the customer
	 * file, clients, price lists and required lists are off, even if their own files exist.
	 */
	private void setFileGroupDownload() {
		if (!inventFileExists) {
			items = false;
			store = false;
			inventory = false;
		}
		
		if (!custFileExists) {
			clients = false;
			priceLists = false;
			reqInventLists = false;
		}

	}
	
	/**
	 * Columns are 0 type, 1 sample, 2 current number, 3 user ID. The table is cleared only after
	 * the stream has opened, so a failed retrieve keeps the old numbers.
	 */
	private boolean downloadNumbers() {
		boolean success= true;
		if (nums && numberSeqFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на НОМЕРАТОРИ...");

			downSuccess = false;
			datasourceNUM.open();
			
			try {
				
				InputStream in = ftp.retrieveFileStream(numberSeqFileName);
				CsvReader csvRead = new CsvReader(in, mCharSetWin1251);
				csvRead.setDelimiter(SEPARAT.charAt(0));
				datasourceNUM.deleteAll();
				
				rows = 0;
				while (csvRead.readRecord()) {
					String userId = csvRead.get(3);
					String type = csvRead.get(0);
					String num = csvRead.get(2);
					String sample = csvRead.get(1);
					String comment = getCommentFromNumType(type);
					
					// Rows without a type are skipped; a number that is not a long, for example
					// "12a", is logged and skipped rather than stopping the load.
					if (validate(type)) {
						final long numValue;
						try {
							numValue = Long.parseLong(num);
						} catch (NumberFormatException e) {
							Log.w(TAG, TAGCUR +"Неуспешно запаметяване на номератор - Тип: "+ comment + ", Номер: "+num);
							continue;
						}
						if (datasourceNUM.createNumSeq(type, numValue, userId, sample, comment)) {
							Log.w(TAG, TAGCUR +"Номер: "+num+", Тип: "+comment);
							rows++;
						} else {
							Log.w(TAG, TAGCUR +"Неуспешно запаметяване на номератор - Тип: "+ comment + ", Номер: "+num);
						}
					}
				}
				sb.append(rows +" Номератора");
				sb.append("\n");
				csvRead.close();
				// The download counts as successful only if the server confirms the transfer
				// ended; without this call the next retrieve on the same connection would not
				// start.
				downSuccess = ftp.completePendingCommand();
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Номератори!");
			}
			
			datasourceNUM.close();
			success = downSuccess;
		}
		
		return success;
	}	
	
	/**
	 * Turns the type codes "1" to "9" into labels stored as the sequence comment; any other code
	 * gives null, which is still passed to createNumSeq.
	 */
	private String getCommentFromNumType(String type) {
		if (type.equals("1")) return "Sales ID";
		else
		if (type.equals("2")) return "Invoice ID";
		else
		if (type.equals("3")) return "Invent Sum ID";
		else
		if (type.equals("4")) return "Payment ID";
		else
		if (type.equals("5")) return "Invent Trans ID";
		else
		if (type.equals("6")) return "Sales ID Fiscal";
		else
		if (type.equals("7")) return "Sales ID Non Fiscal";
		else
		if (type.equals("8")) return "Sales ID Return";
		else
		if (type.equals("9")) return "PPP ID";
		else return null;
	}

	/**
	 * Rows need a customer ID and a name; when column 0 is empty the ID is taken from column 8.
	 * Each accepted row is counted whether or not createCustomer stores it, since its result is
	 * not checked.
	 */
	private boolean downloadClients() {
		boolean success = true;
		if (clients && custFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на КЛИЕНТИ...");

			downSuccess = false;
			datasourceCT.open();
			
			try {
				final CsvReader csvRead = setCsvReader(custFileName, false);
				// Cleared only after the reader exists, so a failed stream open leaves the old
				// customers.
				datasourceCT.deleteAll();
				rows = 0;
				String custNum, name, invoiceAccount, custGroup, payTerms, custSubGroup, invoiceAddress,
					address, eik, bulstat, pers, tel, mob, email, contact1, contact2, paymentMethod,
					gps_lat, gps_lon, idep, ish, nov, maxDisc, priceListID, reqInventListID;
				while (csvRead.readRecord()) {
					custNum = csvRead.get(0);
					name = csvRead.get(1).toUpperCase();
					
					if (!validate(custNum)) {
						custNum = csvRead.get(8); //fall back to the bulstat column as customer ID
					}
					if (validate(custNum) && validate(name)) {
						invoiceAccount = csvRead.get(2);
						custGroup = csvRead.get(3);
						custSubGroup = csvRead.get(4);
						invoiceAddress = csvRead.get(5);
						address = csvRead.get(6);
						eik = csvRead.get(7);
						bulstat = csvRead.get(8);
						
						pers = csvRead.get(9);
						tel = csvRead.get(10);
						mob = csvRead.get(11);
						email = csvRead.get(12);
						contact1 = csvRead.get(13);
						contact2 = csvRead.get(14);
						paymentMethod = csvRead.get(15);
						gps_lat = csvRead.get(16);
						gps_lon = csvRead.get(17);
						payTerms = csvRead.get(18);
						idep = csvRead.get(19);
						ish = csvRead.get(20);
						
						if (!ish.equals("0")) {
							nov = "0";
						} else {
							nov = "0";
						}
						maxDisc = csvRead.get(21);
						priceListID = csvRead.get(22);
						reqInventListID = csvRead.get(23);
						
						datasourceCT.createCustomer(	custNum, name, invoiceAccount, custGroup, custSubGroup,
														invoiceAddress, address, eik, bulstat, pers, tel, mob, email,
														contact1, contact2, paymentMethod, gps_lat, gps_lon,
														payTerms, idep, nov, maxDisc, priceListID, reqInventListID);
						
						rows++;
					}
				}
				
				// Exactly one row takes the singular noun; zero and more than one take the plural.
				if (rows> 1) {
					sb.append(rows +" Клиента");
				} else if (rows == 0) {
					sb.append(rows +" Клиента");
				} else {
					sb.append(rows +" Клиент");
				}
				sb.append("\n");
				
				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " КЛИЕНТИ!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Клиенти!");
				downSuccess = false;
			}
			
			datasourceCT.close();
			success = downSuccess;
			
		} else {
			// Only this loader reports a requested group whose file was missing; the others add no
			// line in that case.
			if (clients && !custFileExists) {
				sb.append("Не бяха намерени Клиенти!");
				sb.append("\n");
			}
		}
		
		return success;
	}
	
	/**
	 * Rows need price list ID, item ID and price; the maximum discount in column 3 is stored as
	 * read, even when empty.
	 */
	private boolean downloadPriceLists() {
		boolean success= true;
		if (priceLists && priceListFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на Ценови Листа...");
			
			downSuccess = false;
			datasourcePL.open();
			
			try {
				
				final CsvReader csvRead = setCsvReader(priceListFileName, false);
				datasourcePL.deleteAll();
				rows = 0;
				
				String priceListID;
				String itemID;
				String price;
				String maxDisc;
				
				while (csvRead.readRecord()) {
					
					priceListID = csvRead.get(0);
					itemID = csvRead.get(1);
					price = csvRead.get(2);
					
					if (validate(priceListID) && validate(itemID) && validate(price)) {
						maxDisc = csvRead.get(3);
						
						datasourcePL.createPriceList(priceListID, itemID, price, maxDisc);
						rows++;
					}
				}

				if (rows > 1) {
					sb.append(rows + " Ценови Листи");
				} else if (rows == 0) {
					sb.append(rows + " Ценови Листи");
				} else {
					sb.append(rows + " Ценови Лист");
				}
				sb.append("\n");

				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " Ценови Листа!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Ценови Листи!");
				downSuccess = false;
			}
			
			datasourcePL.close();
			success = downSuccess;
		}
		
		return success;
	}
	
	/**
	 * Rows need list ID, item ID and minimum limit, all three non-empty.
	 */
	private boolean downloadReqInventLists() {
		boolean success= true;
		if (reqInventLists && reqInventListFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на Задължителни Артикули...");

			downSuccess = false;
			datasourceRQI.open();
			
			try {
				final CsvReader csvRead = setCsvReader(reqInventListFileName, false);
				datasourceRQI.deleteAll();
				rows = 0;
				
				String reqInventListID;
				String itemID;
				String minLimit;
				
				while (csvRead.readRecord()) {
					reqInventListID = csvRead.get(0);
					itemID = csvRead.get(1);
					minLimit = csvRead.get(2);
					
					if (validate(reqInventListID) && validate(itemID) && validate(minLimit)) {
						datasourceRQI.createReqInventList(reqInventListID, itemID, minLimit);
						rows++;
					}
				}

				if (rows > 1) {
					sb.append(rows + " Листи със Задължителни Артикули");
				} else if (rows == 0) {
					sb.append(rows + " Листи със Задължителни Артикули");
				} else {
					sb.append(rows + " Листа със Задължителни Артикули");
				}
				sb.append("\n");

				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " Листа със Задължителни Артикули!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Листи със Задължителни Артикули!");
				downSuccess = false;
			}
			
			datasourceRQI.close();
			success = downSuccess;
			
		}
		
		return success;
	}

	/**
	 * Column 3 holds the item ID and column 4 the quantity; only rows with a quantity above zero
	 * are stored, so "0" or "-2" rows are dropped.
	 */
	private boolean downloadInventory() {
		boolean success= true;
		if (inventory && inventSumFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на НАЛИЧНОСТИ...");

			itemsInInventory = new ArrayList<String>();
			downSuccess = false;
			boolean autoNumSeq = true;
			datasourceIS.open();
			datasourceNUM.open();

			try {
				final CsvReader csvRead = setCsvReader(inventSumFileName, false);
				datasourceIS.deleteAll();
	
				rows = 0;
				String id, inventDimId, batchId, bestBefore, qty, isEmpty;
				
				while (csvRead.readRecord()) {
					id = csvRead.get(3); //Item ID
					
					if (validate(id)) {
						
						inventDimId = csvRead.get(0); //Invent dimension ID
						batchId = csvRead.get(1); //Batch ID
						bestBefore = csvRead.get(2); //Best before date
						qty = csvRead.get(4); //Quantity
						isEmpty = csvRead.get(5); //Empty flag
						
						if (validate(qty) && Double.parseDouble(qty) > 0) {
							//number rows internally until the file supplies its own dimension IDs
							if (autoNumSeq) {
								if (validate(inventDimId)) {
									autoNumSeq = false;
								} else {
									inventDimId = datasourceNUM.getNextNumFromType("3");
								}
							}
							
							// Any "1" is stored as "0", so the stored flag is never "1"; other
							// values pass through unchanged.
							if (isEmpty.equals("1")) {
								isEmpty = "0";
							}
							
							datasourceIS.createInventSum(inventDimId, batchId, bestBefore, id, qty, isEmpty);
							itemsInInventory.add(id);
							if (autoNumSeq) datasourceNUM.incrementNumberForType("3");
							rows++;
							
						}

					}
				}
				
				if (rows > 1) {
					sb.append(rows + " Наличности");
				} else if (rows == 0) {
					sb.append(rows + " Наличности");
				} else {
					sb.append(rows + " Наличност");
				}
				sb.append("\n");
				
				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " НАЛИЧНОСТИ!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Наличности!");
				downSuccess = false;
			}
			
			datasourceNUM.close();
			datasourceIS.close();
			
			success = downSuccess;
		}
		return success;
	}

	/**
	 * Rows need an item ID and a name; the name is upper-cased and columns 2 to 12 are stored as
	 * read.
	 */
	private boolean downloadItems() {
		boolean success= true;
		if (items && inventFileExists) {
			
			Log.w(TAG, TAGCUR +"Начало зареждане на АРТИКУЛИ...");
	
			downSuccess = false;
			datasourceIT.open();
			
			try {
				final CsvReader csvRead = setCsvReader(inventFileName, false);
				datasourceIT.deleteAll();
	
				rows = 0;
				String id, name, group, subgroup, unit, price, 
								barcode,weight, groupName, subgroupName, store, picturl, maxDisc;
				while (csvRead.readRecord()) {
					id = csvRead.get(0); //Item ID
					name = csvRead.get(1).toUpperCase(); //Item name
					
					if (validate(id) && validate(name)) {
						
						group = csvRead.get(2); //Item Group
						subgroup = csvRead.get(3); //Item Subgroup
						unit = csvRead.get(4); //Base unit id
						price = csvRead.get(5); //Retail price
						barcode= csvRead.get(6); //EAN barcode
						weight = csvRead.get(7); //weight
						groupName = csvRead.get(8); //group name
						subgroupName = csvRead.get(9); //subgroup name
						store = csvRead.get(10);
						picturl = csvRead.get(11);
						maxDisc = csvRead.get(12);

						datasourceIT.createItem(id, name, group, subgroup, unit, price, barcode,
								weight, groupName, subgroupName, store, picturl, maxDisc);
						rows++;
					}
				}
				
				if (rows > 1) {
					sb.append(rows + " Артикула");
				} else if (rows == 0) {
					sb.append(rows + " Артикула");
				} else {
					sb.append(rows + " Артикул");
				}
				sb.append("\n");
				
				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " АРТИКУЛИ!");
				
				csvRead.close();
				
				downSuccess = ftp.completePendingCommand();
				
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Артикули!");
				downSuccess = false;
			}
			
			datasourceIT.close();
			
			success = downSuccess;
		}
		return success;
	}
	
	/**
	 * A row is kept when at least one of customer, item group or item is given and a store ID is
	 * present; for example ";GRP;;S1" is stored for group GRP.
	 */
	private boolean downloadStore() {
		boolean success= true;
		if (store && storeFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на СКЛАДОВЕ...");
			
			downSuccess = false;
			datasourceSTORE.open();
			
			try {
				final CsvReader csvRead = setCsvReader(storeFileName, false);
				datasourceSTORE.deleteAll();
				rows = 0;
				String custNum;
				String itemGroup;
				String itemID;
				String storeID;
				
				while (csvRead.readRecord()) {
					
					custNum = csvRead.get(0);
					itemGroup = csvRead.get(1);
					itemID = csvRead.get(2);
					
					if (validate(custNum) || validate(itemGroup) || validate(itemID)) {
						storeID = csvRead.get(3);
						if (validate(storeID)) {
							datasourceSTORE.createStore(custNum, itemGroup, itemID, storeID);
							rows++;
						}
					}
				}
				

				if (rows > 1) {
					sb.append(rows + " Склада");
				} else if (rows == 0) {
					sb.append(rows + " Склада");
				} else {
					sb.append(rows + " Склад");
				}
				sb.append("\n");
				
				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " СКЛАДОВЕ!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Складове!");
				downSuccess = false;
			}

			datasourceSTORE.close();
			success = downSuccess;
		}
		
		return success;
	}

	/**
	 * Rows need a promo name; prices and dates are stored as read apart from the discount, which
	 * is cleaned below.
	 */
	private boolean downloadPromos() {
		boolean success= true;
		if (promos && promoFileExists) {
			
			Log.w(TAG, TAGCUR +"Начало зареждане на ПРОМОЦИИ...");
	
			downSuccess = false;
			datasourcePROMO.open();
			
			try {
				final CsvReader csvRead = setCsvReader(promoFileName, false);
				datasourcePROMO.deleteAll();
	
				rows = 0;
				String id, startDate, endDate, itemCode, sPrice, disc, docType, docNum,
					custCode, custType, itemType, docRank;
				
				boolean turnedToIntenal = false;
				int countID = 1;
				
				while (csvRead.readRecord()) {
					
					id = csvRead.get(0); //Promo ID
					docType = csvRead.get(1); //Promo type
					docRank = csvRead.get(2); //Promo rank
					docNum = csvRead.get(3); //Promo name
					
					//once a row lacks an ID, number all following rows internally
					if (!validate(id) || turnedToIntenal) {
						if (!turnedToIntenal) turnedToIntenal = true;
						id = String.valueOf(countID);
						countID++;
					}
					
					if (validate(id) && validate(docNum)) {
						itemType = csvRead.get(4); //item type
						itemCode = csvRead.get(5); //item code
						custType = csvRead.get(6); //cust type
						custCode = csvRead.get(7); //cust code
						startDate = csvRead.get(8); //start date
						endDate = csvRead.get(9); //end date
						disc = csvRead.get(10); //discount percent
						sPrice = csvRead.get(11); //sales price

						// A leading minus is removed, and the replaceAll below then removes every
						// remaining '-' too, so "-5" becomes "5" and "1-2" becomes "12".
						if (disc.matches("^-.+")) {
							disc = disc.substring(1, disc.length());
						}

						datasourcePROMO.createPriceTable(id, docType, docRank, docNum, itemType, itemCode, custType,
								custCode, startDate, endDate,
								disc.replaceAll("-", ""), sPrice);
						rows++;
					}
				}
				
				if (rows> 1) {
					sb.append(rows +" Промоции");
				} else if (rows == 0) {
					sb.append(rows +" Промоции");
				} else {
					sb.append(rows +" Промоция");
				}
				sb.append("\n");
				
				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " ПРОМОЦИИ!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Промоции!");
				downSuccess = false;
			}
			
			datasourcePROMO.close();
			
			success = downSuccess;
		}
		return success;
	}
	
	/**
	 * Rows need invoice, customer and customer name plus an outstanding amount above zero; fully
	 * paid invoices are not stored.
	 */
	private boolean downloadPayments() {
		boolean success= true;
		if (payments && paymentsFileExists) {
			Log.w(TAG, TAGCUR +"Начало зареждане на ЗАДЪЛЖЕНИЯ...");

			downSuccess = false;
			datasourcePAY.open();
			
			try {
				// Unlike the other loaders, the table is cleared before the stream opens, so a
				// failed retrieve leaves it empty.
				datasourcePAY.deleteAll();
				final CsvReader csvRead = setCsvReader(paymentsFileName, false);
				rows = 0;
				String invoiceId;
				String partnerId;
				String dueDate;
				String invoiceAccount;
				String invoiceDate;
				String invoiceAmount;
				String paymentAmount;
				String partnerName;
				
				while (csvRead.readRecord()) {
					invoiceId = csvRead.get(0); //Invoice ID
					partnerId = csvRead.get(1); //Customer ID
					partnerName = csvRead.get(2);
					
					if (validate(invoiceId) && validate(partnerId) && validate(partnerName)) {
						invoiceDate = csvRead.get(3); //Invoice date
						dueDate = csvRead.get(4); //Due date
						invoiceAccount = csvRead.get(5); //Invoice account
						invoiceAmount = csvRead.get(6); //Invoice amount
						paymentAmount = csvRead.get(7); //Outstanding amount
						
						if (StringUT.validate(paymentAmount)
								&&
							Double.parseDouble(paymentAmount) > 0
								) {
							datasourcePAY.createPayment(	invoiceId, partnerId, partnerName, invoiceDate,
									dueDate, invoiceAccount, invoiceAmount, paymentAmount				);
							rows++;
						}
					}
				}
				
				// The summary uses the same plural noun for every count.
				sb.append(rows +" Задължения");
				sb.append("\n");
				
				
				Log.w(TAG, TAGCUR +"Бяха заредени " + rows + " ЗАДЪЛЖЕНИЯ!");
				csvRead.close();
				downSuccess = ftp.completePendingCommand();
				
			} catch (IOException e) {
				Log.e(TAG, TAGCUR +e.toString());
				logErrorMessage("Задължения!");
				downSuccess = false;
			}
			
			datasourcePAY.close();
			
			success = downSuccess;
		}
		return success;
	}
	
	
	/**
	 * Downloads new SalesRaider application version from server
	 * @param imei credentials needed to access service account directory
	 * @param vaucher a validation/password field for the service account
	 * @param authnr authenticator to use; a new one is created if null
	 * @return true if update was downloaded successfully and false otherwise
	 */
	public boolean downloadNewAppVersion(final String imei, final String vaucher, final SalesRaiderAuth authnr) {
		// The chosen authenticator also replaces the static one used by later getServerData calls.
		// downloadAPK opens its own connection, so no syncData session is needed.
		final SalesRaiderAuth nooAuth =
				(authnr == null) ? new SalesRaiderAuth(context, true): authnr;
		auth = nooAuth;
		return getServerData(imei, vaucher) && downloadAPK();
	}
	
	
	/**
	 * Logs in, enters "/" + user + "/update" and looks for the package; if present it is saved to
	 * the external storage root under the same name and then deleted on the server. Returns false
	 * when the file is absent, with appFileExists left false, or when it could not be fetched.
	 */
	private boolean downloadAPK() {
		FTPClient con = new FTPClient();
		try {
		    con.connect(InetAddress.getByName(serviceAddress));
		       
		    if (con.login(username, password)) {
		        appFileExists = false;
		        String userDirectory = "/"+user+"/update";
		    	con.enterLocalPassiveMode();
		    	con.setFileType(FTP.BINARY_FILE_TYPE);
		    	String appFileName = "DDR.apk";
		    	String localDir = Environment.getExternalStorageDirectory().toString();

		    	con.changeWorkingDirectory(userDirectory);
		    	final FTPFile[] filesOnServer = con.listFiles();
				for (FTPFile file : filesOnServer) {
					if (file.getName().equals(appFileName)) {
						   // The local stream is closed in the finally block even if retrieveFile
						   // throws, so the file handle is not left open.
						   OutputStream output = new FileOutputStream(localDir+"/"+file.getName());
						   final boolean retrieved;
						   try {
							   retrieved = con.retrieveFile(file.getName(), output);
						   } finally {
							   output.close();
						   }
						   if(retrieved) {
						       Log.w(TAG, appFileName+" downloaded successfully.");
						       		// appFileExists reports whether the server copy is still there
						       		// after a successful download.
						       		if (con.deleteFile(file.getName())) {
			      	 	  			  Log.w(TAG, "old "+appFileName+" deleted.");
						       		  appFileExists = false;
						       		} else {
				      	 	  		  Log.w(TAG, "old "+appFileName+" NOT deleted.");
					   			      appFileExists = true;
						       		}
						       		con.logout();
							        con.disconnect();
							        return true; //successful
							 } else {
								Log.w(TAG, "updateAppVersion - could not retrieve file.");
								logErrorMessage("Проблем при сваляне на новата версия!");
								appFileExists = true;
							 }
						}
					}
				
				con.logout();
		        con.disconnect();
		        
		    	return false; //app files not found on server (appFileExists stays false) or not retrieved
		    } else {
		        Log.w(TAG, "updateAppVersion - could not log in to server.");
		        logErrorMessage("Неупешно свързване със сървъра!");
		        appFileExists = true;
		        con.disconnect();
		    }
			
		} catch (Exception e) {
			e.printStackTrace();
			if (con.isConnected()) {
				try {
					con.disconnect();
				} catch (IOException f) {
					Log.e(TAG, TAGCUR +f.toString());
				}
			}
		}
		
		return false;
		
	}


	/**
	 * Any entry in the current directory counts as new tasks; a listing error counts as none.
	 */
	private static boolean hasNewTasks(FTPClient ftpClient) {
		try {
			final FTPFile[] filesOnServer = ftpClient.listFiles();
			if (filesOnServer.length > 0) {
				return true;
			}
		} catch (IOException e) { e.printStackTrace(); }
		
		return false;
	}
	
	/**
	 * Returns true when the tasks directory holds any file, even if loading them fails;
	 * downSuccess tells whether the task files themselves loaded. Credentials come from the given
	 * options, and the connection is closed on both the normal and the IOException path.
	 */
	public static boolean syncTasks(final Context context, OptionsTable options,
                                    final SalesRaiderAuth authnr) {
		
		boolean success= false;
		downSuccess = false;
		TaskTableDataSource datasourceT = new TaskTableDataSource(context);
		TaskLineTableDataSource datasourceTL = new TaskLineTableDataSource(context);
		
		/* create an authentication instance for this very method 
		 * if the supplied auth instance is null
		 */
		auth = (authnr == null) ?
				new SalesRaiderAuth(context, true): authnr;
		
		try {
			
			if (getServerData(options.getImei(), options.getPassword())
					&&
				connectStaticFTP(new FTPClient()) 		) {
				
				final String tasksPath = "/"+user+"/tasks/in";
				staticFtp.changeWorkingDirectory(tasksPath);
				
				if (hasNewTasks(staticFtp)) {
					success = true;
					if (downloadTasks(datasourceT, datasourceTL)) {
						downSuccess = true;
					}
				}
				disconnectStaticFTP();
			}
			
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
			success = false;
			disconnectStaticFTP();
		}
		
		return success;
	}
	
	/**
	 * Looks for a headers file and a lines file in the task listing. Lines success starts true, so
	 * a missing lines file does not fail the load; a present one needs at least one stored line,
	 * and headers need at least one stored task.
	 */
	private static boolean downloadTasks(	TaskTableDataSource datasourceT,
										TaskLineTableDataSource datasourceTL)		{
		boolean taskSuccess = false;
		boolean taskLinesSuccess = true; //stays true when no task lines file is present
		InputStream in;
		
		int items;
		datasourceT.open();
		datasourceTL.open();
		
		try {
			final FTPFile[] filesOnServer = staticFtp.listFiles();
			for (FTPFile file : filesOnServer) {
				if (file.getName().equals("tasks.csv")) {
					in = staticFtp.retrieveFileStream(file.getName());
					
					items = downLoadTaskHeaders(datasourceT, in);
					// Each stream is closed only once the server confirms the transfer; its count
					// decides success.
					if (staticFtp.completePendingCommand()) {
					   
						if (items > 0) taskSuccess = true;
					   	in.close();
					 }
						
				} else if (file.getName().equals("taskLines.csv")) {
					taskLinesSuccess = false;
					in = staticFtp.retrieveFileStream(file.getName());
					
					items = downloadTaskLines(datasourceTL, in);
					if (staticFtp.completePendingCommand()) {
					   
						if (items > 0) taskLinesSuccess = true;
					   	in.close();
					 }
				}
			}
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}
		
		datasourceTL.close();
		datasourceT.close();
		
		return taskSuccess && taskLinesSuccess;
	}
	
	
	/**
	 * Columns 0 to 12 map to the task fields. A missing deadline time becomes "00:00:00", and a
	 * status that is not one digit, such as "12" or empty, becomes "0", so parseInt always gets a
	 * digit.
	 */
	private static int downLoadTaskHeaders(	TaskTableDataSource datasource,
										InputStream in) 	throws IOException	 {
			
		CsvReader csv = new CsvReader(in, Charset.forName("Windows-1251"));

		csv.setDelimiter(SEPARAT.charAt(0));
		int count = 0;
		String id, type, name, priority, status, custId, dDlnDate, dDlnTime, dStartDate, dStartTime,
																			dEndDate, dEndTime, timeSpawn;
		while (csv.readRecord()) {
			
			id = csv.get(0);
			type = csv.get(1);
			name = csv.get(2);
			priority = csv.get(3);
			status = csv.get(4);
			custId = csv.get(5);
			dDlnDate = csv.get(6);
			dDlnTime = csv.get(7);
			dStartDate = csv.get(8);
			dStartTime = csv.get(9);
			dEndDate = csv.get(10);
			dEndTime = csv.get(11);
			timeSpawn = csv.get(12);
			
			if (!StringUT.validate(dDlnTime)) {
				dDlnTime = "00:00:00";
			}
			
			if (status == null
					||
				!status.matches("\\d{1}")		) {
				status = "0";
			}
			
			if (	validate(id) &&
					validate(type)
					&&
					validate(priority)	) {
				
				// Tasks are created with the last argument "0"; only rows with ID, type and
				// priority are stored and counted.
				datasource.createTask(	id,
						type,
						name,
						priority,
						Integer.parseInt(status),
						custId,
						dDlnDate,
						dDlnTime,
						dStartDate,
						dStartTime,
						dEndDate, 
						dEndTime,
						timeSpawn,
						"0"		);

				Log.i(TAG, "Свалена задача "+id+", тип: "+ type + ", краен срок: "+dDlnDate);
				count++;
			}
		}
		csv.close();
		return count;
	}
	
	/**
	 * Reads task ID, info type, check value, value and comment; the validate check runs first, so
	 * no line is inserted for a row without a task ID.
	 */
	private static int downloadTaskLines(final TaskLineTableDataSource datasource,
										InputStream in) throws IOException {
			
			CsvReader csv = new CsvReader(in, Charset.forName("Windows-1251"));

			csv.setDelimiter(SEPARAT.charAt(0));
			String taskID, infoType, value, checkValue, comment;
			int count = 0;

			
			while (csv.readRecord()) {
				taskID = csv.get(0);
				infoType = csv.get(1);
				checkValue = csv.get(2);
				value = csv.get(3);
				comment = csv.get(4);
				
				// A line is counted only when createTaskLine returns a non-null result.
				if (	validate(taskID) &&
						datasource.createTaskLine(	taskID,
													infoType,
													checkValue,
													value,
													comment,
													"0"			) != null ) {

					Log.i(TAG, "Линия за задача "+taskID+", Инфо: "+ infoType);
					count++;
				}
			}

			csv.close();
			return count;
	
	}

	
	/**
	 * Creates an empty file under the given name at the external storage root, uploads it to the
	 * current staticFtp directory and deletes the local copy; staticFtp must already be connected.
	 * The local file is removed on both success and failure.
	 */
	private static boolean createTaskImportLogFile(final String fileName)
			                throws IOException {
		final File dir = new File(Environment.getExternalStorageDirectory(), "/");
		
		//create new log file on external storage
		if (!dir.exists()) dir.mkdirs();
		final File file = new File(dir, fileName);
		if (!file.exists()) file.createNewFile();
		
		try {
			//upload log file to FTP
			final FileInputStream in = new FileInputStream(file);
			if (staticFtp.storeFile(fileName, in)) {
				final boolean is = staticFtp.completePendingCommand();
				if (is) {
					Log.i(TAG, "Task download log file created: "+fileName);
					in.close();
					file.delete();
					
					return true;
				}
			}
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}
		
		//delete file if upload failed or wasn't successful
		if (file.exists()) file.delete();
		
		return false;
	}
		
	/**
	 * Result of the last loader or task download, shared by all instances.
	 */
	public static boolean getDownSuccess() {
		return downSuccess;
	}
	
	/**
	 * Falls back to a generic update-failure text when no step stored a message.
	 */
	public String getMessage() {
		return (message != null) ? message : "Възникна проблем при опит за обновяване на версията на приложението!";
	}
	
	/**
	 * Only meaningful after downloadNewAppVersion has run.
	 */
	public boolean appFileExists() { return appFileExists; }
	
	/**
	 * Returns the shared report: count lines after a download, or the last failure message.
	 */
	public String getDownloadInfoString() {
		return sb.toString();
	}


}
