/*
 * Shows one inventory item, passed in as the serializable extra "item", as a themed detail screen
 * with its fields, prices and picture. onCreate fills the labels, then sets the base price from
 * the price list database before the price field is read. Items without a picture URL get a
 * bundled placeholder at once; otherwise ImageLoader downloads the bitmap off the UI thread and
 * setImage installs it. Tapping the thumbnail opens a dialog with the same bitmap at full size.
 */
package com.galnera.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ViewItemActivity extends Activity {

	private TextView itemName;
	private TextView item_id_Lbl;
	private TextView item_group_Lbl;
	private TextView subgroup_Lbl;
	private TextView base_unit_Lbl;
	private TextView ean_Lbl;
	private TextView item_groupname_Lbl;
	private TextView item_subgroupname_Lbl;
	private TextView weight_Lbl;
	private TextView base_price_Lbl;
	private TextView store_Lbl;

	/**
	 * The item being shown; setPriceFromPriceList overwrites its base price, so later reads of
	 * getBasePrice see the price list result.
	 */
	private InventTable inventGlobal;
	private PriceListDataSource datasourcePL;

	/**
	 * Points at the most recently created instance; it is set in onCreate and cleared in
	 * onDestroy.
	 */
	private static ViewItemActivity viewItemAc;

	/**
	 * Shared by the loader, the placeholder path and the full-size dialog, so the dialog always
	 * shows whatever bitmap was loaded last.
	 */
	Bitmap itemImg = null;

	ProgressBar pr1 = null;
	ImageView itemPic = null;

	/**
	 * Runs on the UI thread from ImageLoader.onPostExecute; itemPic must already be set by
	 * doInBackground, and a failed download leaves itemImg null, which clears the image view.
	 */
	public void setImage() {
		itemPic.setImageBitmap(itemImg);
		itemPic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPhoto(itemPic, 170, 170);
			}
		});
		// Hides the spinner that onCreate showed, whether or not the download succeeded.
		pr1.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_view_item);

		// Stored before any loading so the static reference points at this screen.
		viewItemAc = this;

		pr1 = (ProgressBar) findViewById(R.id.progressBar1);
		pr1.setVisibility(ProgressBar.VISIBLE);
		pr1.setIndeterminate(true);

		// The activity needs the "item" extra; without it, extras or inventGlobal is null and the
		// next lines throw.
		Bundle extras = getIntent().getExtras();

		inventGlobal = (InventTable) extras.getSerializable("item");

		itemName = (TextView) findViewById(R.id.itemName);
		itemName.setText(inventGlobal.getItemName());
		itemName.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));

		item_id_Lbl = (TextView) findViewById(R.id.item_id_Lbl);
		item_group_Lbl = (TextView) findViewById(R.id.item_group_Lbl);
		subgroup_Lbl = (TextView) findViewById(R.id.subgroup_Lbl);
		base_unit_Lbl = (TextView) findViewById(R.id.base_unit_Lbl);
		ean_Lbl = (TextView) findViewById(R.id.ean_Lbl);
		item_groupname_Lbl = (TextView) findViewById(R.id.item_groupname_Lbl);
		item_subgroupname_Lbl = (TextView) findViewById(R.id.item_subgroupname_Lbl);
		weight_Lbl = (TextView) findViewById(R.id.weight_Lbl);
		base_price_Lbl = (TextView) findViewById(R.id.base_price_Lbl);
		store_Lbl = (TextView) findViewById(R.id.store_Lbl);

		item_id_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		item_group_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		subgroup_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		base_unit_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		ean_Lbl
				.setTextColor(Color.parseColor(ThemeUtils
						.getColor(ThemeUtils.CURRENT_THEME)));
		item_groupname_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		item_subgroupname_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		weight_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		base_price_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		store_Lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));

		// The data source is opened only for the price lookup and closed right after, so
		// setPriceFromPriceList must not be called outside this bracket.
		datasourcePL = new PriceListDataSource(this);
		datasourcePL.open();
		// This must run after base_price_Lbl is looked up, because it may rewrite that label, and
		// before the base_price field below reads the price.
		setPriceFromPriceList(inventGlobal.getItemId());
		datasourcePL.close();

		// DOWNLOADING THE IMAGE IN NEW THREAD

		String pic = inventGlobal.getPicUrl();
		// An empty picture URL skips the network and shows the bundled no_image drawable with the
		// same tap-to-enlarge handler.
		if (pic.equals("")) {
			itemPic = (ImageView) findViewById(R.id.detail_item_image);
			itemImg = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.no_image);
			itemPic.setImageBitmap(itemImg);
			itemPic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadPhoto(itemPic, 170, 170);
				}
			});
			pr1.setVisibility(ProgressBar.INVISIBLE);
		} else {
			// The URL built here is handed to the task, but doInBackground reads getPicUrl itself
			// and never uses its parameter.
			ImageLoader il = new ImageLoader();
			URL link = null;
			try {
				link = new URL(inventGlobal.getPicUrl());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			il.execute(link);
		}

		TextView item_id = (TextView) findViewById(R.id.item_id);
		item_id.setText(getValue(inventGlobal.getItemId()));
		grayOutIfEmpty(item_id, inventGlobal.getItemId());

		TextView item_group = (TextView) findViewById(R.id.item_group);
		item_group.setText(getValue(inventGlobal.getItemGroup()));
		grayOutIfEmpty(item_group, inventGlobal.getItemGroup());

		TextView item_groupname = (TextView) findViewById(R.id.item_groupname);
		item_groupname.setText(getValue(inventGlobal.getItemGroupName()));
		grayOutIfEmpty(item_groupname, inventGlobal.getItemGroupName());

		TextView item_subgroup = (TextView) findViewById(R.id.item_subgroup);
		item_subgroup.setText(getValue(inventGlobal.getItemSubGroup()));
		grayOutIfEmpty(item_subgroup, inventGlobal.getItemSubGroup());

		TextView item_subgroupname = (TextView) findViewById(R.id.item_subgroupname);
		item_subgroupname.setText(getValue(inventGlobal.getItemSubGroupName()));
		grayOutIfEmpty(item_subgroupname, inventGlobal.getItemSubGroupName());

		TextView base_unit = (TextView) findViewById(R.id.base_unit);
		base_unit.setText(getValue(inventGlobal.getBaseUnit()));
		grayOutIfEmpty(base_unit, inventGlobal.getBaseUnit());

		TextView base_price = (TextView) findViewById(R.id.base_price);

		// Text accepted by StringUT.validate, such as the multi-line price list text, is shown
		// unchanged; anything else goes through the placeholder and gray-out path.
		if (StringUT.validate(inventGlobal.getBasePrice())) {
			String text = inventGlobal.getBasePrice();
			base_price.setText(text);
		} else {
			base_price.setText(getValue(inventGlobal.getBasePrice()));
			grayOutIfEmpty(base_price, inventGlobal.getBasePrice());
		}

		TextView ean = (TextView) findViewById(R.id.ean);
		ean.setText(getValue(inventGlobal.getEan()));
		grayOutIfEmpty(ean, inventGlobal.getEan());

		TextView weight = (TextView) findViewById(R.id.weight);
		weight.setText(getValue(inventGlobal.getWeight()));
		grayOutIfEmpty(weight, inventGlobal.getWeight());

		TextView store = (TextView) findViewById(R.id.store);
		store.setText(getValue(inventGlobal.getStore()));
		grayOutIfEmpty(store, inventGlobal.getStore());
	}

	@Override
	protected void onDestroy() {
		if (viewItemAc == this)
			viewItemAc = null;
		super.onDestroy();
	}

	/**
	 * Only recolors empty or null values; filled values keep the theme color set in the layout.
	 */
	private void grayOutIfEmpty(TextView ObjView, String str) {
		if ((str == null) || (str.equals(""))) {
			// color index 8 is the gray used for missing values
			ObjView.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.DARK_GRAY_HIGHLIGHT)));
		}
	}

	/**
	 * Null and empty strings both become the fixed placeholder text, so every field shows
	 * something.
	 */
	private String getValue(String str) {
		if ((str == null) || (str.equals(""))) {
			return "Липсва.";
		} else
			return str;
	}

	/**
	 * With one or more price list rows, it rebuilds each as its prefix plus a formatted price and
	 * " лв.", one per line, and renames the label. For example, "Retail 12,50лв." has its last
	 * space at index 6, so substring(7, 12) gives "12,50", which becomes "12.50", is parsed to
	 * 12.5 and is written back after "Retail ". The last token must end in exactly three
	 * non-numeric characters or parseDouble throws. With no rows it falls back to getPriceForItem
	 * and keeps the item's own price unless that value is above zero.
	 */
	private void setPriceFromPriceList(String ItemId) {
		StringBuilder sb = new StringBuilder();
		List<String> listPrices = datasourcePL.getAllPricesForItem(ItemId);
		if (listPrices.size() > 0) {
			base_price_Lbl.setText("Цена по Ценови Листи:");

			for (String temp : listPrices) {
				int lastIndexSpace = temp.lastIndexOf(" ");
				String item_price = temp.substring(lastIndexSpace + 1,
						temp.length() - 3);
				item_price = item_price.replaceAll("\\,", ".");

				double price_d = Double.parseDouble(item_price);

				sb.append(temp.substring(0, lastIndexSpace + 1));
				sb.append(NumberUT.formatPrice(price_d, false));
				sb.append(" лв.");
				sb.append("\n");
			}

			inventGlobal.setBasePrice(sb.toString());
		} else {
			String price = datasourcePL.getPriceForItem(ItemId);

			if ((price != null) && (Double.parseDouble(price.replace(',', '.')) > 0))
				inventGlobal.setBasePrice(price);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_item, menu);
		// Returning false means the inflated menu is not displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			break;
		}
		// Returns true for every item, so every selection counts as handled.
		return true;
	}

	/**
	 * Builds a dialog from the activity_item_image layout whose only button dismisses it; the
	 * picture shown is always itemImg, not the passed view or sizes.
	 */
	private void loadPhoto(ImageView imageButton, int imageResource, int size) {
		AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.activity_item_image,
				(ViewGroup) findViewById(R.id.layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
		image.setImageBitmap(itemImg);

		imageDialog.setView(layout);
		imageDialog.setPositiveButton("Назад",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		imageDialog.create();
		imageDialog.show();
	}

	/**
	 * Returns null when the connection fails, the response is not 200, or the stream cannot be
	 * decoded; IOExceptions are printed, not rethrown.
	 */
	public Bitmap downloadImage(String URL) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = getHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in);
			if (in != null)
				in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Bad URLs and openConnection failures throw IOException to the caller, while failures after
	 * that are printed and give a null stream.
	 */
	private InputStream getHttpConnection(String urlString) throws IOException {

		InputStream stream = null;
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();

		try {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			// Only an HTTP 200 yields a stream; redirects or errors leave it null.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				stream = httpConnection.getInputStream();
			} else {
				httpConnection.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return stream;
	}

	public static ViewItemActivity getInstance() {
		return viewItemAc;
	}

	/**
	 * doInBackground runs off the UI thread and only stores results in fields; all view updates
	 * wait for onPostExecute on the UI thread.
	 */
	class ImageLoader extends AsyncTask<URL, Integer, Long> {
		@Override
		protected Long doInBackground(URL... params) {

			itemPic = (ImageView) findViewById(R.id.detail_item_image);
			itemImg = downloadImage(inventGlobal.getPicUrl());

			// The Long result carries no information; onPostExecute ignores it.
			return 1L;
		}

		@Override
		protected void onPostExecute(Long result) {
			setImage();
		}
	}

}
