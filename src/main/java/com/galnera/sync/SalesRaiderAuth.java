/*
 * Authenticates the device against a remote service and loads company records, keeping the server
 * address and FTP credentials in memory for later downloads. The constructor reads the stored IMEI
 * and voucher from the option table. authenticate fetches an XML reply for them over HTTP. When
 * the reply's device id matches, saveDataToOption splits the data text, keeps the server fields
 * and, unless getServerDataOnly is set, updates or creates the option row. downloadCompany uses
 * those credentials to fetch a semicolon-delimited CSV over FTP and replaces the company table
 * with its valid rows, either on an AsyncTask through Comp or on the caller's thread through
 * updateCmp.
 */
package com.galnera.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.csvreader.CsvReader;
import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.utils.StringUT;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SalesRaiderAuth {
	
	private Context context;
	
	private final static String TAG = "PFL";
	
	/**
	 * When true, authenticate and saveDataToOption only fill the in-memory server fields and leave
	 * the option table closed and unchanged.
	 */
	private boolean getServerDataOnly;
	private String imei;
	/**
	 * Voucher read from the option table's password column; sent with the IMEI on each automatic
	 * re-authentication.
	 */
	private String vaucherId;
	/**
	 * serviceAddress, user, username and password stay null until a matching reply passes
	 * validation in saveDataToOption.
	 */
	private String serviceAddress;
	private String user;
	private String username;
	private String password;
	
	private CompanyTableDataSource datasourceCmp;
	private OptionTableDataSource datasourceOT;
	
	private ProgressDialog dialog;

	public SalesRaiderAuth(Context context, boolean getServerDataOnly) {
		this(context, new OptionTableDataSource(context), getServerDataOnly);
	}
	
	/**
	 * A null option data source is replaced by a new one. The option table is open only while the
	 * IMEI and voucher are read, so later writers must reopen it, as authenticate does.
	 */
	public SalesRaiderAuth(Context context, OptionTableDataSource datasourceOT, boolean getServerDataOnly) {
		this.context = context;
		this.getServerDataOnly = getServerDataOnly;
		
		if (datasourceOT == null)  {
			datasourceOT = new OptionTableDataSource(context);
		}
		
		datasourceCmp = new CompanyTableDataSource(context);
		this.datasourceOT = datasourceOT;
		this.datasourceOT.open();
		OptionsTable ot = datasourceOT.getSettings();
		imei = ot.getImei();
		vaucherId = ot.getPassword();
		datasourceOT.close();
		
	}
	
	private boolean validate(String str) {
		return StringUT.validate(str);
	}
	
	/**
	 * Re-authenticates with the stored IMEI and voucher while no valid server address is held. It
	 * switches this object into server-data-only mode until disableServerDataOnly, so the option
	 * table is not rewritten and the update flag passed along has no effect.
	 */
	private void getServerDataIfMissing() {
		if (!validate(serviceAddress)) {
			this.getServerDataOnly = true;
			authenticate(imei, vaucherId, this.getServerDataOnly);
		}
	}
	
	/**
	 * Sends the IMEI and voucher as query parameters and returns the response body, or null after
	 * printing the stack trace if any step fails; the caller closes the stream.
	 */
	private InputStream getOptionInputStream(String imei, String vaucher) {
		InputStream inputStream = null;  
		try {
			URL options_url = new URL(String.format("http://mobile.vendor.example/mobile?imei=%s&vaucherId=%s", imei, vaucher));
	        
	         HttpURLConnection conn = (HttpURLConnection) options_url.openConnection();
	  
	         inputStream = conn.getInputStream();
	     }
		 catch (Exception e) {
	         e.printStackTrace();
	     }
		return inputStream;
	}
	
	/**
	 * User-info is username:password from the last successful authentication; this URI constructor
	 * quotes characters illegal in user-info, and port -1 keeps the scheme default. Returns null
	 * on any failure.
	 */
	private InputStream getCompanyInputStream() {
		InputStream inputStream = null;  
		try {
			 URL company_url = new URI("ftp", username + ":" + password, "www.vendor.example", -1, "/company.csv", null, null).toURL();
			 URLConnection conn = company_url.openConnection();
	  
	         inputStream = conn.getInputStream();
	     }
		 catch (Exception e) {
	         e.printStackTrace();
	    }
		return inputStream;
	}
	
	/**
	 * Returns true at once, before the download finishes, so the real result reaches the user only
	 * as a toast: success only when notify is set, failure always.
	 */
	public boolean Comp (final boolean notify) {
		
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				
				// Runs on the UI thread before doInBackground, so the dialog field is set when the
				// background step reads it.
				dialog = ProgressDialog.show(context, "", "Зареждане на фирмени данни. Моля, изчакайте...", true);
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// Network work stays on the worker thread; this may trigger a full authentication
				// first.
				getServerDataIfMissing();
				return downloadCompany(dialog);
			}
        
			
			@Override
	        protected void onPostExecute(Boolean result) {
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
				
				if(notify && result) {
					Toast.makeText(context, "Фирмени данни успешно заредени!", Toast.LENGTH_SHORT).show();
				}
				else if(!result) {
					Toast.makeText(context, "Не бяха намерени фирмени данни!", Toast.LENGTH_SHORT).show();
				}
			}
        
		}.execute();
    
		return true;
   }

	
	/**
	 * Returns true once the CSV yields a record, even if every row fails validation and nothing is
	 * stored; false when the stream is null or reading throws.
	 */
	private boolean downloadCompany(ProgressDialog dialog) {
		boolean comp = false;
		datasourceCmp.open();
        InputStream input = getCompanyInputStream();
        if(input != null) {
	        try {
				// The company table is cleared before any row is read, so a download that fails
				// midway or has no valid rows leaves it empty.
				CsvReader r = new CsvReader(input, Charset.forName("Windows-1251"));
				r.setDelimiter(';');
				
				//clean company table
				datasourceCmp.deleteAll();
				String invoiceName,invoiceAddress,mol,custAddress,eik,bulstat,iban,bic,bankName;
				
				while (r.readRecord()){  
					invoiceName = r.get(0);
					invoiceAddress = r.get(1);
					mol = r.get(2);
					custAddress = r.get(3);
					eik = r.get(4);
					bulstat = r.get(5);
					iban = r.get(6);
					bic = r.get(7);
					bankName = r.get(8);
					// Fields are taken by position, columns 0 to 8; rows without a name, EIK or
					// BULSTAT are skipped.
					if(validate(invoiceName) && validate(eik) && validate(bulstat)) {
						datasourceCmp.createCompany(invoiceName, invoiceAddress, mol, custAddress, eik, bulstat, iban, bic, bankName); //add cmp
					}
        				
					Time now = new Time();
					now.setToNow();
					Log.w("Фирма: " + invoiceName, "Се зареди на: "+ now.toString());
						
					comp = true;
				}
				
				r.close();
				input.close();
	        } catch (FileNotFoundException e) {
				comp = false;
				e.printStackTrace();
			}catch (IOException e) {
					comp = false;
					e.printStackTrace();
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
        else {
        	comp = false;
        }
        // Reached on the null-stream path and after read errors as well.
        datasourceCmp.close();
           
        return comp;
	}
	
	/**
	 * Returns the result of the last data save after a matching deviceid, false if none. Any
	 * exception, such as bad XML or a data record with too few fields, is printed and ends parsing
	 * with the result reached so far.
	 */
	public boolean authenticate(String imei, String vaucher, boolean update) {
		boolean auth = false;
		String regExDeviceID = imei;
		
		boolean getData = false;
		// Last recognised start tag: 1 deviceid, 2 data, 3 status. Other tags leave it unchanged,
		// so their text is handled as if inside the last recognised one.
		int level = 0;
		InputStream optionInput = null;
		
		if(!getServerDataOnly) datasourceOT.open();
		
		try {
	    	
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
	    	
	    	XmlPullParser xpp = factory.newPullParser();
	    	
	        optionInput = getOptionInputStream(imei, vaucher);
	        xpp.setInput( optionInput, "Windows-1251" );
	        int eventType = xpp.getEventType();
	   
	        while(eventType != XmlPullParser.END_DOCUMENT) {
	            if(eventType == XmlPullParser.START_DOCUMENT) {
                    Log.i(TAG,"Began reading Authentication XML doc");
	            } 
	            else if(eventType == XmlPullParser.END_DOCUMENT) {
	                    Log.i(TAG,"Finished reading Authentication XML doc");
	            }
	            else if(eventType == XmlPullParser.START_TAG) {
	            		Log.i(TAG,"Start Tag: " + xpp.getName( ));
    					if(xpp.getName().equals("deviceid")) {
    						level = 1;
    					}
    					else if(xpp.getName().equals("data")){
    						level = 2;
    					}
    					else if(xpp.getName().equals("status")) {
    						level = 3;
    					}
	            }
	            else if(eventType == XmlPullParser.END_TAG) {
	            	Log.i(TAG,"End Tag: " + xpp.getName( ));
	           }
	           else if(eventType == XmlPullParser.TEXT) {
	        	   			if(level == 1){
								// A match latches getData for the rest of the document; a later
								// non-matching deviceid does not clear it.
								if(xpp.getText().equals(regExDeviceID)){
									getData=true;
								}
							}
        					else if(level == 2){
        						if(getData) {
        							// The text is split on ';' into positional fields; each data
        							// text after a match overwrites auth.
        							auth = saveDataToOption(xpp.getText().split("\\;"), update);
        						}
        					}
        					else if(level == 3){
        						if(xpp.getText().equals("Error")){
        						}
        					}
	           }
	           eventType = xpp.next();
	        }
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (optionInput != null) {
				try {
					optionInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!getServerDataOnly) datasourceOT.close();
				
		return auth;
	}

	
	/**
	 * Reads fields 0, 3, 5, 6 and 7, and writing settings needs 20 fields. Returns false and
	 * changes nothing if any of device id, server address, user, username or password fails
	 * validation.
	 */
	private boolean saveDataToOption(String[] data, boolean update) {
		boolean saved = false;
		
		String deviceId,serviceAddress,user,username,password;
		
		deviceId = data[0];
		serviceAddress = data[3];
		user = data[5];
		username = data[6];
		password = data[7];
		
		if(validate(deviceId) && validate(user) && validate(password) && validate(username) && validate(serviceAddress)){
			String regExAddr = "^ftp://.+";
			if(serviceAddress.matches(regExAddr)) {
				this.serviceAddress = serviceAddress.substring(6);
			}
			else {
				this.serviceAddress = serviceAddress;
			}
			this.user = user;
			this.username = username;
			this.password = password;
			
			if(!getServerDataOnly) {
				if(update) {
					updateOptionTable(data);
				}
				else {
					createNewOptionTable(data);
				}
			}
			
			saved = true;
		}
		
		return saved;
	}

	/**
	 * Copies fields 1, 2, 4, 5 and 9 to 19 onto the stored settings; device id and theme keep
	 * their stored values. Fewer than 20 fields throws, caught in authenticate.
	 */
	private void updateOptionTable(String[] data) {
    	OptionsTable o = datasourceOT.getSettings();
    	String type,onHandControl,company,userName,clientEdt,manualBatchChoice,comment,baseUnitType,syncOutAll,deliveryDateDelay,trackGPS,localNumSeq,canReturn,exportType,printType;
    	
    	type = data[1];
    	onHandControl = data[2];
    	company = data[4];
    	userName = data[5];
    	clientEdt = data[9];
    	manualBatchChoice = data[10];
    	comment = data[11];
    	baseUnitType = data[12];
    	syncOutAll = data[13];
    	deliveryDateDelay = data[14];
    	trackGPS = data[15];
    	localNumSeq = data[16];
    	canReturn = data[17];
    	exportType = data[18];
    	printType = data[19];
    	
    	if(!type.equals(o.getTypeSales())){
    		o.setTypeSales(type);
    	}
    	if(!onHandControl.equals(o.getOnHandControl())){
    		o.setOnHandControl(onHandControl);
    	}
    	if(!company.equals(o.getCompany())){
    		o.setCompany(company);
    	}
    	if(!userName.equals(o.getUser())){
    		o.setUser(userName);
    	}
    	if(!clientEdt.equals(o.getClientEdt())){
    		o.setClientEdt(clientEdt);
    	}
    	if(!manualBatchChoice.equals(o.getManualBatchChoice())){
    		o.setManualBatchChoice(manualBatchChoice);
    	}
    	if(!comment.equals(o.getComment())){
    		o.setComment(comment);
    	}
    	if(!baseUnitType.equals(o.getBaseUnitType())){
    		o.setBaseUnitType(baseUnitType);
    	}
    	if(!syncOutAll.equals(o.getSyncOutAll())){
    		o.setSyncOutAll(syncOutAll);
    	}
    	if(!deliveryDateDelay.equals(o.getDeliveryDateDelay())){
    		o.setDeliveryDateDelay(deliveryDateDelay);
    	}
    	if(!trackGPS.equals(o.getTrackGPS())){
    		o.setTrackGPS(trackGPS);
    	}
    	if(!localNumSeq.equals(o.getLocalNumSeq())){
    		o.setLocalNumSeq(localNumSeq);
    	}
    	if(!canReturn.equals(o.getCanReturn())){
    		o.setCanReturn(canReturn);
    	}
    	if(!exportType.equals(o.getExportType())){
    		o.setExportType(exportType);
    	}
    	if(!printType.equals(o.getPrintType())){
    		o.setPrintType(printType);
    	}
    	
    	//server address and credentials are not kept in the option table; password holds the voucher and stays
    	o.setServiceAddress("");
    	o.setUsername("");
    	
		// A failed update is not reported and does not change authenticate's result.
		if(datasourceOT.updateOption(o)) {
			
			Time now = new Time();
			now.setToNow();
			Log.w("Потребител: " + o.getUser(), "Обнови таблица \"Настройки\": "+ now.toString());
		}
	}


	/**
	 * Server address, username and password are stored empty; fields 3, 6 and 7 live only in
	 * memory. Field 8 must parse as an integer, otherwise Integer.valueOf throws and auth is not
	 * set from this record.
	 */
	private void createNewOptionTable(String[] data) {
		String deviceId,type,onHandControl,serviceAddress,company,user,username,password,theme,clientEdt,manualBatchChoice,appVersion,gcmRegId,comment,baseUnitType,syncOutAll,deliveryDateDelay,trackGPS,localNumSeq,canReturn,exportType,printType;
		
		deviceId = data[0];
		type = data[1];
		onHandControl = data[2];
		serviceAddress = "";
		company = data[4];
		user = data[5];
		username = "";
		password = "";
		theme = data[8];
		clientEdt = data[9];
		manualBatchChoice = data[10];
		appVersion = "";
		gcmRegId = "";
		comment = data[11];
		baseUnitType = data[12];
		syncOutAll = data[13];
		deliveryDateDelay = data[14];
		trackGPS = data[15];
		localNumSeq = data[16];
		canReturn = data[17];
		exportType = data[18];
		printType = data[19];
		
		int th;
		th = Integer.valueOf(theme);
		 
		datasourceOT.createOption(deviceId, type, onHandControl, serviceAddress, company, user, username, 
				 password, th, clientEdt, manualBatchChoice, appVersion, gcmRegId, comment, baseUnitType, syncOutAll, deliveryDateDelay, trackGPS, localNumSeq, canReturn, exportType, printType);
		
		Time now = new Time();
		now.setToNow();
		Log.w("Устройство: " + deviceId, "Автентикира се на: "+ now.toString());
	}
	
	/**
	 * Runs the download on the calling thread, which must therefore not be the UI thread.
	 */
	public boolean updateCmp(ProgressDialog dialog) {	

		getServerDataIfMissing();
		return downloadCompany(dialog);	
	}
	
	/**
	 * A matching reply edits the existing option row instead of creating one, unless
	 * server-data-only mode is on.
	 */
	public boolean updateAuth(String imei, String vaucher){	

		return authenticate(imei, vaucher, true);	
	}
	
	
	/**
	 * Order is server address, user, username, password; entries are null until an authentication
	 * succeeds.
	 */
	public String[] getServerDataArray() {
		return new String[] {serviceAddress, user, username, password};
	}
	
	public String getServiceAddress() {
		return serviceAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void disableServerDataOnly() {
		getServerDataOnly = false;
	}
	
	public void enableServerDataOnly() {
		getServerDataOnly = true;
	}

 }
