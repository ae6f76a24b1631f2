/*
 * Supplies one TaskFragment per task for the details ViewPager. Each getItem call creates a fresh
 * fragment carrying its task as the serializable "Task" argument. The page count is the list size,
 * so the adapter must be rebuilt when the list is replaced.
 */
package com.galnera.tasks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galnera.dbtables.TaskTable;

import java.util.ArrayList;

public class TaskDetailsPagerAdapter extends FragmentStatePagerAdapter{
	private ArrayList<TaskTable> entries;

	public TaskDetailsPagerAdapter(FragmentManager fm,ArrayList<TaskTable> entries) {
		super(fm);
		this.entries = entries;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new TaskFragment();
		Bundle data = new Bundle();
		data.putSerializable("Task",entries.get(position));
		data.putSerializable("CustRelation", TasksActivity.hasCustRelation(entries.get(position)));
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

}
