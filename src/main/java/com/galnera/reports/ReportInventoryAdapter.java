/*
 * Adapts a list of inventory rows into report list items, reusing recycled views through a
 * ViewHolder kept in each view's tag. For every row, getView parses the on-hand text as a number
 * and formats it by the global decimal setting. It builds a two-line title from the row's
 * getIsEmpty value and item id, and gives returned batches a dark grey background instead of the
 * theme colour.
 */
package com.galnera.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnera.dbtables.InventSumTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class ReportInventoryAdapter extends ArrayAdapter<InventSumTable>{

	/**
	 * The same list handed to the superclass, so getView reads from the list the adapter was built
	 * with.
	 */
	private ArrayList<InventSumTable> entries;
    private Activity activity;
	
	public ReportInventoryAdapter(Activity a, int textViewResourceId, ArrayList<InventSumTable> entries) {
	    super(a, textViewResourceId, entries);
	    this.entries = entries;
	    this.activity = a;
	}
	
	public static class ViewHolder{
	    public TextView item1;
	    public TextView item2;
	    public RelativeLayout layout1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
	    ViewHolder holder;
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated with no parent, so the root's layout params from the XML are not applied.
	        v = vi.inflate(R.layout.inventory_report_items, null);
	        holder = new ViewHolder();
	        holder.item1 = (TextView) v.findViewById(R.id.big);
	        // The theme colour is set only when a view is first inflated; recycled views keep the
	        // colour they were given then.
	        holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	        holder.item2 = (TextView) v.findViewById(R.id.small);
	        holder.layout1 = (RelativeLayout) v.findViewById(R.id.inventItem_Layout);
	        v.setTag(holder);
	    }
	    else
	        holder=(ViewHolder)v.getTag();

	    final InventSumTable ist = entries.get(position);
	    if (ist != null) {
	    	String batchId=ist.getBatchId();
	    	String itemId=ist.getItemId();
	    	// Commas are turned into dots before parsing, so "3,5" parses as 3.5; text that still
	    	// isn't numeric makes parseDouble throw.
	    	double onHand = Double.parseDouble(ist.getInventOnHand().replaceAll("\\,","."));
	    	Number num = onHand;
	    	String invOnH;
	    	// When decimalBaseUnit is "1", NumberUT formats the quantity; otherwise intValue
	    	// truncates it, so 3.7 shows as "3".
	    	if(MainActivity.decimalBaseUnit.equals("1")){
		    	invOnH= NumberUT.formatQty(onHand);
	    	}
	    	else{
		    	invOnH= String.valueOf((num).intValue());
	    	}
	    	String itemName;
	    	if(ist.getIsEmpty()==null || ist.getIsEmpty().equals("")){
	    		itemName="";
	    	}
	    	else{
	    		itemName=ist.getIsEmpty();
	    	}
	    	// A batch id of "xx" is relabelled so it takes the same returned-batch branch as a
	    	// batch already carrying that label.
	    	if(batchId.equals("xx"))
	    		batchId="Върнато";
	    	if(batchId.equals("Върнато")){
	    		holder.item1.setText(itemName+"\n"+"№. "+itemId+", "+batchId);
	    		holder.layout1.setBackgroundColor(Color.DKGRAY);
	    	}
	    	else{
	    		holder.item1.setText(itemName+"\n"+"№. "+itemId);
	    		holder.layout1.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.THEME_BACKGROUND)));
	    	}
	    	
	    	
	    	holder.item2.setText("Брой: "+invOnH);
		}
	    return v;
	}

}
