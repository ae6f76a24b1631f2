/*
 * Shows one task record passed in through the fragment arguments and drives its life cycle:
 * pending, completed, reported, or for messages unread, read and scheduled for deletion.
 * updateTaskStatus reads the task's exported flag, end date and type, and picks the status text,
 * the countdown and the single action button's label and listener. Execution runs a TaskExecutor
 * in an AsyncTask, stamps the task as completed and saves it through TaskTableDataSource.
 * Reporting uploads it with SyncOut, then renumbers the priorities of the remaining open tasks. A
 * static instance, the setters and a static success flag are how collaborators given the fragment
 * can report back, and inner dialog fragments hold the wake lock release and the next step.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.sync.SyncOut;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi","Wakelock"})
public class TaskFragment extends Fragment {

	// Request code for the camera activity; onActivityResult only reacts to this value.
	private final static int OPEN_CAMERA_ACTIVITY = 1;
	// Set on every onCreateView and refresh, returned by getCurrentInstance and passed to MyTimer
	// and TaskExecutor; it is null until the first view is created.
	private static TaskFragment instance;
	private FragmentManager fm;
	private View rootView;
	private Context context;
	// Read only in showFailDialog for type "0". True offers a retry dialog, while the default
	// false shows a plain notice.
	protected boolean appFileExists;
	// One progress dialog slot shared by execution and sending; dismissProgressDialog closes
	// whichever was shown last.
	private ProgressDialog dialog;
	// Filled through setDataSyncMessage and used as the body of the type "2" success and failure
	// dialogs; it stays null if never set.
	private String dataSyncMessage;
	// Static, so it outlives a single fragment; onCreateView resets it to false and the execution
	// task reads it after its background work.
	private static boolean taskExecuteSuccess;
	private Button action;
	// Comes from the "CustRelation" argument; true makes the relation label show a looked-up
	// customer name instead of fixed placeholder text.
	protected boolean hasCustRelation;
	// Static scratch copy of the task type, overwritten on each success or failure dispatch.
	private static String TASK_TYPE;
	private TaskExecutor executor;
	// True when the stored type string equals TaskTable.MESSAGE; it switches both the status texts
	// and the button behaviour.
	protected boolean isMessage;
	// The one task object this screen edits in place; completeTask and finaliseTaskAfterSend
	// change it, and updateTaskDatabase writes it back.
	private TaskTable taskGlobal;
	private TextView priority_lbl;
	private TextView relation_lbl;
	private TextView start_date_lbl;
	private TextView deadline_lbl;
	private TextView status_lbl;
	private TextView time_left_lbl;
	private TextView name;
	private TextView priority;
	private TextView relation;
	private TextView start_date;
	private TextView deadline;
	private TextView status;
	private TextView days;
	private TextView hours;
	private TextView minutes;
	private TextView seconds;
	// Created only for a pending, non-message task that has a deadline date.
	private MyTimer timer;
	private PowerManager powerManager;
	// Full wake lock created in onCreateView but not acquired there; background work acquires it
	// and dialog buttons release it.
	private PowerManager.WakeLock wakeLock;
	private TaskTableDataSource datasourceT;
	private CustTableDataSource datasourceCT;
	// New SyncOut built for each send attempt in that task's onPreExecute.
	private SyncOut out;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters here: the arguments and data sources must load before checkForTypeMessage
		// reads the task, and isMessage must be known before updateTaskStatus picks the button.
		rootView = inflater.inflate(R.layout.task_fragment, container, false);
		context = rootView.getContext();
		instance = this;	
		// Reset because the static flag could still hold the result from an earlier instance.
		taskExecuteSuccess = false;
		isMessage = false;
		setUpClassElementsAndFields();
		setUpChildViews();
		checkForTypeMessage();
		populateChildViews();
		updateTaskStatus();
		initializeWakeLock(context);
		return rootView;
	}
	
	private void checkForTypeMessage() {
		// The constant is turned into a string because the task keeps its type as text; for
		// example, a type string of "3" never matches unless MESSAGE is 3.
		isMessage = taskGlobal.getType().equals(String.valueOf(TaskTable.MESSAGE));
	}

	private void refresh() {
		// Redraws only the text fields; the status and button change later, when updateTaskStatus
		// runs from a dialog or from the type 4/5 branch.
		populateChildViews();
		TaskFragment.instance = this;
	}

	@Override
	public void onResume() {
		// Paired with onPause so the task data source is open only while the fragment is visible.
		datasourceT.open();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		datasourceT.close();
		super.onPause();
	}
	
	private void setUpClassElementsAndFields() {
		fm = getFragmentManager();
		Bundle args = getArguments();
		// The arguments must contain a serializable TaskTable under "Task" and a Boolean under
		// "CustRelation"; a missing Boolean fails when it is unboxed to boolean.
		taskGlobal = (TaskTable)args.getSerializable("Task");
		hasCustRelation = (Boolean)args.getSerializable("CustRelation");
		datasourceT = new TaskTableDataSource(context);
		datasourceCT = new CustTableDataSource(context);
		datasourceT.open();
		// Sets NumberUT to a minimum of two integer digits before the countdown formats any
		// values.
		NumberUT.setMinimumIntegerDigits(2);
	}
	private void setUpChildViews() {
		catchLabelViews();
		setThemeColorsOfLabelViews();
		catchOtherTextViews();
		setUpButtons();
	}
	
	private void setUpButtons() {
		Button dummyBtn = (Button)rootView.findViewById(R.id.dummyBtn);
		dummyBtn.setBackgroundColor(Color.WHITE);
		
		action = (Button)rootView.findViewById(R.id.execute);
		action.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		// Default wiring; updateTaskStatus may replace it right after with the send, read or
		// delete variant.
		switchToExecuteBtn();
	}
	
	// GONE also removes the button from the layout, so exported tasks show no action at all.
	private void disableActionBtn() {
		action.setClickable(false);
		action.setVisibility(View.GONE);
	}

	private void switchToSendBtn() {
		// Each switch method replaces both the label and the only click listener, so the last
		// switch called decides what the button does.
		action.setText("Отчети");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				// A positive answer in SendTaskDialog starts sendTaskTableToServer.
				showSendTaskDialog("Изпращане на данните по задачата?",null,"Да","Не");
			}
		});
	}
	private void switchToExecuteBtn() {
		action.setText("Изпълни");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				// A positive answer in ExecuteTaskDialog starts executeTaskAsync.
				showExecuteDialog("Изпълнение на задачата?",null,"Да","Не");
			}
		});
	}
	
	private void switchToReadMessageBtn() {
		action.setText("Прочети");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				// For messages, the dialog body is taken from the task's customer-number field,
				// and reading it changes no stored state.
				DialogUT.noActionDialog(context, "Съобщение - " + taskGlobal.getId(), taskGlobal.getCustNum(), false);
			}
		});
	}
	
	private void switchToScheduleForDeleteBtn() {
		action.setText("Назначи изтриване");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				// Captures the task and data source at click time; marking it exported with "1" is
				// saved, but the screen is not redrawn until updateTaskStatus runs again.
				Runnable r = new Runnable() {
					TaskTable task = taskGlobal;
					TaskTableDataSource datasource = datasourceT;
					@Override
					public void run() {
						task.setIsExported("1");
						datasource.update(task);
					}
				};
				DialogUT.actionDialog(context, R.drawable.alert_warning, "Внимание!", "Назначаване на изтриване на съобщението?", r);
			}
		});
	}
	private void catchLabelViews() {
		priority_lbl = (TextView) rootView.findViewById(R.id.priority_lbl);
		relation_lbl = (TextView) rootView.findViewById(R.id.relation_lbl);
		start_date_lbl = (TextView) rootView.findViewById(R.id.start_date_lbl);
		deadline_lbl = (TextView) rootView.findViewById(R.id.deadline_lbl);
		status_lbl = (TextView) rootView.findViewById(R.id.status_lbl);
		time_left_lbl = (TextView) rootView.findViewById(R.id.time_left_lbl);
	}

	//Sets theme color of textviews that are only used as labels.
	private void setThemeColorsOfLabelViews() {
		// Color.parseColor throws IllegalArgumentException if the theme colour string cannot be
		// parsed.
		priority_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		relation_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		start_date_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		deadline_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		status_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		time_left_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));		
	}
	
	private void catchOtherTextViews() {
		name = (TextView) rootView.findViewById(R.id.name);
		// The name is the only value field tinted with the theme colour, like the labels.
		name.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		priority = (TextView) rootView.findViewById(R.id.priority);
		relation = (TextView) rootView.findViewById(R.id.relation);
		start_date = (TextView) rootView.findViewById(R.id.start_date);
		deadline = (TextView) rootView.findViewById(R.id.deadline);
		status = (TextView) rootView.findViewById(R.id.status);
		days = (TextView) rootView.findViewById(R.id.days);
		hours = (TextView) rootView.findViewById(R.id.hours);
		minutes = (TextView) rootView.findViewById(R.id.minutes);
		seconds = (TextView) rootView.findViewById(R.id.seconds);
	}

	private void populateChildViews() {
		name.setText(taskGlobal.getName());
		// The priority may be an empty string once the task has been sent.
		priority.setText(taskGlobal.getPriority());
		start_date.setText(taskGlobal.getStartDate());
		deadline.setText(taskGlobal.getDeadLineDate());
		fillRelation();
	}
	
	private void fillRelation() {
		String name = getClientName();
		relation.setText(name);
	}
	
	// Opens the customer data source only around the single lookup and closes it right after.
	private String getClientName() {
		String name;
		if(hasCustRelation) {
			datasourceCT.open();
			name = datasourceCT.getCustNameFromNum(taskGlobal.getCustNum());
			datasourceCT.close();
		}
		else {
			name = "Няма връзка.";
		}
		return name;
	}
	
	// Checks run in a fixed order: exported beats completed, completed beats message, and anything
	// else is a pending task. For example, a message with an end date and exported "0" gets the
	// schedule-for-deletion button.
	private void updateTaskStatus() {	
		if(isExported(taskGlobal.getIsExported())) {
			hideCountdownCounter();
			disableActionBtn();
			if(isMessage) {
				status.setText("За изтриване");
			}
			else {
				status.setText("Изпратена");
			}
		}
		else if(isCompleted()) {
			hideCountdownCounter();
			if(isMessage) {
				switchToScheduleForDeleteBtn();
				status.setText("Прочетена");
			}
			else {
				switchToSendBtn();
				status.setText("Изпълнена");
			}
		}
		else if(isMessage) {
			hideCountdownCounter();
			switchToReadMessageBtn();
			status.setText("Непрочетена");
		}
		else {
			switchToExecuteBtn();
			// a task without a deadline has nothing to count down to
			if(taskGlobal.getDeadLineDate().isEmpty()) {
				hideCountdownCounter();
			}
			else {
				// Passes the current instance so the timer has this fragment to update, together
				// with the deadline date and time.
				timer = new MyTimer(TaskFragment.instance,taskGlobal.getDeadLineDate(),taskGlobal.getDeadLineTime());
				timer.startCountDown();
			}
			status.setText("Неизпълнена");
		}
	}
	
	private void initializeWakeLock(Context c) {
		powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		// Created here and left unheld until work starts.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	}
	private void hideCountdownCounter() {
		// Dashes replace every countdown field when there is no running countdown.
		days.setText("-");
		hours.setText("-");
		minutes.setText("-");
		seconds.setText("-");
	}
	
	private boolean isCompleted() {
		// Completion is judged only by a non-empty end date, not by the status field set in
		// completeTask.
		return (taskGlobal.getEndDate() != null && !taskGlobal.getEndDate().isEmpty());
	}
	
	private boolean isExported(String exported) {
		// Only the exact string "1" counts as exported; null, "0" or any other value means not
		// exported.
		return (exported != null && exported.equals("1"));
	}
	
	public void setDays(String days) {
		this.days.setText(days);
	}
	
	// Each part is formatted with a width of two, for example hours=5 → the hours field shows the
	// padded value.
	public void setTimeForCountDown(long h, long m, long s) {
		hours.setText(NumberUT.formatToString(h,2));
		minutes.setText(NumberUT.formatToString(m,2));
		seconds.setText(NumberUT.formatToString(s,2));
	}
	
	@SuppressLint("Wakelock")
	private void executeTaskAsync() {
		// onPreExecute runs on the UI thread to build the executor and show progress,
		// doInBackground does the work off it, and onPostExecute returns to the UI thread to read
		// the static success flag.
		new AsyncTask<Void,Void,Void>() {
			
			@Override
			protected void onPreExecute() {
				executor = new TaskExecutor(context,taskGlobal,TaskFragment.instance);
				showProgressDialog();
			}
			@Override
			protected Void doInBackground(Void... params) {
				// The lock is not released in this task; the dialog button that follows, or the
				// type 4/5 branch, releases it.
				if(!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
				executor.executeTask();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				dismissProgressDialog();
				if(taskExecuteSuccess) {
					// Order matters: the fields are stamped first, then saved, then the texts
					// redrawn, then the type-specific dialog shown.
					completeTask();
					updateTaskDatabase();
					refresh();
					showSuccessDialog();
				}
				else {
					showFailDialog();
				}
			}
		}.execute();
	}

	protected void openCameraPreview(TaskTable task) {
		Intent intent = new Intent(context, CameraActivity.class);
		intent.putExtra("TaskId", task.getId());
		intent.putExtra("starCamera",true);
		// The result comes back to onActivityResult with request code 1 and the task id sent as an
		// extra.
		startActivityForResult(intent, OPEN_CAMERA_ACTIVITY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == OPEN_CAMERA_ACTIVITY) {
			// RESULT_OK follows the same completion path as a successful execution.
			if(resultCode == Activity.RESULT_OK) {
				completeTask();
				updateTaskDatabase();
				refresh();
				showSuccessDialog();
			}
			else if(resultCode == Activity.RESULT_CANCELED){
				// A cancelled capture shows a notice and leaves the task unchanged; any other
				// result code shows the type-specific failure dialog.
				DialogUT.noActionDialog(context, "Отмяна!", "Снимката не е запаметена.", true);
			}
			else {
				showFailDialog();
			}
		}
	}
	
	private void completeTask() {
		taskGlobal.setEndDate(DateUT.getToday());
		taskGlobal.setEndTime(DateUT.getTimeNow());
		// Must follow setEndTime, because the timespan is computed from the start time and the end
		// time just set.
		taskGlobal.setTimespawn(DateUT.calculateTimespawn(taskGlobal.getStartTime(), taskGlobal.getEndTime()));
		taskGlobal.setStatus(TaskTable.STATUS_COMPLETED);
	}
	
	private void updateTaskDatabase() {
		datasourceT.update(taskGlobal);
	}
	
	protected void setTaskExecuteSuccess(boolean success) {
		// Static, so a collaborator holding any instance sets the flag that onPostExecute reads.
		TaskFragment.taskExecuteSuccess = success;
	}
	
	private void sendTaskTableToServer(final TaskTable task) {
		new AsyncTask<Void,Void,Boolean>() {
			OptionTableDataSource datasourceOT;
			@Override
			protected void onPreExecute() {
				out = new SyncOut(context);
				datasourceOT = new OptionTableDataSource(context);
				dialog = ProgressDialog.show(context,"","Отчитане на задача. Моля изчакайте...",true);
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				if(!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
				datasourceOT.open();
				OptionsTable ot = datasourceOT.getSettings();
				datasourceOT.close();
				// The device id and password are read from the stored options on each attempt; a
				// null Boolean result would fail when unboxed in onPostExecute.
				return out.uploadTask(context, ot.getImei(), ot.getPassword(), task);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgressDialog();
				if(result) {
					finaliseTaskAfterSend(task);
					updateTaskDatabase();
					changePriorityForRemainingTasks();
					showSendTaskSuccessDialog();
				}
				else {
					// On failure the same send dialog reopens with retry labels, so a positive
					// answer sends again.
					showSendTaskDialog("Неуспешно отчитане на задача!",null,"Опитай пак","Отмени");
				}
			}
		}.execute();
	}
	 
	private void finaliseTaskAfterSend(TaskTable task) {
		// Takes over the passed task, which from SendTaskDialog is taskGlobal itself. The "1" flag
		// and cleared priority then mark it as sent.
		taskGlobal = task;
		taskGlobal.setIsExported("1");
		taskGlobal.setPriority("");
	}

	// Sorts the open tasks with TasksActivity.PRIORITY_ORDER and numbers them from 1, saving each
	// one; for example, priorities sorting as "2","4","7" become "1","2","3".
	private void changePriorityForRemainingTasks() {
		datasourceT.open();
		List<TaskTable> tasks = datasourceT.getAllOpened();
		sortTasksList(tasks);
		int count = 1;
		for(TaskTable task : tasks) {
			task.setPriority(String.valueOf(count));
			datasourceT.update(task);
			count++;
		}
		datasourceT.close();
	}

	private void sortTasksList(List<TaskTable> list) {
		Collections.sort(list, TasksActivity.PRIORITY_ORDER);
	}

	public void showProgressDialog() {
		// Gets its text from the task type; a type outside "0"–"5" gives a null message.
		String text = getProgressDialogTextFromTaskType();
		dialog = new ProgressDialog(context);
		dialog.setTitle("");
		dialog.setMessage(text);
		// Not cancelable, so the user cannot close it while the background work runs.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private String getProgressDialogTextFromTaskType() {
		String type = taskGlobal.getType();
		String tskText = null;
		if(type.equals("0")) {
			tskText ="Изтегляне. Може да отнеме няколко минути!\n" +
					"Моля, изчакайте...";
		}
		else if(type.equals("1")) {
			tskText ="Обновяване на настройки. Моля, изчакайте...";
		}
		else if(type.equals("2")) {
			tskText ="Зареждане. Моля, изчакайте...";
		}
		else if(type.equals("3")) {
			tskText ="Отчитане. Моля, изчакайте...";
		}
		else if(type.equals("4")) {
			tskText ="Пренасочване. Моля, изчакайте...";
		}
		else if(type.equals("5")) {
			tskText ="Вземане на GPS Координати";
		}
		return tskText;
	}

	public void dismissProgressDialog() {
		// Guards against calling it before any dialog exists and against dismissing twice.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	protected void showFailDialog() {
		// Types "0", "1", "2", "3" and "5" get a dialog, and any other type shows nothing. The
		// retry buttons reopen ExecuteTaskDialog, whose positive answer runs executeTaskAsync
		// again.
		TASK_TYPE = taskGlobal.getType();

		if(TASK_TYPE.equals("0")) {
			if(appFileExists) {
				showExecuteDialog("Неуспешно изтегляне!","Възникна проблем при изтеглянето на файла! " +
						"Моля, опитайте отново!","Опитай пак","Отмени");
			}
			else {
				showNoIconAlertDialog("Неуспешно изтегляне!","Няма налична версия за обновяване на Paraflow Mobile!");
			}
		}
		else if(TASK_TYPE.equals("1")) {
			showExecuteDialog("Неуспешно обноввяване на настройки!",
					"Възникна проблем при изтеглянето на обновените настройки! Моля, опитайте отново!","Опитай пак","Отмени");
		}
		else if(TASK_TYPE.equals("2")) {
			// The body is dataSyncMessage and may be null.
			showExecuteDialog("Неуспешно зареждане!",dataSyncMessage,"Опитай пак","Отмени");
		}
		else if(TASK_TYPE.equals("3")) {
			showExecuteDialog("Неуспешно отчитане!",
					"Възникна проблем при отчитането на данните към сървъра! Моля, опитайте отново!","Опитай пак","Отмени");
		}
		else if(TASK_TYPE.equals("5")) {
			showExecuteDialog("Неуспех!",
					"GPS координатите на клиента не бяха обновени. Моля, опитайте отново!",
					"Опитай пак","Отмени");
		}
	}

	protected void showSuccessDialog() {
		TASK_TYPE = taskGlobal.getType();
		if(TASK_TYPE.equals("0")) {
			showAppDownloadSuccessDialog();
		}
		else if(TASK_TYPE.equals("1")) {
			showSettingsUpdateSuccessDialog();
		}
		else if(TASK_TYPE.equals("2")) {
			showNoIconAlertDialog("Успешно заредени данни!",dataSyncMessage);
		}
		else if(TASK_TYPE.equals("3")) {
			showNoIconAlertDialog("Данните бяха отчетени успешно!",null);
		}
		else if(TASK_TYPE.equals("4") || TASK_TYPE.equals("5")) {
			// Types 4 and 5 show no dialog, so this branch releases the lock and redraws the
			// status itself.
			if(wakeLock.isHeld()) {
				wakeLock.release();
			}
			updateTaskStatus();
		}
	}

	private void showSendTaskSuccessDialog() {
		SendTaskSuccessDialog dialog = new SendTaskSuccessDialog();
		dialog.show(fm,"Settings Updated");
	}

	public void showSettingsUpdateSuccessDialog() {
		SettingsUpdateSuccessDialog dialog = new SettingsUpdateSuccessDialog();
		dialog.show(fm,"Settings Updated");
	}

	public void showSettingsUpdateFailDialog() {
		SettingsUpdateSuccessDialog dialog = new SettingsUpdateSuccessDialog();
		dialog.show(fm,"Settings Updated");
	}
	
	// The dialogs are inner, non-static DialogFragments built with constructor arguments, so they
	// reach wakeLock, taskGlobal and the fragment's methods directly; this is why the
	// ValidFragment lint is suppressed.
	private void showExecuteDialog(String title, String message, String okButton,String noButton) {
		ExecuteTaskDialog dialog = new ExecuteTaskDialog(title,message,okButton,noButton);
		dialog.show(fm,"ExecuteTaskDialog");
	}

	private void showSendTaskDialog(String title, String message, String okButton,String noButton) {
		SendTaskDialog dialog = new SendTaskDialog(title,message,okButton,noButton);
		dialog.show(fm,"SendTaskDialog");
	}

	private void showNoIconAlertDialog(String title, String message) {
		NoIconAlertDialog dialog = new NoIconAlertDialog(title,message);
		dialog.show(fm,"Task Completed");
	}

	private void showAppDownloadSuccessDialog() {
		AppDownloadSuccessDialog dialog = new AppDownloadSuccessDialog();
		dialog.show(fm,"AppDwn Success");
	}
	
	private void installApk(){
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Opens a fixed file at the root of external storage with the package-archive MIME type so
		// the system installer handles it.
		intent.setDataAndType(Uri.fromFile(new File
				(Environment.getExternalStorageDirectory() + "/DDR.apk")),
				"application/vnd.android.package-archive");
		// NEW_TASK lets the installer start as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void setDataSyncMessage(String message) {
		dataSyncMessage = message;
	}

	public TaskTable getTaskTable() {
		return taskGlobal;
	}

	
	public static TaskFragment getCurrentInstance() {
		return instance;
	}

	@SuppressLint({"NewApi", "ValidFragment"})
	public class AppDownloadSuccessDialog extends DialogFragment {

		public AppDownloadSuccessDialog newInstance() {
			return new AppDownloadSuccessDialog();
		} 

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle("Изтеглянето завърши успешно!")
			.setIcon(R.drawable.alert_warning)
			.setPositiveButton("Инсталирай", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
					installApk();
				}
			})
			.setNegativeButton("Отмени", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			})
			.create();
		}
	}
	
	@SuppressLint({"NewApi", "ValidFragment"})
	public class ExecuteTaskDialog extends DialogFragment {
		private String title;
		private String message;
		private String okButton;
		private String noButton;

		public ExecuteTaskDialog(String title, String message, String okButton,String noButton) {
			this.title = title;
			this.message = message;
			this.okButton = okButton;
			this.noButton = noButton;
		} 

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setIcon(R.drawable.alert_warning)
			.setMessage(message)
			.setPositiveButton(okButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
					executeTaskAsync();		
				}
			})
			.setNegativeButton(noButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			})
			.create();
		}
	}

	@SuppressLint({"NewApi", "ValidFragment"})
	public class SendTaskDialog extends DialogFragment {
		private String title;
		private String message;
		private String okButton;
		private String noButton;

		public SendTaskDialog(String title, String message, String okButton,String noButton) {
			this.title = title;
			this.message = message;
			this.okButton = okButton;
			this.noButton = noButton;
		} 

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setIcon(R.drawable.alert_warning)
			.setMessage(message)
			.setPositiveButton(okButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
					sendTaskTableToServer(taskGlobal);		
				}
			})
			.setNegativeButton(noButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			})
			.create();
		}
	}
	
	@SuppressLint({"NewApi", "ValidFragment"})
	public class NoIconAlertDialog extends DialogFragment {
		private String title;
		private String message;

		public NoIconAlertDialog(String title, String message) {
			this.title = title;
			this.message = message;
		} 

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Добре",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					updateTaskStatus();
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}).create();
		}
	}

	@SuppressLint({"NewApi", "ValidFragment"})
	public class SettingsUpdateSuccessDialog extends DialogFragment {

		public SettingsUpdateSuccessDialog newInstance() {
			return new SettingsUpdateSuccessDialog();
		} 

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setMessage("Данните бяха обновени успешно!")
			.setPositiveButton("Добре", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}

					Intent intent = new Intent(context, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			})
			.create();
		}
	}

	@SuppressLint({"NewApi", "ValidFragment"})
	public class SendTaskSuccessDialog extends DialogFragment {



		public SendTaskSuccessDialog newInstance() {
			return new SendTaskSuccessDialog();
		} 

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The activity is captured before the builder so the click listener still has it when
			// it calls TaskDetailsActivity.reloadAdapterOnTaskExport.
			final Context context = getActivity();
			return new AlertDialog.Builder(context)
			.setMessage("Задачата е отчетена успешно!")
			.setPositiveButton("Добре", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
					TaskDetailsActivity.reloadAdapterOnTaskExport(context);
				}
			})
			.create();
		}
	}



}
