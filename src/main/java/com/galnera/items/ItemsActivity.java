/*
 * Lists inventory items read from an InventTableDataSource and filters them by name or by group
 * through a pinch gesture. Pinching in resets the filter flags and reloads the list. Pinching out
 * opens a search dialog whose buttons set value and the isSorted/sortName/sortGroup flags before
 * calling updateList. updateList clears the adapter, queries items through loadItems on a
 * background task, and waits briefly for the static on-hand map that
 * loadOnHandDataFroInternalOrder fills. It then builds a new ItemsAdapter on the UI thread. The
 * loading and closePending flags let onPause defer closing the data source until a running load
 * ends. Taps and context-menu entries open a detail activity, a units dialog or the item picture,
 * which is downloaded over HTTP when the item has a URL.
 */
package com.galnera.items;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class ItemsActivity extends ListActivity 
{
	
	/**
	 * Set in onCreate to the most recently created instance; getInstance returns it and the load
	 * task uses it to install the list adapter.
	 */
	private static ItemsActivity activity;
	/**
	 * Opened in onCreate and onResume, and closed in onPause or, if a load is still running then,
	 * at the end of that load in onPostExecute.
	 */
	private InventTableDataSource datasource;
	private ProgressDialog dialog;
	/**
	 * Replaced on every loadItems call and cast to ArrayList when handed to ItemsAdapter, so the
	 * data source methods must return an ArrayList.
	 */
	private List<InventTable> values;
	private ItemsAdapter adapter; 
	private ListView list;
	private Context context;
	LocationManager locationManager;
	
	// Thread policy definition
	private StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	
	// Values for sort
	private boolean sortName;
	/**
	 * sortGroup and sortName are only consulted by loadItems when isSorted is true; the dialogs
	 * always set at most one of them.
	 */
	private boolean sortGroup;
	private boolean isSorted;
	/**
	 * Filter text: either the upper-cased name typed in the search dialog or the group name picked
	 * from the group list.
	 */
	private String 	value;
	/**
	 * loading is true from onPreExecute to onPostExecute of a load; closePending is raised by
	 * onPause during that window so onPostExecute closes the data source instead.
	 */
	private boolean loading, closePending;
	/**
	 * Shared between the context-menu handlers, and the position restored with setSelection after
	 * each reload.
	 */
	private int cursorPosition 		= 0;

	/**
	 * Fed every touch event from dispatchTouchEvent so pinches are detected over the whole window.
	 */
	private ScaleGestureDetector scaleGestureDetector;

	// Static Map for OnHand Values for usage in adapter
	protected static Map<String, String> mapOnHandValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// permitAll lifts StrictMode checks on this thread, so disk or network work on the main
		// thread is not flagged.
		StrictMode.setThreadPolicy(policy);
		
		super.onCreate(savedInstanceState);
		
		//Init the theme utils
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
	
		// Get activity variable for external usage
		activity 	= this;
		context	  	= this;
		
		this.list = (ListView) findViewById(android.R.id.list);

		scaleGestureDetector = new ScaleGestureDetector(context, new myOnScaleGestureListener());

		//Create context menu for the list view
		this.registerForContextMenu(list);
		
		// Started before the first updateList so the on-hand map can fill in parallel with the
		// item query.
		loadOnHandDataFroInternalOrder();

		//Open Single instance of the sql data source
		datasource = new InventTableDataSource(context);
		
		datasource.open();
		
		updateList(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Normal dispatch runs first, then the scale detector sees the same event; true is
		// returned regardless of what super reports.
		super.dispatchTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	public class  myOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning false means the detector keeps its starting span, so the factor read in
			// onScaleEnd compares the final span with the gesture's start. For example, fingers
			// going from 400 px to 200 px apart give 0.5 and take the reset branch.
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			// Pinching in clears the filter, pinching out opens the search dialog
			if(detector.getScaleFactor()<1)
			{
				// With isSorted false, loadItems returns all items regardless of the other two
				// flags.
				isSorted 	= false;
				sortGroup 	= false;
				sortName 	= false;
				updateList(0);
				
			}
			else 
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ItemsActivity.this);

				alert.setTitle("Търсене по име");
				// Kept in a field so the focus callback and the OK button handler can both read
				// it; a new field is created on every pinch-out.
				input 	= new EditText(ItemsActivity.this);
				
				// Below API 11 the keyboard is forced open once the field gains focus, posted so
				// it runs after the focus change; on newer versions it is forced immediately.
				if (Build.VERSION.SDK_INT < 11) {
				    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				        @Override
				        public void onFocusChange(View v, boolean hasFocus) {
				           input.post(new Runnable() {
				                public void run() {
				                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                    //Force the soft keyboard open for the search field
				                    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED , InputMethodManager.HIDE_IMPLICIT_ONLY);                            
				                }
				            });

				        }
				    });

				}
				
				else
				{
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					//Force the soft keyboard open for the search field
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED , InputMethodManager.HIDE_IMPLICIT_ONLY);  
				}
				
				// The caps-characters flag asks the keyboard for upper case, and the OK handler
				// upper-cases the text anyway, so "abc" is searched as "ABC".
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				input.requestFocus();
				
				alert.setView(input);
				
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {				
					value 	= input.getText().toString().toUpperCase();
					
					//Setting bool values for sorting;
					isSorted 	= true;
					sortName 	= true;
					sortGroup 	= false; 
					
					// Reload starts at position 0, so the filtered list opens scrolled to the top.
					updateList(0);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				});

				alert.setNeutralButton("Отмени", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				});
				
				// This button swaps the name search for the group chooser rather than cancelling.
				alert.setNegativeButton("По Група", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showSortByGroupDialog();
					}
				});
				AlertDialog dialog 		= alert.create();
				dialog.show();
			}
				
		}

		/**
		 * Shared between onScaleEnd and the anonymous listeners it creates.
		 */
		EditText input = null;

		/**
		 * Shows every group returned by the data source as a single-choice list; choosing one
		 * switches to group filtering and reloads from the top.
		 */
		protected void showSortByGroupDialog()
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ItemsActivity.this);

			alert.setTitle("Търси по група");
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ItemsActivity.this, android.R.layout.select_dialog_singlechoice);
			
			//Get the list of all groups from the InventTable
			Set<String> itemGroups = datasource.getAllItemGroups();
			
			// The dialog lists groups in the iteration order of the returned Set.
			for (String gr : itemGroups) {
				arrayAdapter.add(gr);
			}
			
			
			alert.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
					}
				});
			
			 alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() 
			 {
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	// which is the index of the tapped row in arrayAdapter, so this yields the
			    	// chosen group name.
			    	value = arrayAdapter.getItem(which);
			    	
			    	//Setting bool values for sorting;
					isSorted 	= true;
					sortName 	= false;
					sortGroup 	= true;
					
			    	updateList(0);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    }
			 });
			 
			 alert.create().show();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Stores the tapped position for the context-menu handlers before opening the detail
		// screen.
		Animations.clickAnimation(v);
		
		//Set the scroll bar position for later usage
		cursorPosition = position;
		
    	InventTable it = adapter.getItem(position);
		  
    	viewItem(it);
	}
	
	/**
	 * Runs in the background with its own InventSumTableDataSource and publishes the result to the
	 * static map without locking; readers such as waitForListOfOnHand poll for it.
	 */
	private void loadOnHandDataFroInternalOrder()
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) 
			{
					InventSumTableDataSource datasourceIS 
						= new InventSumTableDataSource(context);
					
					datasourceIS.open();
					
					// The map stays null until this assignment completes, which is what
					// waitForListOfOnHand checks for.
					mapOnHandValue = datasourceIS.getMapOfSplitItemsAndQty();
					
					datasourceIS.close();
					
					return null;
			}
			
		}.execute();
	}
	
	/**
	 * position becomes cursorPosition and is scrolled to once the new adapter is installed; a
	 * progress dialog blocks the screen for the whole load.
	 */
	public void updateList(final int position) 
	{	
		//Set the scroll bar position for later usage
		cursorPosition = position;

		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				// Raised before any work starts so an onPause during the load defers the close.
				loading = true;
				dialog = ProgressDialog.show(context, "",
						"Зареждане на артикули. Моля изчакайте...", true);
			}

			@Override
			protected Void doInBackground(Void... params) {

				// The clear is posted to the UI thread; the query below runs on the background
				// thread.
				clearAdapter();

				//Create context menu for the list view
				activity.registerForContextMenu(list);

				loadItems();

				// Waithing task for the on hand map values
				waitForListOfOnHand();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// A fresh adapter is built for every load instead of refilling the old one.
				adapter = new ItemsAdapter(activity, android.R.id.list, (ArrayList<InventTable>) values);
				activity.setListAdapter(adapter);
				list.postInvalidate();
				list.setSelection(cursorPosition);

				// The dialog is only dismissed if it is still showing.
				if(dialog.isShowing())
					dialog.dismiss();

				loading = false;
				// Performs the close that onPause deferred while this load was running.
				if(closePending){
					closePending = false;
					datasource.close();
				}
			}

		}.execute();
	}

	/**
	 * Polls up to six times at 200 ms, about 1.2 s in total, leaving early once the map is
	 * non-null and non-empty. If the map is ready after 450 ms, the loop sleeps three times and
	 * exits at about 600 ms. A map that loads but is empty always waits the full 1.2 s.
	 */
	protected void waitForListOfOnHand() {
		int count = 0;

		while(mapOnHandValue == null ||
				mapOnHandValue.size() == 0){
			//6 x 200 mil sec = 1.2 sec, quit the loop in case the map takes longer
			if(count == 6){
				// After the limit the list is shown anyway; ItemsAdapter then reports 0 for items
				// missing from the map.
				break;
			}

			// An interrupted sleep is ignored and still counts as one attempt.
			try {
				//Wait for 200 mil sec for the map of on hand values to be init
				Thread.sleep(200);
			} catch (Exception e) {
			}

			count ++;
		}
	}

	protected void clearAdapter() {
		//Clear the old list for re loading
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
		
				// The adapter is null on the first load, before onPostExecute has ever run.
				if(adapter != null){
					adapter.clear();
				}
			}
		});
	}

	private void loadItems(){
		// sortGroup is tested before sortName; if isSorted is set with neither flag, all items are
		// returned.
		if(isSorted){
			if(sortGroup){
				values = datasource.getFilteredItemsByGroup(value);
			}
			else if(sortName){
				values = datasource.getFilteredItemsByName(value);
			}
			else{
				values = datasource.getAllItems();
			}
		}
		else{
			values = datasource.getAllItems();
		}
	}
    
	@Override
    protected void onResume() 
	{
		  // Cleared so that a load finishing after the resume does not close the source that is
		  // reopened here.
		  closePending = false;
		  datasource.open();
		  super.onResume();
    }
	
	@Override
    protected void onPause() 
	{
	 // A load still running keeps the source open until it ends.
	 if(loading) closePending = true;
	 else datasource.close();
	 super.onPause();
    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	// Records the long-pressed row so onContextItemSelected can fetch the same item after the
    	// menu closes.
    	cursorPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
    	InventTable it = adapter.getItem(cursorPosition);
    	menu.setHeaderTitle(it.getItemName());
    	
    	// All three entries share group, id and order, so the selection handler tells them apart
    	// only by title.
    	menu.add(0, v.getId(), 0, "Детайлно");
    	menu.add(0, v.getId(), 0, "Мерни единици");
    	menu.add(0, v.getId(), 0, "Снимка");
    	super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	// Relies on cursorPosition having been set by onCreateContextMenu for this menu.
    	InventTable it = adapter.getItem(cursorPosition);
    		
    	if (item.getTitle() == "Детайлно") 
    	{
    		// Show detail activity
    		viewItem(it);
    	}
    	else if(item.getTitle() == "Мерни единици")
    	{
    		// Shows the item's base unit text in a dialog.
    		DialogUT.noActionDialog(this, "Мерни единици", it.getBaseUnit(), false);
    	}
    	else if(item.getTitle() == "Снимка")
    	{
    		// A null or empty URL shows the bundled placeholder image instead of downloading.
    		if(it.getPicUrl() == null || it.getPicUrl().equals(""))
    		{
    			Bitmap itemImg = BitmapFactory.decodeResource(getResources(),
    					R.drawable.no_image);
    		
    			ImageView img = new ImageView(this);
    			img.setImageBitmap(itemImg);
    			loadPhoto(img,720,720);
    		}
    		else
    		{
    			// The download runs in the background and the picture shows when it is done.
    			final String picUrl = it.getPicUrl();
    			// The download runs off the UI thread; onPostExecute shows the result on the UI
    			// thread.
    			new AsyncTask<Void, Void, Bitmap>() {
    				@Override
    				protected Bitmap doInBackground(Void... params) {
    					return downloadImage(picUrl);
    				}

    				@Override
    				protected void onPostExecute(Bitmap itemImg) {
    					// Skips the dialog if the activity is closing by the time the download
    					// ends.
    					if (isFinishing()) return;
    					ImageView img = new ImageView(ItemsActivity.this);
    					img.setImageBitmap(itemImg);
    					loadPhoto(img,720,720);
    				}
    			}.execute();
    		}
    	}
    	else 
    		return false;
    		
    	// Returning false above lets the framework handle titles this method does not recognise.
    	return true;
    }
    
    
    /**
     * Copies the drawable of the given view into the inflated activity_item_image layout and shows
     * it in a dialog with a back button that dismisses it.
     */
    private void loadPhoto(ImageView imageView, int width, int height) 
    {
        ImageView tempImageView = imageView;
        LayoutInflater inflater 		= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout 					= inflater.inflate(R.layout.activity_item_image,
                                       (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog.Builder imageDialog 	= new AlertDialog.Builder(this);
        ImageView image 				= (ImageView) layout.findViewById(R.id.fullimage);
        
        image.setImageDrawable(tempImageView.getDrawable());
        imageDialog.setView(layout);
        imageDialog.setPositiveButton("Назад", new DialogInterface.OnClickListener() 
        {
    		@Override
			public void onClick(DialogInterface dialog, int which) 
    		{
    			dialog.dismiss();
    		}
    	});  
    	imageDialog.create();
    	imageDialog.show();  
    }    
    
    /**
     * Returns whatever BitmapFactory decodes; on an IOException the bitmap stays null. The
     * empty-URL branch uses the placeholder resource instead of the network.
     */
    private Bitmap downloadImage(String url) 
    {  
    	Bitmap bitmap = null;
    	InputStream stream = null;

    	if (url == "") 
    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
    	else 
    	{
    		try 
    		{
	            // getHttpConnection returns null for any non-200 response or failure inside its
	            // try block.
	            stream = getHttpConnection(url);
	            bitmap = BitmapFactory.decodeStream(stream);
	            if (stream != null)
	            	stream.close();
    		}
    		catch (IOException e1) 
    		{
    			e1.printStackTrace();
    		}
    	}
    	
    	return bitmap;
    }
    
    /**
     * Issues a GET and returns the body stream only for HTTP 200; any other code disconnects and
     * returns null. Exceptions inside the try are printed and also give null. Errors from new URL
     * or openConnection escape as IOException to downloadImage.
     */
    private InputStream getHttpConnection(String urlString) throws IOException 
    {
    	InputStream stream = null;
    	URL url = new URL(urlString);
    	URLConnection connection = url.openConnection();
    	
    	try 
    	{
    		// The cast sits inside the try, so a non-HTTP URL's ClassCastException is caught and
    		// yields null.
    		HttpURLConnection httpConnection = (HttpURLConnection) connection;
    		httpConnection.setRequestMethod("GET");
    		httpConnection.connect();
    		
    		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
    		{
    			stream = httpConnection.getInputStream();
    		}
    		else
    		{
    			httpConnection.disconnect();
    		}
    		
    	}
    	catch (Exception ex) 
    	{
    		ex.printStackTrace();
    	}
    	
    	return stream;
    }
    
    
    private void viewItem(InventTable it)
    {
    	 Intent intent = new Intent(this, ViewItemActivity.class);
 		 // The item is passed under the "item" key; ViewItemActivity must read it with that key.
 		 intent.putExtra("item", it);
 		 
 		 startActivity(intent);
    }
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.items, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	public static ItemsActivity getInstance()
	{
		// Null until the first onCreate has run.
		return activity;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// No option is handled here; false lets default processing continue.
		return false;
	}
}
