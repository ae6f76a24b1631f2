/*
 * Lists tasks filtered by status and ordered by priority. It lets the user accept new pending
 * tasks, complete tasks and pull new ones from the server. On start, pending tasks are offered in
 * a multi-choice dialog that marks each one open or rejected before the list loads; otherwise the
 * open tasks are shown. Sync runs in an AsyncTask with a spinner on the sync menu item, and its
 * result leads to the accept dialog, a retry dialog or a toast. Task and customer sources are
 * opened in onCreate and onResume and closed in onPause.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.sync.SalesRaiderAuth;
import com.galnera.sync.SyncIn;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class TasksActivity extends ListActivity{
	
	private static final boolean DEBUG 							= false;
	private static final String TAG 							= "PFL:";
	private static final String TAGCUR 							= "Tasks List: ";
	
	/**
	 * Values for sort; each one picks which status query loadTasks runs.
	 */
	private final int SORT_ALL									= 0;
	private final int SORT_OPEN 								= 1;
	private final int SORT_REJECTED 							= 2;
	private final int SORT_COMPLETED							= 3;
	
	private Context context;
	private TasksActivity activity;
	private ListView list;
	private TaskAdapter adapter;
	private TaskTableDataSource datasourceT;
	private CustTableDataSource datasourceCT;
	private CustTable custGlobal;
	private TaskTable taskGlobal;
	private OptionsTable option;
	/**
	 * Static so that attemptTaskSync can attach its spinner. It must be set by onCreateOptionsMenu
	 * or onOptionsItemSelected before any sync starts, because onPreExecute dereferences it.
	 */
	private static MenuItem menuItem;
	private int sort;
	private int cursorPosition;
	/**
	 * Set through the static taskWasExported method and consumed once in onResume.
	 */
	static private boolean taskWasExported;
	private boolean fromNotification;
	private List<TaskTable> values;
	
	
	
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		activity								= this;
		context 								= this;
		getExtrasFromIntent();
		initOptionTable();
		list 									= (ListView) findViewById(android.R.id.list);
		registerForContextMenu(list);
		datasourceT 							= new TaskTableDataSource(context);
		datasourceCT							= new CustTableDataSource(context);
		openDBSources();
		
		// With pending tasks, the list loads only once the dialog is closed. At that point sort
		// still holds its default 0, so the list uses SORT_ALL.
		if(datasourceT.hasPending()){
			List<TaskTable> pending 			= datasourceT.getPending();
			showAcceptPendingTasksDialog(pending);
		}else{
			sort 								= SORT_OPEN;
			updateList();
		}
		
	}
	
	
	
	
	private void initOptionTable() {
		OptionTableDataSource src 				= new OptionTableDataSource(context);
		src.open();
		option 									= src.getSettings();
		src.close();
	}

	
	


	private void getExtrasFromIntent() {
		// The intent must carry a Boolean under this key; the cast unboxes it, so missing extras
		// or a missing value throws.
		fromNotification 						= (Boolean) getIntent().getExtras().getSerializable("From notification");
	}
	
	
	
	
	private void showAcceptPendingTasksDialog(final List<TaskTable> pending) {
		// Locked here and released by setDataInAdapter when the OK or cancel handler reloads the
		// list.
		MainActivity.lockOrientation(activity);
		final String[] items 					= new String[pending.size()];
		final boolean[] itemsChecked 			= new boolean[pending.size()];
		
		// Every item starts checked; tasks tied to a customer also show the customer name and
		// deadline on extra lines.
		for (int i = 0; i < pending.size(); i++) {
			TaskTable task 						= pending.get(i);
			if(hasCustRelation(task)){
				String custName 				= datasourceCT.getCustNameFromNum(task.getCustNum());
				items[i] 						= task.getName() + "\nклиент: " + custName + "\nсрок: " + task.getDeadLineDate();
			}else{
				items[i] 						= task.getName();
			}
			itemsChecked[i] 					= true;
		}
		
		AlertDialog.Builder builder 			= new AlertDialog.Builder(context);
		builder.setTitle("Задачи за приемане");
		builder.setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				itemsChecked[which] 			= isChecked;
		   }
		});
		
		// Only OK writes statuses: checked tasks become open and unchecked ones rejected, each
		// saved, and then the list reloads. Index i lines up with pending because items was built
		// in the same order.
		builder.setPositiveButton("Добре", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < items.length; i++) {
					TaskTable task 				= pending.get(i);
					if(itemsChecked[i]){
						task.setStatus(TaskTable.STATUS_OPEN);
						if(datasourceT.update(task))
							Log.i(TAG,   		"Приета задача номер " + task.getId());
					}else{
						task.setStatus(TaskTable.STATUS_REJECTED);
						if(datasourceT.update(task))
							Log.e(TAG,   		"Отхвърлена задача номер " + task.getId());
					}
				}
				updateList();
			}
		});
		// Back or a tap outside writes no status: the tasks stay pending and are offered again,
		// and the list still loads.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				updateList();
			}
		});
		builder.create().show();
		
	}

	
	
	
	
	private void updateList() {
		clearAdapter();
		loadTasks();
		setDataInAdapter();
	}
	
	
	
	
	private void clearAdapter() {
		if(adapter != null) adapter.clear();
	}

	
	
	
	
	/**
	 * SORT_ALL shows opened tasks followed by completed ones; rejected tasks appear only under
	 * SORT_REJECTED. Returns whether anything was loaded, and only a non-empty list is sorted.
	 */
	private boolean loadTasks() {
		if(sort==SORT_ALL){
			values = datasourceT.getAllOpened();
			datasourceT.attachAllCompleted(values);
		}else if(sort==SORT_OPEN){
			values = datasourceT.getAllOpened();
		}else if(sort==SORT_COMPLETED){
			values = datasourceT.getAllCompleted();
		}else if(sort==SORT_REJECTED){
			values = datasourceT.getAllRejected();
		}
		
		if(values.size()>0){
			sortListValues();
			return true;
		}else{
			return false;
		}
	}
	
	
	
	// Priorities are compared as integers, so priorities "3", "1", "2" list as 1, 2, 3; an
	// exported task's empty priority goes last.
	static final Comparator<TaskTable> PRIORITY_ORDER = new Comparator<TaskTable>() {
	    public int compare(TaskTable object1, TaskTable object2) {	
	    	Integer ob1 = object1.getPriority().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(object1.getPriority());
	    	Integer ob2 = object2.getPriority().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(object2.getPriority());
	    	return ob1.compareTo(ob2);
	    }
	};
	
	private void sortListValues() {
		Collections.sort(values, PRIORITY_ORDER);
	}
	
	
	
	
	
	private void setDataInAdapter(){
		// A new adapter is built on every reload; the cast requires the data source to return an
		// ArrayList.
		adapter 		= new TaskAdapter(this, android.R.id.list, (ArrayList<TaskTable>) values);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Releases the lock taken in showAcceptPendingTasksDialog and attemptTaskSync.
		MainActivity.unlockOrientation(activity);
	}
	
	
	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		TaskTable task 				= adapter.getItem(position);
		// Only tasks tied to a customer open the sub-task screen. custGlobal is loaded first
		// because goToSubTasksActivity reads its ReqInventListId. The others open the details pager.
		if(hasCustRelation(task)){
			custGlobal = datasourceCT.getCustTableFromCustNum(task.getCustNum());
			goToSubTasksActivity(task);
		}else{
			Intent intent = new Intent(context, TaskDetailsActivity.class);
			intent.putExtra("List", (ArrayList<TaskTable>) values);
			intent.putExtra("Position", position);
			intent.putExtra("From Notification", false);
			startActivity(intent);
		}
	}

	
	
	
	
	/**
	 * A task counts as customer-related when its type string equals one of these five type codes
	 * written in decimal.
	 */
	static boolean hasCustRelation(TaskTable task) {
		return task.getType().equals(String.valueOf(TaskTable.TAKE_PHOTO))
				|| task.getType().equals(String.valueOf(TaskTable.ASOR_MIN))
				|| task.getType().equals(String.valueOf(TaskTable.ASOR_REQ))
				|| task.getType().equals(String.valueOf(TaskTable.CHECK_PRICE))
				|| task.getType().equals(String.valueOf(TaskTable.CHECK_PRICE_COMP));
	}

	
	
	
	
	private void goToSubTasksActivity(TaskTable task) {
		Intent intent = new Intent(context, SubTasksActivity.class);
		// Opened from the list, so the sub-task screen is told it did not come from a
		// notification.
		intent.putExtra("From Notification", false);
		intent.putExtra("ReqInventListId", 	custGlobal.getReqInventListId());
		intent.putExtra("Task", 			task);
		startActivity(intent);
	}

	
	
	
	
	private void showTryAgainDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Неуспех!");
		builder.setMessage("Бяха намерени нови задачи, но възникна проблем при синхронизирането им!");
		builder.setPositiveButton("Опитай Пак", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					attemptTaskSync();
			}
		});
		builder.setNegativeButton("Отказ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.create().show();
	}
	
	
	
	
	
	/**
	 * Runs when the sync item is tapped, when the retry button is pressed, or when the options
	 * menu is built over an empty task table.
	 */
	private void attemptTaskSync() {
		 new AsyncTask<Void, Void, Void>() {
			 
			 SalesRaiderAuth auth;
			 boolean downloaded = false;
			 boolean newTasks 	= false;
			
			 @Override
			protected void onPreExecute() {
				MainActivity.lockOrientation(activity);
				auth = new SalesRaiderAuth(context, true);
				menuItem.setActionView(R.layout.progressbar2);
				menuItem.expandActionView();
			}
			 
			protected Void doInBackground(Void... params) {
				boolean[] result 	= download(auth);
				downloaded 			= result[0];
				newTasks 			= result[1];
				try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// Both flags true means tasks were synced and downloaded, so the pending ones are
				// offered. newTasks alone means the sync succeeded but the download did not, so a
				// retry is offered. Anything else, including a failed sync, shows the no-new-tasks
				// toast.
				if(downloaded && newTasks){
					showAcceptPendingTasksDialog(datasourceT.getPending());
				}else if(newTasks){
					showTryAgainDialog();
				}else{
					showToast("Не бяха намерени нови задачи!", Toast.LENGTH_SHORT);
				}
				menuItem.collapseActionView();
				menuItem.setActionView(null);
				MainActivity.unlockOrientation(activity);
			}
			

		}.execute();
	}
	
	
	
	
	protected void showToast(final String text, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, text, length).show();				
			}
		});
	}
	
	
	

	/**
	 * result[0] is the download outcome and result[1] whether the task sync succeeded; both stay
	 * false when the sync fails. For example, sync true with getDownSuccess false gives {false,
	 * true}, which onPostExecute turns into the retry dialog.
	 */
	private boolean[] download(SalesRaiderAuth auth) {
		boolean[] result = new boolean[2];
		boolean tasksSyncSuccess = SyncIn.syncTasks(context, option, auth);
		if(tasksSyncSuccess){
			result[0] = SyncIn.getDownSuccess();
			result[1] = true;
		}
		return result;
	}
	
	
	
	

	@SuppressWarnings("deprecation")
	private void completeTask() {
		MainActivity.lockOrientation(activity);
		taskGlobal.setEndDate(DateUT.getToday());
		taskGlobal.setEndTime(DateUT.getTimeNow());
		taskGlobal.setTimespawn(DateUT.calculateTimespawn(taskGlobal.getStartTime(), taskGlobal.getEndTime()));
		taskGlobal.setStatus(TaskTable.STATUS_COMPLETED);
		if(datasourceT.update(taskGlobal))
			Log.i(TAG,   "Задача " + taskGlobal.getId() + " успешно приключена.");
		MainActivity.unlockOrientation(activity);
	}
	
	
	
	
	

	/**
	 * Sends the long-pressed completed task through TaskExporter in the background; on success it
	 * is marked exported, the open tasks are renumbered and the list reloads.
	 */
	@SuppressWarnings("deprecation")
	private void exportTask() {
		final TaskTable task = taskGlobal;
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				MainActivity.lockOrientation(activity);
			}
			
			protected Boolean doInBackground(Void... params) {
				return new TaskExporter(context, task).export();
			}
			
			protected void onPostExecute(Boolean result) {
				if(result){
					task.setIsExported("1");
					datasourceT.update(task);
					changePriorityForRemainingTasks();
					updateList();
					showToast("Задача " + task.getId() + " беше отчетена успешно!", Toast.LENGTH_SHORT);
				}else{
					showToast("Неуспешно отчитане на задача!", Toast.LENGTH_SHORT);
				}
				MainActivity.unlockOrientation(activity);
			}
		}.execute();
	}
	
	
	
	
	/**
	 * Runs after an export so the remaining open tasks get consecutive priorities 1, 2, 3 and so
	 * on, in their current priority order, each one saved.
	 */
	private void changePriorityForRemainingTasks() {
		List<TaskTable> tasks = datasourceT.getAllOpened();
		sortTasksList(tasks);
		int count = 1;
		for(TaskTable task : tasks){
			task.setPriority(String.valueOf(count));
			datasourceT.update(task);
			count++;
		}
	}
	
	
	
	private void sortTasksList(List<TaskTable> list) {
		Collections.sort(list, PRIORITY_ORDER);
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The long-pressed row's task is kept in taskGlobal for onContextItemSelected; completed
		// tasks get the report entry and the others get the complete entry.
		cursorPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		taskGlobal = adapter.getItem(cursorPosition);
		int status = taskGlobal.getStatus();
		menu.setHeaderTitle("Задача " + taskGlobal.getId());
		if(status == TaskTable.STATUS_COMPLETED)
			menu.add(0, v.getId(), 0, "Отчети");
		else
			menu.add(0, v.getId(), 0, "Приключи");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getTitle()=="Отчети"){
				exportTask();
		}else if(item.getTitle()=="Приключи"){
				completeTask();
		}else if(item.getTitle()=="Детайлно"){
		}else{
			return false;
		}
		return true;
	}
	
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tasks, menu);
		menuItem = menu.findItem(R.id.syncTasks);
		// The menu is inflated first because attemptTaskSync needs menuItem; an empty task table
		// triggers a sync straight away.
		if(datasourceT.isEmpty())
			attemptTaskSync();
		return true;
	}

	
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each filter entry sets sort and rebuilds the list; every item is reported as handled.
		switch(item.getItemId()){
		case R.id.syncTasks:
			menuItem = item;
			attemptTaskSync();
			break;
		case R.id.show_unfinished:
			sort = SORT_OPEN;
			updateList();
			break;
		case R.id.show_completed:
			sort = SORT_COMPLETED;
			updateList();
			break;
		case R.id.show_rejected:
			sort = SORT_REJECTED;
			updateList();
			break;
		case R.id.show_all:
			sort = SORT_ALL;
			updateList();
			break;
		}
		return true;
	}
	
	
	
	
	static public void taskWasExported(){
		taskWasExported = true;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		openDBSources();
		
		// After an export elsewhere, priorities are renumbered and the list is rebuilt once, then
		// the flag is cleared.
		if(taskWasExported){
			changePriorityForRemainingTasks();
			taskWasExported = false;
			updateList();
		}
	}
	
	
	

	@Override
	protected void onPause() {
		// Sources closed here are reopened in onResume.
		closeDBSources();
		super.onPause();
	}
	
	
	
	
	private void openDBSources() {
		datasourceT.open();
		datasourceCT.open();
	}
	
	
	
	
	
	private void closeDBSources() {
		datasourceT.close();
		datasourceCT.close();
	}
	
	
	
	
	@Override
	public void onBackPressed() {
		// When opened from a notification, back goes to MainActivity with CLEAR_TOP instead of
		// returning to the previous screen.
		if(fromNotification){
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else
			super.onBackPressed();
	}
	
	
	
	
	
	
	
	
}
