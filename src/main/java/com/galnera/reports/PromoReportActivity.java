/*
 * Acts as a menu for the promotion reports, where three themed tiles open the by-client, by-item
 * and all-promotions screens. Each handler fades the tapped view in, then starts the target
 * activity. When MainActivity reports a demo profile, it shows a warning dialog instead. A static
 * reference to the running instance serves as the context for that dialog and is what getInstance
 * returns.
 */
package com.galnera.reports;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

//Main form for the promotional report activity. It opens the promos by item, the promos by client and the list of all promos
public class PromoReportActivity extends Activity {
	
	/**
	 * Set in onCreate and used as the context for the demo warning.
	 */
	static PromoReportActivity activity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_promotion_report);
        activity = this;
        
        RelativeLayout byItemBtn = (RelativeLayout) findViewById(R.id.byItemBtn);
        RelativeLayout byClientBtn = (RelativeLayout) findViewById(R.id.byClientBtn);
        RelativeLayout allPromosBtn = (RelativeLayout) findViewById(R.id.allPromosBtn);
		
        // These three buttons only receive the theme color here, and this class attaches no
        // handler to them.
        Button dummyBtn = (Button) findViewById(R.id.dummyBtn);
        Button dummyBtn2 = (Button) findViewById(R.id.dummyBtn2);
        Button dummyBtn3 = (Button) findViewById(R.id.dummyBtn3);
        
		// Each tile takes the current theme's color string through Color.parseColor, which throws
		// on a string it cannot parse, so a bad theme color fails in onCreate.
		byItemBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		byClientBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		allPromosBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		
		dummyBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummyBtn2.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummyBtn3.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (activity == this){
			activity = null;
		}
		super.onDestroy();
	}
	
	// Sorting functionality
	public void sortByClient(View v){
		// Show the effect for the small btn
		Animation animation1 = new AlphaAnimation((float) 0.0, 1); // Change alpha from fully invisible to visible
	    animation1.setDuration(200); // for 200 ms
	    v.startAnimation(animation1); // and show the btn
		// The handler is public with a single View parameter, the shape Android needs for a click
		// handler named in a layout. The demo check runs after the animation starts, so demo users
		// still see the tap effect before the warning.
		if (!MainActivity.isDemo()){
			Intent intent = new Intent(this, PromoByClientActivity.class);
			startActivity(intent);
		} else showRestrictedForDemoDialog();
	}
	
	// Sorting functionality
	public void sortByItem(View v){
		// Show the effect for the small btn
		Animation animation1 = new AlphaAnimation((float) 0.0, 1); // Change alpha from fully invisible to visible
	    animation1.setDuration(200); // for 200 ms
	    v.startAnimation(animation1); // and show the btn
		// When not in demo, this opens PromoByItemActivity, the per-item promotion list.
		if (!MainActivity.isDemo()){
			Intent intent = new Intent(this, PromoByItemActivity.class);
	        startActivity(intent);
		}else showRestrictedForDemoDialog();
	}
	
	// Shows all promos
	public void allPromos(View v){
		// Show the effect for the small btn
		Animation animation1 = new AlphaAnimation((float) 0.0, 1); // Change alpha from fully invisible to visible
	    animation1.setDuration(200); // for 200 ms
	    v.startAnimation(animation1); // and show the btn
		// Uses the same demo check as the other two tiles.
		if (!MainActivity.isDemo()){
			Intent intent = new Intent(this, AllPromosActivity.class);
	        startActivity(intent);
		}else showRestrictedForDemoDialog();
	}
	
	private void showRestrictedForDemoDialog(){
		// runOnUiThread runs the action at once when already on the UI thread, as it is from these
		// click handlers.
		runOnUiThread(new Runnable() {
      		 public void run() {								
				// Uses the static activity as the dialog's context, with the warning icon and the
				// demo title and message resources.
				DialogUT.noActionDialog(activity, R.drawable.alert_warning, R.string.title_demo_user, R.string.msg_functionallity_unavailable_for_profile);
      		 }
        });
	}
    
    // Added for enabling the click to go back in the first level menu
    @Override
    public void onBackPressed(){
    	// Only finishes, returning to whatever screen started this one.
    	finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false keeps the options menu hidden.
    	return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent1 = new Intent(this, SettingsActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
		// Returns true for every item, including ones the switch does not match.
		return true;
	}
    
    /**
     * Returns the instance recorded by onCreate.
     */
    public static PromoReportActivity getInstance(){
    	return activity;
    }
}
