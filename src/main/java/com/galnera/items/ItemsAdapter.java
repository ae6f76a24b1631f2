/*
 * Binds InventTable rows to list views showing the item name and a detail line with id, base unit,
 * price and, in one mode, on-hand quantity. Row views are reused through ViewHolder tags. For each
 * bound row, getView opens the inventory-sum and return sources and works out the price. getPrice
 * falls back to the price list when the stored price is blank, unparsable or zero. getQty reads
 * the static map filled by ItemsActivity. The values are formatted according to flags on
 * MainActivity, and the sources are closed before the view is returned.
 */
package com.galnera.items;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbsources.ReturnTableDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ItemsAdapter extends ArrayAdapter<InventTable>
{
	/**
	 * The same list handed to the ArrayAdapter superclass, so clearing the adapter also empties
	 * it.
	 */
	private ArrayList<InventTable> entries;
	private Activity activity;
	private Context context;
	
	//Data Source
	private ReturnTableDataSource 	datasourceRT;
	private InventSumTableDataSource 	datasourceIS;
	private PriceListDataSource		datasourcePL;

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public static class ViewHolder
	{
        public  TextView 	item1;
        public  TextView 	item2;
        public  ImageView 	item3;
	}

	public ItemsAdapter(Activity a, int textViewResourceId, ArrayList<InventTable> entries)
	{
		super(a, textViewResourceId, entries);
		this.entries 	= entries;
		this.activity 	= a;
		this.context 	= a;
		
		datasourcePL = new PriceListDataSource(context);
		datasourceRT = new ReturnTableDataSource(context);
		datasourceIS = new InventSumTableDataSource(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder;

        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cust_items, null);
            //Cache the child views in a holder
            holder = new ViewHolder();
            holder.item1 = (TextView) v.findViewById(R.id.big);
            
            // The theme colour is applied only when a row is inflated, so a recycled row keeps the
            // colour set at that time.
            holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
            
            
            holder.item2 = (TextView) v.findViewById(R.id.small);
            holder.item3 = (ImageView) v.findViewById(R.id.gps);
            
            v.setTag(holder);
        }
        else
        	holder = (ViewHolder)v.getTag();
        
        final InventTable item = entries.get(position);
        
        // The inventory-sum and return sources are opened and closed again for every row bound.
        if (item != null) 
        {
        	//Open data base connections
        	datasourceIS.open();
        	datasourceRT.open();
        	
        	//Get the item id
        	String id = item.getItemId();
        	
        	double basePrice 	= getPrice(item.getBasePrice(),id);
        	
        	String qty = getQty(id);
        	
        	// The quantity string must be numeric; a non-numeric map value throws
        	// NumberFormatException here.
        	double qtyDouble = Double.parseDouble(qty);
        	
        	// Truncates toward zero, so 2.75 becomes 2 when decimal units are off.
        	int qtyInt = Double.valueOf(qtyDouble).intValue();
        	
        	// A decimalBaseUnit of "1" keeps the fractional quantity through NumberUT.formatQty;
        	// any other value, including null, shows the truncated integer.
        	if(MainActivity.decimalBaseUnit != null 
        			&& MainActivity.decimalBaseUnit.equals("1"))
        	{
        		qty = NumberUT.formatQty(qtyDouble);	
        	}
        		
        	else
        		qty = String.valueOf(qtyInt);
	
            if (item != null) 
            {
	            holder.item1.setText(item.getItemName());
	            
	            // The gps image is hidden on every row.
	            holder.item3.setVisibility(View.INVISIBLE);
	            	
	            // With ISEXVAN set, the line includes the on-hand quantity; otherwise it shows
	            // only id, unit and base price.
	            if (MainActivity.ISEXVAN)	
	            	holder.item2.setText(new StringBuilder(String.valueOf(id)).append(", ")
	            			.append(item.getBaseUnit())
	            					.append(", ")
	            						.append("Кол: ")
	            							.append(qty)
	            								.append(", ")
	            									.append("БЦ: ")
	            										.append(NumberUT.formatPrice(basePrice,false))
								            			.append(" лв.").toString());
	            		
	            else
	            	holder.item2.setText(new StringBuilder(String.valueOf(item.getItemId())).append(", ")
            				.append(item.getBaseUnit())
            					.append(", ")
            						.append("БЦ: ")
            							.append(NumberUT.formatPrice(basePrice,false))
							            	.append(" лв.").toString());
            						
            }
            
            //Close the data sources connections
            datasourceIS.close();
            datasourceRT.close();
        }

        return v;
	}
	
	private String getQty(String id) 
	{
		// Stays "0" when ISEXVAN is off, when the map is not loaded yet, or when the id is absent
		// from it.
		String qty = "0";
		
		if(MainActivity.ISEXVAN)
		{
			if(ItemsActivity.mapOnHandValue != null 
					&& ItemsActivity.mapOnHandValue.containsKey(id))
				qty = ItemsActivity.mapOnHandValue.get(id);
			
			else
				qty = "0";
				
		}
		
		return qty;
	}
	
	// Method to get the price of current item
	private double getPrice(String basePriceStr, String id)
	{
		// Parses the stored price with a comma treated as a decimal point, for example "12,50"
		// becomes 12.5. An empty, unparsable or zero result falls through to the price list.
		double basePrice  = 0;
		
		if(!basePriceStr.equals(""))
		{
			
			try 
			{
				basePrice = Double.parseDouble(basePriceStr.replaceAll("\\,","."));
				
			} catch (Exception e) {
				// do nothing to keep default base not found -> getting price from the price list
			}
		}
		
		//Try to get the price from the pricelist
		if(basePrice == 0)
		{
			// The price-list source is opened only when a fallback lookup is needed and is closed
			// again before returning.
			datasourcePL.open();
			// Contains a dot which indicates a variance
			// the group and price should be by variance size number
			if(id.contains("."))
			{
				// A dotted id such as "1001.2" is looked up by the part before the first dot,
				// "1001".
				String[] part = id.split("\\.");
				
				String pr = datasourcePL.getPriceForItem(part[0]);
				// A found price is kept and the price-list source is closed below.
				if(pr != null)
					basePrice = Double.parseDouble(pr.replaceAll("\\,","."));
			}
			else
			{
				String pr = datasourcePL.getPriceForItem(id);
				
				if(pr != null)
					basePrice = Double.parseDouble(pr.replaceAll("\\,","."));
			}
				
			
			//Close data source
			datasourcePL.close();
		}

		// Returns 0 when neither the stored price nor the price list provides one.
		return basePrice;
	}
}
