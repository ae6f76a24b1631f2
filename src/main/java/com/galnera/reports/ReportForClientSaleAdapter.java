/*
 * Renders each sale as a two-line list row, with the customer name in the theme color on top and
 * the order id, date and total below. Rows reuse recycled views through a ViewHolder stored as the
 * view's tag.
 */
package com.galnera.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class ReportForClientSaleAdapter extends ArrayAdapter<SalesTable> {
		
	DecimalFormat formatter = new DecimalFormat();
	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		
	// Needed fields for the adapter
	private ArrayList<SalesTable> entries;
	private Activity activity;
	
    public ReportForClientSaleAdapter(Activity activity, int textViewResourceId, ArrayList<SalesTable> entries) {
        super(activity, textViewResourceId, entries);
        this.entries = entries;
        this.activity = activity;
        // Configure decimal formatting
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
    }
    
    /**
     * Caches a row's two text views so that a recycled row skips findViewById.
     */
    public static class ViewHolder {
    	   public TextView item1;
    	   public TextView item2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // Only a new row is inflated and tinted, so the theme color is applied once per created
        // view, not on every bind.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.summary_items, null);
            
            holder = new ViewHolder();
            holder.item1 = (TextView) v.findViewById(R.id.big);
            holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
            holder.item2 = (TextView) v.findViewById(R.id.small);
              
            v.setTag(holder);
        } else {
            holder=(ViewHolder)v.getTag();
        }
    	
        final SalesTable sale = entries.get(position);
        // A null entry skips the text update for this row.
        if (sale != null) {
        	final SalesTable custName = entries.get(position);
        	// The total is shown as the raw string from the record.
        	String sum = sale.getTotalAmount();
        		
            holder.item1.setText(custName.getCustName());
            holder.item2.setText("Заявка: " + sale.getSalesId() + ", Дата: " + sale.getSalesDate() + ", Сума: " + sum);
        }

        return v;
    }
}
