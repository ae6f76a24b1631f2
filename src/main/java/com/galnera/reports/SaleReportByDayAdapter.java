/*
 * Binds each SalesTable of the day report to a row that shows the customer name on top and, below
 * it, the type label, sales id, formatted date and total. Rows are recycled through ViewHolder
 * tags, and the report builds a new adapter over its values list on each reload.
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

import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class SaleReportByDayAdapter extends ArrayAdapter<SalesTable> {

    private ArrayList<SalesTable> entries;
    private Activity activity;
    /**
     * Set up in the constructor for comma decimals and space grouping with exactly two fraction
     * digits, so 1234.5 formats as "1 234,50".
     */
    DecimalFormat formatter = new DecimalFormat();
	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	private PaymentsTableDataSource datasource;

    public SaleReportByDayAdapter(Activity context, int textViewResourceId, ArrayList<SalesTable> entries) {
        super(context, textViewResourceId, entries);
        this.entries = entries;
        this.activity = context;
    
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(1);
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		
		datasource = new PaymentsTableDataSource(context);
    }

    /**
     * Caches a row's two TextViews in its tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView item1;
        public TextView item2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        // A null convertView means there is nothing to recycle, so the layout is inflated and its
        // views cached; the theme colour is set only then, since recycled rows keep it.
        if (v == null) {   
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.day_report_items, null);

            /* ViewHolder pattern */
            holder = new ViewHolder();
            holder.item1 = (TextView) v.findViewById(R.id.big);
            holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
            holder.item2 = (TextView) v.findViewById(R.id.small);
            
            v.setTag(holder); 
            /* --- */
        } else {
        	holder = (ViewHolder) v.getTag();
        }
  
        final SalesTable sale = entries.get(position);
        if (sale != null) {
        	// get values from table
        	String sum = NumberUT.formatPrice(Double.parseDouble(sale.getTotalAmount().replaceAll("\\,", ".")), true);
        	String label = getLabelFromSaleType(sale.getSalesType());
        	
        	datasource.close();
        	
        	// set values to view
            holder.item1.setText(sale.getCustName());
            // The label already ends in a colon and space, so the sales id follows it directly.
            holder.item2.setText(label + sale.getSalesId() + ", " + "Дата: "
            		+ DateUT.formatDate(sale.getSalesDate()) + ", "
            		+ "Сума: " + sum);
        }

        return v;
    }

	private String getLabelFromSaleType(String type) {
		// Any code but "1", "2" and "3", including "99", shows the fallback label.
		return type.equals("1") ? "Връщане: " : type.equals("2") ? "Стоков Пр.: " : type.equals("3") ? "Фактура: " : "Заявка: ";
	}
}
