/*
 * Lists customers from the local customer table and lets the user act on them. onCreate loads
 * every customer through CustTableDataSource into a ClientsAdapter. Pinch gestures either reload
 * the full list or open a dialog that filters by name or by group, and each reload replaces the
 * static adapter. A tap opens the detail screen, while a long press stores the row in
 * cursorPosition so that onContextItemSelected can read the same row back to view, delete, edit,
 * call, mail, fetch coordinates or map it. The data source is opened in onCreate and onResume and
 * closed in onPause, so database calls belong between those callbacks.
 */
package com.galnera.clients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.main.GPSCust;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class ClientsActivity extends ListActivity {

	/**
	 * Shared by every reload, filter and edit path; it is only usable while open, which the
	 * lifecycle callbacks below maintain.
	 */
	private CustTableDataSource datasource;
	ListView list;
	/**
	 * Written by both onListItemClick and onCreateContextMenu; onContextItemSelected and the
	 * delete callback read it instead of receiving a position of their own.
	 */
	int cursorPosition = 0;

	LocationManager locationManager;
	ScaleGestureDetector scaleGestureDetector;
	/**
	 * Set in onCreate so static callers such as getInstance and MainActivity.lockOrientation can
	 * reach the screen that currently exists.
	 */
	static ClientsActivity activity;
	/**
	 * Static and replaced with a new object on every reload rather than refilled, so anything
	 * holding an older reference sees stale rows.
	 */
	private static ClientsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout is inflated with the chosen theme.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
		activity = this;

		list = (ListView) findViewById(android.R.id.list);

		scaleGestureDetector = new ScaleGestureDetector(
				getApplicationContext(), new myOnScaleGestureListener());

		// Long presses on list rows now trigger onCreateContextMenu.
		registerForContextMenu(list);
		datasource = new CustTableDataSource(this);
		// The database must be open before getAllCustomers runs on the next line.
		datasource.open();

		List<CustTable> values = datasource.getAllCustomers();
		// The cast assumes the data source returns an ArrayList; any other List type would throw
		// ClassCastException here and at every other reload.
		adapter = new ClientsAdapter(ClientsActivity.this, android.R.id.list,
				(ArrayList<CustTable>) values);

		setListAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Normal dispatch runs first so scrolling, taps and long presses still work, then the
		// detector sees the same event; returning true reports every event as consumed.
		super.dispatchTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);

		return true;
	}

	// pinch in reloads all customers, pinch out opens the search dialog
	public class myOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		EditText input;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning false tells ScaleGestureDetector the step was not handled, so it keeps
			// measuring from the span at gesture start and getScaleFactor in onScaleEnd covers the
			// whole pinch.
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A factor below 1 means the fingers moved together, e.g. a span of 200 px shrinking
			// to 120 px gives 0.6 and reloads everything; a factor of exactly 1 or more opens the
			// search dialog.
			if (detector.getScaleFactor() < 1)
			{
				// The old adapter is emptied before a fresh adapter built from a new query
				// replaces it.
				adapter.clear();
				List<CustTable> values = datasource.getAllCustomers();
				adapter = new ClientsAdapter(ClientsActivity.this, android.R.id.list,
						(ArrayList<CustTable>) values);
				setListAdapter(adapter);
			}
			else
			{

				AlertDialog.Builder alert = new AlertDialog.Builder(
						ClientsActivity.this);
				alert.setTitle("Търсене по име");
				// Kept in a field so the positive-button listener can read the text after the
				// dialog closes.
				input = new EditText(ClientsActivity.this);
				// Below API 11 the keyboard is forced only once the field gains focus, posted so
				// it runs after focus settles; newer versions toggle it immediately.
				if (Build.VERSION.SDK_INT < 11) {
					input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							input.post(new Runnable() {
								public void run() {
									((InputMethodManager) getSystemService(
											Activity.INPUT_METHOD_SERVICE))
											.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													InputMethodManager.HIDE_IMPLICIT_ONLY);
								}
							});
						}
					});
				} else {
					((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
							.toggleSoftInput(InputMethodManager.SHOW_FORCED,
									InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				input.requestFocus();
				alert.setView(input);

				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Uppercased again even though the input type asks for capitals,
								// so getFilteredCustomers always receives uppercase text, even for
								// pasted lowercase.
								String value = input.getText().toString().toUpperCase();
								adapter.clear();
								List<CustTable> values = datasource.getFilteredCustomers(value);
								adapter = new ClientsAdapter(ClientsActivity.this, android.R.id.list,
										(ArrayList<CustTable>) values);
								setListAdapter(adapter);

								// Every exit from these dialogs resets the soft input mode so the
								// forced keyboard does not stay on screen over the list.
								getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

							}
						});
				alert.setNeutralButton("Отмени",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							}
						});
				// The negative button does not cancel; it opens a second dialog that filters by
				// customer group.
				alert.setNegativeButton("По Група",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										ClientsActivity.this);
								alert.setTitle("Търси по група");
								final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
										ClientsActivity.this,
										android.R.layout.select_dialog_singlechoice);
								Set<String> itemGroups = datasource
										.getAllCustGroups();
								for (String gr : itemGroups) {
									// An empty group name is shown as a placeholder label, because
									// an empty row would be blank and could not be chosen
									// meaningfully.
									if (gr.isEmpty()) {
										arrayAdapter.add("НЕДЕФИНИРАНИ");
									} else {
										arrayAdapter.add(gr);
									}
								}

								alert.setAdapter(
										arrayAdapter,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												String value = arrayAdapter
														.getItem(which);
												// The placeholder is mapped back to "" so
												// getFilteredClientsByGroup is given the stored
												// empty group. A real group whose name equals the
												// placeholder would also be mapped to "".
												if (value.equals("НЕДЕФИНИРАНИ"))
													value = "";

												adapter.clear();
												List<CustTable> values = datasource
														.getFilteredClientsByGroup(value);
												adapter = new ClientsAdapter(ClientsActivity.this,
														android.R.id.list,
														(ArrayList<CustTable>) values);
												setListAdapter(adapter);


												getWindow()
												.setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

											}
										});
								AlertDialog dialog2 = alert.create();
								dialog2.show();

							}
						});
				AlertDialog dialog = alert.create();
				dialog.show();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		// Stored so that a later context action or delete refers to the row that was tapped.
		cursorPosition = position;
		CustTable ct = adapter.getItem(position);
		viewClient(ct);
	}

	/**
	 * Reloads all customers regardless of any active name or group filter, then scrolls to
	 * position; used after a delete.
	 */
	public void updateList(int position) {

		adapter.clear();
		// Registered again on each reload so long presses keep opening the menu after the adapter
		// is swapped.
		registerForContextMenu(list);
		List<CustTable> values = datasource.getAllCustomers();

		adapter = new ClientsAdapter(ClientsActivity.this, android.R.id.list,
				(ArrayList<CustTable>) values);
		setListAdapter(adapter);
		list.postInvalidate();
		list.setSelection(position);
	}

	@Override
	protected void onResume() {
		// Reopens the source that onPause closed. On first start onCreate has already opened it,
		// so open is called twice in a row.
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// get selected position
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Saved because onContextItemSelected receives only the MenuItem, not the row it belongs
		// to.
		cursorPosition = info.position;
		// CustTable is list item
		CustTable ct = adapter.getItem(cursorPosition);
		menu.setHeaderTitle(ct.getName());
		// menu items
		menu.add(0, v.getId(), 0, "Детайлно");

		// Delete and edit are offered only when MainActivity.CAN_EDIT_CLIENT is set.
		if (MainActivity.CAN_EDIT_CLIENT) {
			menu.add(0, v.getId(), 0, "Изтрий");
			menu.add(0, v.getId(), 0, "Редактирай");
		}
		// All items share group 0, the same id and order 0, so the title is the only thing that
		// tells them apart later.
		menu.add(0, v.getId(), 0, "Набери");
		menu.add(0, v.getId(), 0, "Изпрати E-Mail");
		menu.add(0, v.getId(), 0, "Вземи(обнови) координати");
		menu.add(0, v.getId(), 0, "Покажи на картата");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// get record
		CustTable ct = adapter.getItem(cursorPosition);
	
		// Dispatch is by title and must match the literals passed to menu.add in
		// onCreateContextMenu, so renaming an item means changing both places.
		if (item.getTitle() == "Детайлно") {
			viewClient(ct);
		} else if (item.getTitle() == "Изтрий") {
			deleteClient(ct);
		} else if (item.getTitle() == "Набери") {
			callClient(ct);
		} else if (item.getTitle() == "Изпрати E-Mail") {
			sendMail(ct);
		} else if (item.getTitle() == "Редактирай") {
			editClient(ct);
		} else if (item.getTitle() == "Вземи(обнови) координати") {
			// The screen orientation is locked before the coordinate lookup starts.
			MainActivity.lockOrientation(activity);
			getGPS(ct);
		} else if (item.getTitle() == "Покажи на картата") {
			showLocation(ct);
		} else {
			// Titles not listed above return false so other handlers may process the item.
			return false;
		}
		return true;
	}
	
	private void sendMail(CustTable ct) {
		
		// Accepts any text containing '@': "a@" passes and "abc" fails. A null email is treated
		// as invalid.
		String mailValidity = ".*@.*";
		String mail = ct.getEmail();
		
		if (mail != null && mail.matches(mailValidity)) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { ct.getEmail() });
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		// A chooser is shown so the user picks the mail app each time.
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} else
		{
			Toast.makeText(getApplicationContext(),
					"Няма въведен валиден имейл!", Toast.LENGTH_SHORT).show();
		}
	}

	private void callClient(CustTable ct) {

		final CustTable cust = ct;
		final String mobilePhone = ct.getMobile() != null ? ct.getMobile() : "";
		final String tel = ct.getTel() != null ? ct.getTel() : "";

		//check for empty numbers: one number is enough for a call
		if (!mobilePhone.equals("") || !tel.equals("")) {

			// Each number must be 9 to 17 digits only, e.g. "0888123456" (10 digits) passes, while
			// "+359888123456" fails because of the '+'.
			if (tel.matches("\\d{9,17}") && mobilePhone.matches("\\d{9,17}")) {

				AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
				alert2.setTitle("Набери номер на клиент:");

				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
						this, android.R.layout.select_dialog_singlechoice);
				arrayAdapter.add(mobilePhone);
				arrayAdapter.add(tel);

				alert2.setAdapter(arrayAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The index follows the order of the add calls above: 0 is the
								// mobile number and 1 is tel.
								switch (which) {
								case 0:
									Intent callIntent = new Intent(
											Intent.ACTION_CALL);
									callIntent
											.setData(Uri
													.parse("tel:" + mobilePhone));
									startActivity(callIntent);
									break;
								case 1:
									Intent callIntent2 = new Intent(
											Intent.ACTION_CALL);
									callIntent2.setData(Uri.parse("tel:" + tel));
									startActivity(callIntent2);
									break;
								}
							}
						});
				AlertDialog ad2 = alert2.create();
				ad2.show();

			} else if (tel.matches("\\d{9,17}")
					&& !mobilePhone.matches("\\d{9,17}")) {
				// Only tel is valid, so a yes/no confirmation dials it directly.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage("Искате ли да наберете този клиент?");
				alert.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:" + tel));
								startActivity(callIntent);
							}
						});
				alert.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
				alert.show();
			} else if (mobilePhone.matches("\\d{9,17}")
					&& !tel.matches("\\d{9,17}")) {
				// Only the mobile number is valid, so it is offered alone.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage("Искате ли да наберете този клиент?");
				alert.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"
										+ mobilePhone));
								startActivity(callIntent);
							}
						});
				alert.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
				alert.show();
			} else {
				// No number that is given matches the digit pattern.
				Toast.makeText(getApplicationContext(),
						"Избраният клиент няма валиден номер!",
						Toast.LENGTH_SHORT).show();
			}
		} else
		{

			// Offers to add a number: first pick its type, then enter the digits, then save
			// through datasource.update.
			AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
			alert2.setMessage("Избраният клиент няма въведен номер.\nЖелаете ли да въведете номер?");

			alert2.setPositiveButton("Да",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

					AlertDialog.Builder alert2 = new AlertDialog.Builder(
							ClientsActivity.this);
					final ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(
							ClientsActivity.this,
							android.R.layout.select_dialog_singlechoice);
					// The labels carry surrounding spaces; the save handler trims before
					// comparing, so the padding must stay in step with that check.
					arrayAdapter2.add(" Мобилен ");
					arrayAdapter2.add(" Друг ");
					alert2.setAdapter(
							arrayAdapter2,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									final String value = arrayAdapter2
											.getItem(which);

									AlertDialog.Builder alert = new AlertDialog.Builder(
											ClientsActivity.this);
									alert.setTitle("Номер: ");

									final EditText input = new EditText(
											ClientsActivity.this);
									if (Build.VERSION.SDK_INT < 11) {
										input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
											public void onFocusChange(
													View v,
													boolean hasFocus) {
												input.post(new Runnable() {
													public void run() {
														((InputMethodManager) getSystemService(
																Activity.INPUT_METHOD_SERVICE))
																.toggleSoftInput(
																		InputMethodManager.SHOW_FORCED,
																		InputMethodManager.HIDE_IMPLICIT_ONLY);
													}
												});
											}
										});
									} else {
										((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
										.toggleSoftInput(
												InputMethodManager.SHOW_FORCED,
												InputMethodManager.HIDE_IMPLICIT_ONLY);
									}
									// Restricts the keyboard to digits, which matches the pattern
									// checked on save.
									input.setInputType(InputType.TYPE_CLASS_NUMBER);
									input.requestFocus();
									alert.setView(input);

									alert.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													String number = input.getText().toString();
													// Any choice other than the mobile label is saved as
													// tel.
													if (value.trim().equals("Мобилен"))
													{
														// A number that is not 9 to 17 digits is dropped:
														// nothing is saved and no message is shown.
														if (number.matches("\\d{9,17}")) {
															// The in-memory customer is changed before update
															// runs, so it keeps the new number even if the
															// database update returns false.
															cust.setMobile(number);
															if (datasource.update(cust)) {
																Toast toast = Toast
																		.makeText(
																				getApplicationContext(),
																				"Телефонният номер бе добавен успешно!",
																				Toast.LENGTH_SHORT);
																toast.show();
															}
														}
													} else
													{
														if (number.matches("\\d{9,17}")) {
															cust.setTel(number);
															if (datasource.update(cust)) {
																Toast toast = Toast
																		.makeText(
																				getApplicationContext(),
																				"Телефонният номер бе добавен успешно!",
																				Toast.LENGTH_SHORT);
																toast.show();
															}
														}
													}
													getWindow()
													.setSoftInputMode(
															WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
												}
											});

									alert.setNegativeButton(
											"Отмени",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													getWindow()
													.setSoftInputMode(
															WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
												}
											});

									alert.show();

								}
							});
					alert2.show();
				}
			});
			alert2.setNegativeButton("Не",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			});

			alert2.show();
		}
	}

	private void showLocation(CustTable ct) {
		String label = ct.getName();
		// Builds a geo URI with a labelled query and zoom 16, e.g. latitude 42.69, longitude 23.32
		// and name "Shop" give geo:42.69,23.32?q=42.69%2C23.32(Shop)&z=16, since Uri.encode
		// escapes the comma but leaves the parentheses.
		String uriBegin = "geo:" + ct.getGps_lat() + "," + ct.getGps_lon();
		String query = ct.getGps_lat() + "," + ct.getGps_lon() + "(" + label
				+ ")";
		String encodedQuery = Uri.encode(query);
		String uriString = uriBegin + "?q=" + encodedQuery + "&z=16"; // z param is the zoom level
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void getGPS(CustTable ct) {
		//create GPS location getter here
		GPSCust c = new GPSCust(ct, this);
		// The work is handed to GPSCust with this activity as its context.
		c.getCustomerCoordinates();
	}

	private void editClient(CustTable ct) {

		Intent intent = new Intent(this, EditClientActivity.class);
		intent.putExtra("customer", ct);
		startActivity(intent);
		// The list finishes after starting the edit screen, so it is not on the back stack; it has
		// to be launched again, and onCreate reloads it then.
		finish();

	}

	private void deleteClient(CustTable ct) {

		final CustTable deleteCt = ct;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Изтриване на клиент?");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (datasource.deleteCustomer(deleteCt)) {
					// After a successful delete the whole list is reloaded and the row above the
					// deleted one is selected, e.g. deleting row 3 selects row 2.
					updateList(cursorPosition - 1);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Грешка! Клиентът не може да бъде изтрит!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		alert.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {

			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	public void viewClient(CustTable ct) {
		Intent intent = new Intent(this, ViewClientActivity.class);
		// putExtra accepts the customer only because CustTable is Serializable or Parcelable; the
		// receiving screen reads it back under the "customer" key.
		intent.putExtra("customer", ct);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		//if user has permissions for creating new clients, activate addCustomer button
		if (MainActivity.CAN_EDIT_CLIENT)
			inflater.inflate(R.menu.clients, menu);
		else
			inflater.inflate(R.menu.clients_no_create, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.addCustomer:
			// A blank CustTable is passed under the same "customer" key that the edit and view
			// screens use.
			CustTable ct = new CustTable();
			// go to next activity for filling in data
			Intent intent = new Intent(ClientsActivity.this, InsertClientActivity.class);
			intent.putExtra("customer", ct);
			startActivity(intent);
			// Finishing here means the list is rebuilt from the database when it is launched again
			// after the insert.
			finish();
			return true;
		default:
			// Unhandled items also return true, so the framework treats every options item as
			// consumed.
			return true;
		}
	}

	/**
	 * Shows a toast only; it starts no activity.
	 */
	public void createNew(View v) {
		Toast.makeText(getApplicationContext(),
				"Препратка към форма за създаване на клиент...",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the instance stored by the most recent onCreate.
	 */
	public static ClientsActivity getInstance() {
		return activity;
	}
	
	/**
	 * Redraws the current adapter from the rows it already holds; it does not query the database
	 * again.
	 */
	public static void notifyAdapterOfDataSetChange ()
	{
		adapter.notifyDataSetChanged();
	}

}
