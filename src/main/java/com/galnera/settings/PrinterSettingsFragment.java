/*
 * A settings page with two entries, one opening the fiscal reports screen and one the daily fiscal
 * reports screen. In demo mode each entry shows a warning dialog instead. onActivityCreated first
 * paints the entries in the current theme colour and then attaches the click listeners.
 */
package com.galnera.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.print.FiscPrintDailyReportsActivity;
import com.galnera.print.FiscPrintReportsActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

public class PrinterSettingsFragment extends Fragment{
	
	private View screen;
	/**
	 * Captured in onAttach; used as the Intent context and as the dialog's host, so it is null
	 * before attach.
	 */
	private Activity activity;
	
	/**
	 * The demo check runs on every tap, so a change of demo state takes effect without rebuilding
	 * the page.
	 */
	private final View.OnClickListener mReportsListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Animations.clickAnimation(v);
			if(!MainActivity.isDemo()){
				gotToFiscPrintReportsActivity();
			}else{
				showRestrictedForDemoDialog();
			}
		}
	};
	
	private final View.OnClickListener mDailyReportsListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Animations.clickAnimation(v);
			if(!MainActivity.isDemo()){
				gotToFiscalPrintDailyReportsActivity();
			}else{
				showRestrictedForDemoDialog();
			}
		}
	};
	
	public void onAttach (Activity activity){
		this.activity = activity;
		super.onAttach(activity);
	}
	
	/**
	 * Posting through runOnUiThread keeps the dialog on the UI thread even if this is ever called
	 * from another thread.
	 */
	private void showRestrictedForDemoDialog() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUT.noActionDialog(activity, R.drawable.alert_warning, R.string.title_demo_user, R.string.msg_functionallity_unavailable_for_profile);
				
			}
		});
		
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause(){
		super.onPause();
	}

	public void onDetach(){
		super.onDetach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		screen = inflater.inflate(R.layout.fragment_printer_settings, null);
		return screen;
	}  
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		setThemeColors();
		setListeners();
	}

	/**
	 * All four views use the current theme colour; Color.parseColor throws
	 * IllegalArgumentException if ThemeUtils returns a string it cannot parse.
	 */
	private void setThemeColors() {
		((RelativeLayout) screen.findViewById(R.id.reportsBtn)).setBackgroundColor(Color.parseColor(getThemeColor()));
		((RelativeLayout) screen.findViewById(R.id.dailyReportsBtn)).setBackgroundColor(Color.parseColor(getThemeColor()));
		((Button) screen.findViewById(R.id.dummyBtn)).setBackgroundColor(Color.parseColor(getThemeColor()));
		((Button) screen.findViewById(R.id.dummyBtn1)).setBackgroundColor(Color.parseColor(getThemeColor()));
	}
	
	private void setListeners() {
		((RelativeLayout) screen.findViewById(R.id.reportsBtn)).setOnClickListener(mReportsListner);
		((RelativeLayout) screen.findViewById(R.id.dailyReportsBtn)).setOnClickListener(mDailyReportsListner);
	}

	private String getThemeColor() {
		return ThemeUtils.getColor(ThemeUtils.CURRENT_THEME);
	}

	private void gotToFiscalPrintDailyReportsActivity() {
		Intent intent = new Intent(activity, FiscPrintDailyReportsActivity.class);
		startActivity(intent);
	}
	
	private void gotToFiscPrintReportsActivity() {
		Intent intent = new Intent(activity, FiscPrintReportsActivity.class);
		startActivity(intent);
	}
}
