/*
 * A settings page that offers six colour-theme buttons. A tap stores the chosen theme number
 * through OptionTableDataSource, applies it to the MainActivity instance through ThemeUtils, and
 * finishes the host activity. The data source is created and opened in onActivityCreated, reopened
 * in every onResume and closed in onPause, so it is open only while the page is in the foreground.
 */
package com.galnera.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.ThemeUtils;

public class DisplaySettingsFragment extends Fragment implements View.OnClickListener{
	
	private View screen;
	private Context context;
	private OptionTableDataSource datasourceOt;
	
	
	public void onAttach (Activity activity){
		super.onAttach(activity);
	}
	
	/**
	 * datasourceOt is created in onActivityCreated, which runs before the first onResume, so it is
	 * non-null here. On first display open is therefore called twice.
	 */
	public void onResume() {
		//Open DB
		datasourceOt.open();
		super.onResume();
	}

	public void onPause(){
		datasourceOt.close();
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
		// Context taken from the container view; initDbSource later uses it to build the data
		// source.
		context = container.getContext();
		screen = inflater.inflate(R.layout.activity_display_settings, null);
		return screen;
	}  
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Must run before setupButtonListeners and onResume, since both the click handler and the
		// reopen use datasourceOt.
		initDbSource();
		setupButtonListeners();
		((TextView) screen.findViewById(R.id.themes_lbl)).setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}
	
	private void initDbSource() {
		datasourceOt = new OptionTableDataSource(context);
        datasourceOt.open();
	}
	
	private void setupButtonListeners(){

		screen.findViewById(R.id.pfl_blueBtn).setOnClickListener(this);
        screen.findViewById(R.id.pfl_yellowBtn).setOnClickListener(this);
		screen.findViewById(R.id.pfl_redBtn).setOnClickListener(this);
		screen.findViewById(R.id.pfl_purpleBtn).setOnClickListener(this);
		screen.findViewById(R.id.pfl_greenBtn).setOnClickListener(this);
		screen.findViewById(R.id.pfl_orangeBtn).setOnClickListener(this);
		
	}

	/**
	 * Maps buttons to theme numbers: blue 1, yellow 2, red 3, purple 4, green 5, orange 6. Each
	 * case writes the number against the current settings row, applies it to MainActivity, then
	 * finishes the host activity. activity is null when the fragment is detached, hence the
	 * checks, and unknown ids do nothing.
	 */
	@Override
	public void onClick(final View v) {
		
		Animations.clickAnimation(v);
		
		final MainActivity main = MainActivity.getInstance();
		final Activity activity = this.getActivity();
		
		switch(v.getId()){
			case R.id.pfl_yellowBtn:
				datasourceOt.updateTheme(datasourceOt.getSettings(), ThemeUtils.THEME_YELLOW);
				ThemeUtils.changeToTheme(main,ThemeUtils.THEME_YELLOW);
				if(activity != null)
					activity.finish();
				break;
			case R.id.pfl_blueBtn:
				datasourceOt.updateTheme(datasourceOt.getSettings(), ThemeUtils.THEME_BLUE);
				ThemeUtils.changeToTheme(main,ThemeUtils.THEME_BLUE);
				if(activity != null)
					activity.finish();
				break;
			case R.id.pfl_redBtn:
				datasourceOt.updateTheme(datasourceOt.getSettings(), ThemeUtils.THEME_RED);
				ThemeUtils.changeToTheme(main,ThemeUtils.THEME_RED);
				if(activity != null)
					activity.finish();
				break;
			case R.id.pfl_purpleBtn:
				datasourceOt.updateTheme(datasourceOt.getSettings(), ThemeUtils.THEME_PURPLE);
				ThemeUtils.changeToTheme(main,ThemeUtils.THEME_PURPLE);
				if(activity != null)
					activity.finish();
				break;
				
			case R.id.pfl_greenBtn:
				datasourceOt.updateTheme(datasourceOt.getSettings(), ThemeUtils.THEME_GREEN);
				ThemeUtils.changeToTheme(main,ThemeUtils.THEME_GREEN);
				if(activity != null)
					activity.finish();
			break;
				
				
				
			case R.id.pfl_orangeBtn:
				datasourceOt.updateTheme(datasourceOt.getSettings(), ThemeUtils.THEME_ORANGE);
				ThemeUtils.changeToTheme(main,ThemeUtils.THEME_ORANGE);
				if(activity != null)
					activity.finish();
				break;
		}
	}
	
}
