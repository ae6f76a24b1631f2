/*
 * Shows and edits the lines of one task passed in the launching intent, keeping them in a local
 * database through three data sources that are opened in onCreate and onResume and closed in
 * onPause. updateList is the single refresh path: it reloads and sorts the lines, loads item names
 * for required-item tasks, recomputes whether export is allowed and rebuilds the adapter. Every
 * dialog that changes a line calls updateList after writing. The field taskLineGlobal carries the
 * line chosen by a click, a context menu or the add dialog into later dialog callbacks and into
 * the camera result. Export sends the task through TaskExporter, then marks it completed and
 * exported and closes the screen.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.ReqInventTableDataSource;
import com.galnera.dbsources.TaskLineTableDataSource;
import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.TaskLineTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ImageUT;
import com.galnera.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi") 
public class SubTasksActivity extends ListActivity {

	private static final String TAGCUR = "Tasks List: ";
	private static final String TAG = "PFL";
	/**
	 * Request code for the camera activity; onActivityResult only acts on results that carry it.
	 */
	private static final int OPEN_CAMERA_ACTIVITY = 1;
	private static final String IMAGE_DIR_NAME 	  = "Pfl_Mobile_Camera";
	private Context context;
	private SubTasksActivity activity;
	/**
	 * Lines of the task, sorted by the string form of their id; the list is replaced on every
	 * updateList and handed to the adapter, so adapter positions index into it.
	 */
	private List<TaskLineTable> values;
	private ListView list;
	private SubTasksAdapter adapter;
		
	// Global task line for
	// context menu to refer to
	private TaskLineTable taskLineGlobal;
	/**
	 * Task from the intent extras; its type decides which dialogs appear, and it is the object
	 * written back on export.
	 */
	private TaskTable taskGlobal;
	private int cursorPosition;
	private String taskId;
	/**
	 * Running count used to number new lines: it is set from the list size after the first load,
	 * then incremented by createNewTaskLine.
	 */
	private int numberOfTaskLines;
	private String reqInventListId;
	private boolean creatingTaskLines;
	
	/**
	 * Maps a line's desc, read as an item id, to that item's name; it is only filled for
	 * required-item tasks and stays null for other task types.
	 */
	private Map<String, String> itemNames;
	
	private TaskLineTableDataSource datasourceTL;
	private ReqInventTableDataSource datasourceRI;
	private InventTableDataSource datasourceIT;
	
	/**
	 * Screen size in pixels, used as the target size when decoding a saved photo.
	 */
	private int width, height;
		
	/**
	 * fromNotification is read from the intent; canExport is cached by updateList and read by
	 * onExport; usesReqInventList is fixed once in onCreate from the task type.
	 */
	private boolean fromNotification,
					canExport,
					usesReqInventList;
	
	private int type;
	
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);        
        setContentView(R.layout.activity_subtasks);
        activity = this;
        context = this;
        if (icicle != null) taskLineGlobal = (TaskLineTable) icicle.getSerializable("TaskLineGlobal");
        // Must run before usesReqInventList is computed, because that reads the type set here, and
        // before the title, which uses the task id.
        getExtrasFromIntent();
        // Set the title for the action bar
        getActionBar().setTitle("Задача " + taskId);
        // Init the list view
        list = (ListView) findViewById(android.R.id.list);
        // A long press on a row goes through onCreateContextMenu, which reads rows from the
        // adapter built by updateList.
        registerForContextMenu(list);
        // Init the data source
        initDBSources();
        
        // Open the data source
        openDBSources();
        
        // Checking here if the task uses ReqInvetList
        usesReqInventList = usesReqInventList();
        
        // The dimensions are needed later by getImage when a photo is decoded.
        setScreenDimentions();
        setThemColors();
        
        // Inflate the list view
        updateList();
        
        // If it is ASORR task and the list is empty create task lines
        // according to the required items
        if (usesReqInventList && values.size() == 0) createTaskLinesFromReqInventList();
        else numberOfTaskLines = values.size();
	}
	
	/**
	 * Initializes the data sources
	 */
	private void initDBSources() {
		datasourceTL = new TaskLineTableDataSource(context);
		datasourceRI = new ReqInventTableDataSource(context);
		datasourceIT = new InventTableDataSource(context);
	}
	
	private boolean usesReqInventList() {
		return (type == TaskTable.ASOR_MIN || type == TaskTable.ASOR_REQ) ? true : false;
	}

	private void setScreenDimentions() {
		// Getting screen dimentions
        Display display = getWindowManager().getDefaultDisplay();  

        // getSize is used from API level 13 onward; older levels fall back to getWidth and
        // getHeight.
        if(Build.VERSION.SDK_INT >= 13){  

            Point size = new Point();
            display.getSize(size);
            width  = size.x;  
            height = size.y;

        }else{  

            width  = display.getWidth();  
            height = display.getHeight();

        }
	}
	
	private void setThemColors() {
		// Colors the dummy button with the current theme color, which ThemeUtils returns as a
		// string that Color.parseColor accepts.
		Button line = (Button)findViewById(R.id.dummyBtn);
		line.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}
	
	private void createTaskLinesFromReqInventList() {
		// Runs only when a required-item task has no lines yet. It inserts the lines in the
		// background while a non-cancelable progress dialog is shown, and the orientation stays
		// locked until onPostExecute.
		new AsyncTask<Void,Void,Void>() {
			
			ProgressDialog prDialog;
			boolean failed;
			
			@Override
			protected void onPreExecute() {
				creatingTaskLines = true;
				MainActivity.lockOrientation(activity);
				prDialog = ProgressDialog.show(context, "", "Подготвяне на задължителни артикули...", true);
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				TaskLineTableDataSource srcTL = new TaskLineTableDataSource(context);
				ReqInventTableDataSource srcRI = new ReqInventTableDataSource(context);
				try {
					srcTL.open();
					srcRI.open();
					// Item ids come from the required list whose id was passed in the intent, and
					// each one becomes one line of this task. Any exception ends the loop and
					// removes the lines already made, so the next start builds them again.
					List<String> itemIds = srcRI.getAllForCust(reqInventListId);
					for (String itemId : itemIds) {
						srcTL.createTaskLine(taskId, itemId, "1", "", "", "0");
					}
				} catch (Exception e) {
					Log.w(TAG, e.getMessage());
					failed = true;
					srcTL.deleteAllLinesForTask(taskId);
				} finally {
					srcTL.close();
					srcRI.close();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void res) {
				creatingTaskLines = false;
				prDialog.dismiss();
				MainActivity.unlockOrientation(activity);
				// Back on the UI thread the list is reloaded from the database and
				// numberOfTaskLines is set from the new count; for example, 12 required items give
				// 12.
				updateList();
				numberOfTaskLines = values.size();
				if (failed) DialogUT.noActionDialog(context, "Грешка!", "Задължителните артикули не бяха подготвени.", true);
			}
		}.execute();
	}
	
	/**
	 * This method gets the required extras from the launching intent
	 */
	private void getExtrasFromIntent() {
		// The intent must carry a Boolean under From Notification and a TaskTable under Task,
		// because both are dereferenced here. The task's type string must be a decimal integer, or
		// parseInt throws.
		Bundle extras = getIntent().getExtras();        
        fromNotification = (Boolean) extras.getSerializable("From Notification");
        
        taskGlobal = (TaskTable)extras.getSerializable("Task");
        reqInventListId = (String) extras.getSerializable("ReqInventListId");
        
        taskId = taskGlobal.getId();
        type = Integer.parseInt(taskGlobal.getType());
	}
	
	/**
	 * Updates the list view
	 */
	private void updateList() {
		
		// The orientation stays locked while the adapter is cleared and rebuilt.
		MainActivity.lockOrientation(activity);
		
		Log.d(TAG,TAGCUR + "Updating list of items...");
		
		clearAdapter();
				
		// Item names are loaded after the lines because they are looked up one loaded line at a
		// time.
		loadItems();
		if (usesReqInventList) loadItemNames();
		
		// canExport is recomputed on every refresh, so a change to any line value is reflected
		// when the export button is pressed.
		canExport = checkCanExport();
		
		setDataInAdapter();
		
		MainActivity.unlockOrientation(activity);
	}
	
	private void clearAdapter() {
		// Clearing the items if there are any
		if (adapter != null) {
			adapter.clear();
		}		
	}
	
	private boolean loadItems() {
		// Replaces values with a fresh list from the database and sorts it before the adapter sees
		// it.
		values = datasourceTL.getAllLinesForTask(taskId);  
		sortListValues();
		Log.d(TAG,TAGCUR + "Items found: " + values.size());  		
		return (values.size() > 0) ? true : false;
	}
	
	private void loadItemNames() {
		// A new map is built on each call with one database lookup per line; lines that share a
		// desc write to the same key.
		itemNames = new HashMap<String, String>();
		
		for(TaskLineTable line : values) {
			String name = datasourceIT.getItemNameFromId(line.getDesc());
			itemNames.put(line.getDesc(),name);
		}
	}
	
	/**
	 * Checks if the task could be exported or not.
	 * Returns true if every line has value, otherwise returns false
	 * 
	 * @return
	 */
	private boolean checkCanExport() {
		
		// A task with no lines cannot be exported. Otherwise a single line with a null or empty
		// value blocks export, and new lines start with an empty value, so each must be answered
		// or photographed first.
		if (values.size() == 0) return false;
		
		for (TaskLineTable line : values) {
			if (line.getValue() == null || line.getValue().equals(""))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Sets the values in the adapter and creates then a list
	 */
	private void setDataInAdapter() {
		// A new adapter is built on each refresh over values itself, so a clicked position maps
		// directly to a line of the sorted list.
		adapter = new SubTasksAdapter(this, 
				android.R.id.list, 
				(ArrayList)values);
		
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Sorting the list by the string form of the id
	 */
	private void sortListValues() {
		// Ids are compared as strings, so the order is lexicographic: ids 2, 10 and 9 sort as 10,
		// 2, 9.
		Collections.sort(values, new Comparator<TaskLineTable>() {

			@Override
			public int compare(TaskLineTable object1, TaskLineTable object2) {
				String s1 = String.valueOf(object1.getId());
				String s2 = String.valueOf(object2.getId());
				return s1.compareTo(s2);
			}
		});
	}
	
	/**
	 * Selects the clicked task line and, for ASOR_REQ tasks,
	 * shows the availability check dialog
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Make the clicking nicer with animation
		Animations.clickAnimation(v);
		// Remembered so that the check dialog's callback knows which line to update.
		taskLineGlobal = adapter.getItem(position);
		// Only ASOR_REQ tasks react to a plain click; for other types the click only selects the
		// line.
		if(type == TaskTable.ASOR_REQ) showAsorReqCheckDialog();
	}
	
	/**
	 * Shows the dialog where the user can check (present or missing), wheter
	 * the product expected to be in the shop is there or not
	 */
	private void showAsorReqCheckDialog() {
		// Adapter with the two possible answers
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				context,android.R.layout.select_dialog_singlechoice);
		
		arrayAdapter.add("Наличен");
		arrayAdapter.add("Липсва");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The title is the item name looked up by the line's desc; itemNames is loaded because
		// ASOR_REQ is one of the required-list types.
		builder.setTitle(itemNames.get(taskLineGlobal.getDesc()));
		builder.setAdapter(arrayAdapter, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The answer is read from the text of the chosen entry: the first entry stores 1
				// and the other stores 0, and either counts as a value for checkCanExport. The
				// line is then written and the list refreshed, so the row and the export state
				// both update.
				if (arrayAdapter.getItem(which).equals("Наличен")) 
					taskLineGlobal.setValue("1");
				else 
					taskLineGlobal.setValue("0");
				
				datasourceTL.update(taskLineGlobal);
				updateList();
			}});
		builder.create().show();
	}
	

	/**
	 * Shows the "add new task line" dialog
	 */
	private void showAddNewTaskLineDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getAddNewLineDialogTitleForTaskType());
		builder.setPositiveButton("Да", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int which) {
				
				// The object returned by insert becomes the current line. For photo tasks the
				// camera opens at once for that line, and its result arrives in onActivityResult,
				// which relies on taskLineGlobal still pointing at it.
				TaskLineTable tab = createNewTaskLine();
				taskLineGlobal = tab;
				if(type == TaskTable.TAKE_PHOTO) openCamera(taskLineGlobal);
				
			}
		});
		builder.setNegativeButton("Не", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int which) {
				// operate no
			}});

		builder.create().show();
	}
	
	/**
	 * Creates new Task Line and returns it in order to be used
	 * later by adding items, comments etc
	 *  
	 * @return newly created taskLine
	 */
	protected TaskLineTable createNewTaskLine() {		
		// The desc is the next running number: with 3 lines loaded, numberOfTaskLines becomes 4
		// and the desc is "4". The value and comment start empty, so the new line blocks export
		// until it is filled.
		TaskLineTable taskLine = new TaskLineTable();
		
		taskLine.setTaskId(taskId);
		taskLine.setDesc(String.valueOf(++numberOfTaskLines));
		taskLine.setCheckValue("");
		taskLine.setValue("");
		taskLine.setComment("");
		
		return datasourceTL.insert(taskLine);		
	}
	/**
	 * Returns a title for the 'add new task line' 
	 * dialog based on the task line type
	 * 
	 * @return
	 */
	private String getAddNewLineDialogTitleForTaskType() {
		
		return (type == TaskTable.TAKE_PHOTO) ? 
				"Добавяне на нова снимка?" : "Добавяне на нов ред към Задача?";
	}
	
	/**
	 * Shows a dialog where the user can add 
	 * comment to a task line
	 * 
	 * True parameter means that there is already a comment
	 * so its should be changed and of course 
	 * the comment dialog will be to change the existing comment
	 * instead of adding a new one
	 * 
	 * @param change
	 */
	private void showAddCommentDialog(boolean change) {
		
		// The orientation stays locked while the dialog is open; the Save, Cancel and Delete
		// buttons each unlock it.
		MainActivity.lockOrientation(activity);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
    	alert.setTitle("Коментар:");

    	final EditText input = new EditText(context);
	    DialogUT.showSoftKeyboard(context, input);
	    
    	// When editing, the existing comment is prefilled and selected, so typing replaces it.
    	if (change) {
    		String comment = taskLineGlobal.getComment();
    		input.setText(comment);
    		input.setSelectAllOnFocus(true);
    	}
    	
	    //Setting the text to allow multiple lines with the created edit text
	    input.setInputType(EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
	    input.requestFocus();
	    
    	alert.setView(input);
    	
    	alert.setPositiveButton("Запази", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Hides the soft keyboard that was shown for the input before the comment is stored.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			String comment = input.getText().toString();
			taskLineGlobal.setComment(comment);
			// Writes the edited comment to the database, then refreshes so the row and the context
			// menu reflect it.
			datasourceTL.update(taskLineGlobal);
		    
			MainActivity.unlockOrientation(activity);
			updateList();
			}
		});

		alert.setNegativeButton("Отмени",new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  getWindow().setSoftInputMode(
					  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			  MainActivity.unlockOrientation(activity);
		  }});
		// Delete is only offered when a comment exists. It stores an empty comment, which
		// onCreateContextMenu treats as having no comment.
		if (change) alert.setNeutralButton("Изтрий", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
				taskLineGlobal.setComment("");
				datasourceTL.update(taskLineGlobal);
				
				MainActivity.unlockOrientation(activity);
				updateList();
		}});
		alert.create().show();
	}

	/**
	 * Shows the image if there is one saved
	 * for that task line
	 */
	private void showImage() {
		// The line's value is used as the photo's file name inside the camera folder.
		Bitmap itemImg = getImage(taskLineGlobal.getValue());
		ImageView img = new ImageView(context);
		img.setImageBitmap(itemImg);
		loadPhoto(img, width, height);
	}
	
	private Bitmap getImage(String fileName) {
		// The path is the public Pictures directory, then IMAGE_DIR_NAME, then the file name.
		String pathName = Environment.getExternalStoragePublicDirectory(
	    		Environment.DIRECTORY_PICTURES) + File.separator + IMAGE_DIR_NAME + File.separator + fileName;

		// The photo is decoded with the screen size as its target, so a large photo is sampled
		// down before display.
		return ImageUT.decodeSampledBitmapFromFile(pathName, width, height);
	}
	
	
	private void loadPhoto(ImageView imageView, int width, int height) {
		
		MainActivity.lockOrientation(activity);
		
		ImageView tempImageView = imageView;

		AlertDialog.Builder imageDialog = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The image dialog layout is inflated and given the drawable from the passed view, so the
		// bitmap decoded in showImage is reused, not decoded again.
		View layout = inflater.inflate(R.layout.activity_item_image,
				(ViewGroup) findViewById(R.id.layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
		image.setImageDrawable(tempImageView.getDrawable());

		imageDialog.setView(layout);

		imageDialog.setPositiveButton("Назад", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		
		imageDialog.create().show();
		
		MainActivity.unlockOrientation(activity);
	}
	
	private void openCamera(TaskLineTable taskLine) {
		
		Intent intent = new Intent(context,CameraActivity.class);
		intent.putExtra("TaskId", taskId+"-"+taskLine.getId());
		intent.putExtra("starCamera", true);
		// The result comes back to onActivityResult, which matches it by OPEN_CAMERA_ACTIVITY.
		startActivityForResult(intent, OPEN_CAMERA_ACTIVITY);
	}
		
	/**
	 * The callback method from the export button
	 * 
	 * @param v
	 */
	public void onExport(View v) {
		Animations.clickAnimation(v);
		// Uses the value cached by the last updateList; when export is not allowed, an
		// informational dialog reports that the task is unfinished.
		if (canExport) showUploadTaskDialog();
		else DialogUT.noActionDialog(context, "Незавършена задача!", "Не може да бъде направен отчет!", true);
	}
	
	private void showUploadTaskDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Отчитане на задачата?");
		builder.setPositiveButton("Да", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int which) {
				
				uploadTask();
				
			}
		});
		builder.setNegativeButton("Не", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int which) {
				// operate no
			}});

		builder.create().show();
	}

	/**
	 * Sends the task through TaskExporter, then marks it as completed
	 * and exported and stores it
	 * 
	 */
	protected void uploadTask() {
	
		// Opens its own task data source on the UI thread and sends the task in the background.
		// Then, on the UI thread, it marks the sent task completed and exported, saves it and
		// closes the source.
		new AsyncTask<Void, Void, Boolean>() {

			ProgressDialog dialog;
			TaskTableDataSource src;
			
			@Override
			protected void onPreExecute() {
				MainActivity.lockOrientation(activity);
				dialog = ProgressDialog.show(context, "", "Отчитане на задача...", true);
				src = new TaskTableDataSource(context);
				src.open();
				taskGlobal.setEndDate(DateUT.getToday());
				taskGlobal.setEndTime(DateUT.getTimeNow());
				taskGlobal.setTimespawn(DateUT.calculateTimespawn(taskGlobal.getStartTime(), taskGlobal.getEndTime()));
			}
			
			@Override
			protected Boolean doInBackground(Void... arg0) {				
				
				return new TaskExporter(context, taskGlobal).export();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				if (!result) {
					src.close();
					DialogUT.noActionDialog(context, "Неуспешно отчитане на задача!", "Опитайте отново.", true);
					MainActivity.unlockOrientation(activity);
					return;
				}
				
				// TasksActivity is told through a static call that a task was exported, before the
				// task row is saved.
				TasksActivity.taskWasExported();
			    taskGlobal.setStatus(TaskTable.STATUS_COMPLETED);
			    taskGlobal.setIsExported("1");
				src.update(taskGlobal);				
				src.close();
				
				// The success dialog's only button finishes this activity.
				showUploadSuccessDialog();
				MainActivity.unlockOrientation(activity);
			}
			
		}.execute();
	}
	
	private void showUploadSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Задача " + taskGlobal.getId() + " беше отчетена успешно!");
		builder.setPositiveButton("Добре", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int which) {
				finish();
			}});
		
		builder.create().show();
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
		if (requestCode == OPEN_CAMERA_ACTIVITY) {
			if(resultCode == RESULT_OK){
				// The camera returns the photo path under Path; storing it as the line's value
				// makes the line count as filled for checkCanExport.
				String filePath = (String)data.getExtras().getSerializable("Path");
				taskLineGlobal.setValue(filePath);
				// The data sources are reopened because onPause closed them while the camera
				// activity was in front, and onActivityResult runs before onResume.
				openDBSources();
				boolean isUpdated = datasourceTL.update(taskLineGlobal);
				if (isUpdated) Log.i(TAG, "Обновена Линия: " + taskLineGlobal.getId() + ", Задача: " + taskId);
			}else if(resultCode == RESULT_CANCELED){
				// On cancel, the line inserted before the camera opened keeps its empty value,
				// which keeps the task from being exported.
				DialogUT.noActionDialog(context, "Отмяна!", "Снимката не е запаметена.", true);
			}
		}


	}
	
	/**
	 * Going to the details activity with the right id to get the task with it
	 * and also giving the task array list for sliding through the tasks in the detail view.
	 * @param id
	 */
	private void goToSubTasksActivity(int id) {
		Intent intent = new Intent(context, TaskDetailsActivity.class);
		intent.putExtra("Position", id);
		intent.putExtra("Task", taskGlobal);
		intent.putExtra("List", (ArrayList)values);
		intent.putExtra("From Notification", false);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Creates the context menu and also sets where the
	 * cursor was clicked so the task that was clicked 
	 * is actually displayed in the context menu.
	 * 
	 * @param menu
	 * @param v
	 * @param menuInfo
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Animations.clickAnimation(v);
				
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position and line are stored so that onContextItemSelected and the dialogs it opens
		// act on the long-pressed row.
		cursorPosition = info.position;
		taskLineGlobal = adapter.getItem(cursorPosition);
		// Photo lines that already have a photo get a header with their number and a view item.
		// For other lines, the item name becomes the header when names were loaded.
		if (type == TaskTable.TAKE_PHOTO && !taskLineGlobal.getValue().equals("")) {
			menu.setHeaderTitle("Снимка "+ taskLineGlobal.getDesc());
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "Виж снимка");
		} else if (itemNames != null) {
			// Item names are only loaded for tasks using the required items list
			menu.setHeaderTitle(itemNames.get(taskLineGlobal.getDesc()));
		}
		
		// An empty comment offers only the add item; otherwise the view and edit items are
		// offered.
		if (taskLineGlobal.getComment().equals("")) {
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "Добави коментар");
		}
		else {
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "Виж коментар");
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "Промени коментар");
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are told apart by their title, so these strings must match the ones added in
		// onCreateContextMenu exactly.
		if(item.getTitle()=="Добави коментар"){
			showAddCommentDialog(false);
			return true;
		} else if(item.getTitle()=="Виж коментар"){
			DialogUT.noActionDialog(context, "Коментар", taskLineGlobal.getComment(), false);
			return true;
		} else if(item.getTitle()=="Промени коментар"){
			showAddCommentDialog(true);
			return true;
		} else if(item.getTitle()=="Виж снимка"){
			showImage();
			return true;
		} else if(item.getTitle()=="Направи нова снимка"){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creating teh menu items 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task_details, menu);
		return true;
	}
	
	/**
	 * This method is used to navigate with the menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get the id of the menu item so it can be used for comparison
		int id = item.getItemId();
		
		switch (id) {
			// The add item is the only one handled; every other item is still reported as handled,
			// because the method returns true.
			case R.id.add: 
				// Open the dialog for adding a new task line
				showAddNewTaskLineDialog();
				break;
			default: 
				break;
	    		}
	    
	    return true;
	}

	public TaskTable getTaskGlobal() {
		return taskGlobal;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("TaskLineGlobal", taskLineGlobal);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The sources are reopened here because onPause closes them. The list is reloaded so that
		// changes written while away, such as a new photo path, show up.
		openDBSources();
		updateList();
		if (creatingTaskLines) MainActivity.lockOrientation(activity);
	}

	@Override
	protected void onPause() {
		// Close the data source every time it is not needed
		// and when the application is paused 
		closeDBSources();
		super.onPause();
	}
	/**
	 * Opens all the data sources for this activity
	 */
	private void openDBSources() {
		datasourceTL.open();
		datasourceRI.open();
		datasourceIT.open();
	}
	
	/**
	 * Closes all the dat sources for this activity
	 */
	private void closeDBSources() {
		datasourceTL.close();
		datasourceRI.close();
		datasourceIT.close();
	}
}
