/*
 * Shows a swipeable pager of task details, one TaskFragment per task, opened at the position
 * passed in the launching intent. The list, the cursor position, the current task, the pager and
 * its adapter are all static. This lets the static reloadAdapterOnTaskExport rebuild the pager
 * from outside, but only after onCreate has stored context and activity. A page-change listener
 * keeps cursorPosition and taskGlobal in step with the visible page. Back navigation returns to
 * the task list, or offers a dialog of destinations when the screen was opened from a
 * notification. The class also holds helpers to build, scale and show images and info dialogs.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.DialogUT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class TaskDetailsActivity extends FragmentActivity{
	private final static String TAGCUR = "Task Details: ";
	private final static String TAG = "PFL";
	/**
	 * Adapter values
	 */
	private static Context context;
	private static TaskDetailsActivity activity;
	private static List<TaskTable> values;
	/**
	 * This default is always overwritten from the intent in onCreate.
	 */
	private static boolean STARTED_FROM_NOTIFICATION = true;
	protected static TaskDetailsPagerAdapter pagerAdapter;
	protected static ViewPager viewPager;
	/**
	 * Image view data
	 */
	private int width;
	private int height;
	/**
	 * Cursor data
	 */
	private static int cursorPosition;
	private static TaskTable taskGlobal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_details);
		context = this;
		activity = this;
		// The extras must be read first, because setUpPagerAdapter indexes values with
		// cursorPosition.
		extractDataFromIncomingIntent();
		setUpPagerAdapter();
	}

	/**
	 * Expects the extras "List", "Position" and "From Notification". A missing Position or flag
	 * yields null, and unboxing it throws NullPointerException.
	 */
	private void extractDataFromIncomingIntent() 
	{
		Bundle data = getIntent().getExtras();
		values = (List<TaskTable>) data.getSerializable("List");						// Get data 
		cursorPosition = (Integer) data.getSerializable("Position");
		STARTED_FROM_NOTIFICATION = (Boolean) data.getSerializable("From Notification");
	}
	private static void setUpPagerAdapter()
	{
		// cursorPosition must lie between 0 and size minus 1, or get throws
		// IndexOutOfBoundsException. The list must really be an ArrayList for the cast below to
		// succeed.
		taskGlobal = values.get(cursorPosition);
		pagerAdapter = new TaskDetailsPagerAdapter(
				activity.getSupportFragmentManager(),
				(ArrayList<TaskTable>) values);
		viewPager = (ViewPager) activity.findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(cursorPosition, true);
		viewPager.setBackgroundColor(Color.DKGRAY);
		// Swiping updates the static cursor and current task, so later reloads start from the
		// visible page.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			@SuppressLint("NewApi")
			public void onPageSelected(int position) 
			{
				cursorPosition = position;
				taskGlobal = values.get(cursorPosition);
			}
		});
		// position is the page's offset from the centre: 0 is centred and -1 is one full page to
		// the left. Pages beyond one page away are hidden with alpha 0.
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer(){
			private static final float MIN_SCALE = 0.85f;
		    private static final float MIN_ALPHA = 0.5f;
			@Override
			public void transformPage(View view, float position) 
			{
				int pageWidth = view.getWidth();
		        int pageHeight = view.getHeight();
		        if (position < -1) { // [-Infinity,-1)
		            // This page is way off-screen to the left.
		            view.setAlpha(0);
		        } else if (position <= 1) { // [-1,1]
		        	// Modify the default slide transition to shrink the page as well
		        	float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
		        	// At offset 0.1 the scale is 0.9 and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈
		        	// 0.67. At offset 0.5 and beyond, the scale stops at 0.85 and alpha at 0.5.
		        	float vertMargin = pageHeight * (1 - scaleFactor) / 2;
		        	float horzMargin = pageWidth * (1 - scaleFactor) / 2;
		        	// Left pages move right and right pages move left, each by horzMargin minus
		        	// half of vertMargin.
		        	if (position < 0) {
		        		view.setTranslationX(horzMargin - vertMargin / 2);
		        	} else {
		        		view.setTranslationX(-horzMargin + vertMargin / 2);
		        	}
		        	// Scale the page down (between MIN_SCALE and 1)
		        	view.setScaleX(scaleFactor);
		        	view.setScaleY(scaleFactor);
		        	// Fade the page relative to its size.
		        	view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) /
		                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		        } else { // (1,+Infinity]
		            // This page is way off-screen to the right.
		            view.setAlpha(0);
		        }
			}
		});
	}
	@Override
	public void onBackPressed() {
		// From a notification the choice dialog opens. Otherwise the task list is started with the
		// flag set to false.
		if (STARTED_FROM_NOTIFICATION)
			showCloseActionChoiceDialog();
		else 
			goToTasksActivity(false);
	}
	/**
	 * On back pressed choice
	 */
	private void showCloseActionChoiceDialog()
	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	fillDialogWithAdapterData(builder);
			// The negative button only closes the dialog.
			builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {       
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
	}
	private void fillDialogWithAdapterData(AlertDialog.Builder builder) 
	{
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add("Към главно меню");
		arrayAdapter.add("Към списък със задачи");
		// The dialog is opened only when this flag is true, so back presses always see all three
		// entries.
		if (STARTED_FROM_NOTIFICATION)
			arrayAdapter.add("Затваряне на приложението");
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is dispatched by its label text, so these labels must match the
				// strings compared in performCloseActionChoice exactly.
				performCloseActionChoice(arrayAdapter.getItem(which));
			}
		});
	}
	/**
	 * A label that matches none of the three strings does nothing. The exit choice ends the whole
	 * process through System.exit.
	 */
	private void performCloseActionChoice (String actionChoiceName)
	{
		if(actionChoiceName.equals("Към главно меню"))
		{
			Log.w("PFL",TAGCUR + "Преправане към главно меню...");
			goToMainActivity();
		}
		else if(actionChoiceName.equals("Към списък със задачи"))
		{
			Log.w("PFL",TAGCUR + "Преправане към списък със задачи...");
			goToTasksActivity(true);
		}
		else if(actionChoiceName.equals("Затваряне на приложението"))
		{
			Log.w("PFL",TAGCUR + "Излизане от приложението...");
			System.exit(0);
		}
	}
	private void goToMainActivity()
	{
		Intent goToMainActivity  = new Intent(TaskDetailsActivity.this,MainActivity.class);
		// CLEAR_TOP removes the activities above an existing MainActivity. This activity is not
		// finished explicitly here.
		goToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goToMainActivity);
	}
	private void goToTasksActivity(boolean fromNotification)
	{
		Intent goToTasksActivity  = new Intent(TaskDetailsActivity.this,TasksActivity.class);
		goToTasksActivity.putExtra("From notification", fromNotification);
		startActivity(goToTasksActivity);
		// finish removes this screen, so pressing back in the list does not return here.
		finish();
	}
	/**
	 * Called after a task export. If opened tasks remain, the pager is rebuilt over them.
	 * Otherwise values ends up holding the sorted completed tasks.
	 */
	protected static void reloadAdapterOnTaskExport(Context context2)
	{
		if(setAdapterListAndPosition())
			setUpPagerAdapter();
		else
			showCompletedInTaskActivity(context2);
	}
	private static void showCompletedInTaskActivity(Context context)
	{
		TaskTableDataSource datasource = new TaskTableDataSource(context);
		datasource.open();
		values = datasource.getAllCompleted();
		sortListValues();
		datasource.close();
	}
	/**
	 * Reloads the opened tasks and moves the cursor back by the number of tasks that disappeared.
	 * For example, 5 tasks before and 4 after turns position 3 into 2. With no opened tasks it
	 * loads all tasks and returns false.
	 */
	private static boolean setAdapterListAndPosition()
	{
		TaskTableDataSource datasourceT = new TaskTableDataSource(context);
		datasourceT.open();
		int old = values.size();
		values = datasourceT.getAllOpened();
		sortListValues();
		boolean openedExists;
		if (values.size() > 0)
		{
			cursorPosition = Math.max(0, cursorPosition - (old-values.size()));
			openedExists = true;
			datasourceT.close();
		}
		else
		{
			values = datasourceT.getAll();
			openedExists = false;
			datasourceT.close();
		}
		return openedExists;
	}
	/**
	 * Sorting compares the priorities as integers, as the task list does: "9" sorts before "10"
	 * and an empty priority goes last. A null priority throws NullPointerException.
	 */
	private static void sortListValues()
	{
		Collections.sort(values, TasksActivity.PRIORITY_ORDER);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subtasks, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the info item is handled. true is returned for every item, so each selection counts
		// as consumed.
		switch(item.getItemId())
		{
			case R.id.info:
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
					};
				});
			}
		}
		return true;
	}
	
	/**
	 * A non-empty text is shown under an info title. An empty text shows a fixed apology dialog
	 * instead, with the last flag set to true.
	 */
	private void showInfoInDialog(String info)
	{
		if(!info.equals(""))
		{
			String title = "+ Информация";
			DialogUT.noActionDialog(context, title, info, false);
		}
		else
			DialogUT.noActionDialog(context, "Съжаляваме!", "Няма налична допълнителна информация относно тази задача.", true);
	}
	
	private View createLayoutForImageDialog() 
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The layout is inflated against the layout_root view in this activity's content. If that
		// view is absent, inflate returns the layout unattached.
		return inflater.inflate(R.layout.activity_item_image,	(ViewGroup) findViewById(R.id.layout_root));
	}
	
	/**
	 * decodeFile returns null for a path it cannot decode, and scaleImage would then throw
	 * NullPointerException on getWidth.
	 */
	private ImageView loadImageView(String fullPath) 
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		bitmap = BitmapFactory.decodeFile(fullPath, options);
		BitmapDrawable d = scaleImage(bitmap);
		ImageView imageView = new ImageView(this);
		imageView.setImageDrawable(d);
		return imageView;
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Fits the longer side into a 250dp box, keeping the aspect ratio. With density 2 the box is
	 * 500px, so a 1000x500 image gets xScale 0.5 and yScale 1.0, and uses 0.5 to become 500x250.
	 * Images smaller than the box are scaled up. The width and height fields end up holding the
	 * scaled size.
	 */
	private BitmapDrawable scaleImage(Bitmap bitmap) 
	{
		// Get current dimensions AND the desired bounding box
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		int bounding = dpToPx(250);
		Log.i("Test", "original width = " + Integer.toString(width));
		Log.i("Test", "original height = " + Integer.toString(height));
		Log.i("Test", "bounding = " + Integer.toString(bounding));

		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside your
		// bounding box AND either x/y axis touches it.
		float xScale = ((float) bounding) / width;
		float yScale = ((float) bounding) / height;
		float scale = (xScale <= yScale) ? xScale : yScale;
		Log.i("Test", "xScale = " + Float.toString(xScale));
		Log.i("Test", "yScale = " + Float.toString(yScale));
		Log.i("Test", "scale = " + Float.toString(scale));

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the
		// ImageView
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use
		BitmapDrawable result = new BitmapDrawable(scaledBitmap);
		Log.i("Test", "scaled width = " + Integer.toString(width));
		Log.i("Test", "scaled height = " + Integer.toString(height));

		return result;
	}

	/**
	 * Converts dp to px by rounding dp times density. For example, 250dp at density 1.5 gives
	 * 375px.
	 */
	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources()
				.getDisplayMetrics().density;
		return Math.round((float) dp * density);
	}

}
