/*
 * Hosts the settings pages in a ViewPager with a themed PagerTabStrip: general settings and
 * display settings, plus a printer title when MainActivity.FISCAL_PRINT is set. The current page
 * index is saved to the instance bundle and restored on recreation. When fiscal printing is on, an
 * options menu offers an init item that opens DatecsFiscalPrintActivity with fixed extras.
 */
package com.galnera.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.galnera.dbtables.PrinterSettings;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsFiscalPrintActivity;
import com.galnera.utils.ThemeUtils;

import java.util.List;
import java.util.Vector;

public class SettingsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {  

	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private PagerTabStrip mStrip;
	/**
	 * Values the R.string.device resource may hold; getScreenSize maps them to tab text sizes.
	 */
	private static final String SCREEN_480 = "480";
	private static final String SCREEN_320 = "320";
	private static final String SCREEN_600 = "600";
	private static final String SCREEN_720 = "720";
	/**
	 * Bundle key for the selected page index.
	 */
	private static final String ARG_TAB = "tab";
	private static final String DETAILS = "Общи";
	private static final String DISPLAY = "Дисплей";
	private static final String PRINTER = "Принтер";
	private static final String SERVER = "Сървър";
	
	private String lastTab;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_new_settings);
		
		initViewPager();

		if (savedInstanceState != null) {
			// Must come after initViewPager, which assigns mViewPager and sets its adapter.
			mViewPager.setCurrentItem(savedInstanceState.getInt(ARG_TAB));
		}
		
		initTabStrip(savedInstanceState);

	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_TAB, mViewPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}
	 
	
	private void initViewPager(){
		List<Fragment> fragments = new Vector<Fragment>();
		List <String> titles = new Vector<String>();
		
		fragments.add(Fragment.instantiate(SettingsActivity.this, OtherSettingsFragment.class.getName()));
		titles.add(DETAILS);
		fragments.add(Fragment.instantiate(SettingsActivity.this, ServerSettingsFragment.class.getName()));
		titles.add(SERVER);
		fragments.add(Fragment.instantiate(SettingsActivity.this, DisplaySettingsFragment.class.getName()));
		titles.add(DISPLAY);
		if(MainActivity.FISCAL_PRINT){
			fragments.add(Fragment.instantiate(SettingsActivity.this, PrinterSettingsFragment.class.getName()));
			titles.add(PRINTER);
		}
		
		mPagerAdapter = new MyPagerAdapter(super.getSupportFragmentManager(), fragments, titles);
		
		mViewPager = (ViewPager) super.findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		
		mViewPager.setOnPageChangeListener(this);
	}
	
	
	
	private void initTabStrip(Bundle savedInstanceState) {
		mStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		mStrip.setDrawFullUnderline(true);
		mStrip.setTabIndicatorColor(Color.parseColor(getThemeColor()));
		mStrip.setTextColor(Color.WHITE);
		mStrip.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.THEME_BACKGROUND)));
		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size from getTextSize is in
		// density-independent pixels.
		mStrip.setTextSize(1, getTextSize());
	}


	/**
	 * Reads the device string resource, which resolves per configuration. If the lookup throws,
	 * size is still 0 and falls back to 28; otherwise getScreenSize decides.
	 */
	private float getTextSize() {
		float size = 0;
		
		try{
			size = getScreenSize(getResources().getString(R.string.device));
		}catch(Exception e){
			if(size == 0){
				size = 28;
			}
		}
		
		return size;
	}
	
	/**
	 * Example: "320" gives 21, "480" gives 28, "600" and "720" both give 35, and any other value
	 * keeps the default of 28.
	 */
	private float getScreenSize(String device) {
		float size = 28;
		
		if(device.equals(SCREEN_320)){
			size = 21;
		 }else if(device.equals(SCREEN_480)){
			 size = 28;
		 }else if(device.equals(SCREEN_600)){
			 size = 35;
		 }else if(device.equals(SCREEN_720)){
			 size = 35;
		 }
		
		return size;
	}
	
	

	public void onBackPressed(){
 		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (MainActivity.FISCAL_PRINT) {
			getMenuInflater().inflate(R.menu.settings, menu);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.init:
			// Starts the fiscal print screen with a zero sum, empty ID, PAYID and DOC, NOTSALE
			// true, TYPE 7 and PAYMENTONLY false.
			Intent intent = new Intent(SettingsActivity.this, DatecsFiscalPrintActivity.class);
			intent.putExtra("SUM", "0");
			intent.putExtra("ID", "");
			intent.putExtra("PAYID", "");
			intent.putExtra("DOC", "");
			intent.putExtra("NOTSALE", true);
			intent.putExtra("TYPE", PrinterSettings.FISC_SETUP_PRINTER);
			intent.putExtra("PAYMENTONLY", false);
			startActivity(intent);
			break;
		}
		// Returns true for every item, so no item is passed on to other handlers.
		return true;
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}


	@Override
	public void onPageSelected(int position) {
		// Called after the pager has already moved to position, so this sets the item that is
		// already current.
		mViewPager.setCurrentItem(position);
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps. Both buttons behave the same: when
	 * backPressed is true they return to MainActivity, otherwise the dialog just closes.
	 */
	private void showServerSettingsSaveDialog(final boolean backPressed) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);	
		builder.setIcon(R.drawable.alert_warning);
		builder.setTitle("Настройки на Сървър");
		builder.setMessage("Направените промени може да бъдат изгубени! " +
						"Искате ли да ги запаметите " +
						"преди да преминете към другия екран?");
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    	if(backPressed){
		    		closeToMain();
		    		
		    	}
		        
		    }
		});
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {

		    	if(backPressed){
		    		closeToMain();
		    		
		    	}

		    }
		    
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void closeToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		// activities above it, this one included, are finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void setLastTabToCurrent(String currentTab){
		lastTab = currentTab;
	}
	
	private String getThemeColor(){
		return ThemeUtils.getColor(ThemeUtils.CURRENT_THEME);
	}
	
}
