/*
 * Tests the task source: tasks start pending, move to open, rejected or completed through update,
 * and can be listed by status. A task is refused, with null returned, when its id is already
 * stored or its deadline date is null.
 */
package com.galnera.dbsources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnera.dbtables.TaskTable;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskTableDataSourceTest {

	private TaskTableDataSource tasks;

	@Before
	public void setUp() {
		tasks = new TaskTableDataSource(RuntimeEnvironment.getApplication());
		tasks.open();
	}

	@After
	public void tearDown() {
		tasks.close();
	}

	private TaskTable create(String id, int type) {
		return tasks.createTask(id, String.valueOf(type), "Задача " + id, "1", TaskTable.STATUS_PENDING, "C1",
				"20.01.2025", "00:00:00", "", "", "", "", "", "0");
	}

	@Test
	public void importedTasksArePendingUntilAcceptedRejectedOrCompleted() {
		assertTrue(tasks.isEmpty());
		TaskTable photo = create("T1", TaskTable.TAKE_PHOTO);
		TaskTable message = create("T2", TaskTable.MESSAGE);
		assertFalse(tasks.isEmpty());
		assertTrue(tasks.hasPending());
		assertEquals(2, tasks.getPending().size());
		// Pending tasks are not counted as opened.
		assertEquals(0, tasks.getAllOpened().size());

		photo.setStatus(TaskTable.STATUS_OPEN);
		message.setStatus(TaskTable.STATUS_REJECTED);
		assertTrue(tasks.update(photo));
		assertTrue(tasks.update(message));
		// Once neither task is pending, hasPending turns false.
		assertFalse(tasks.hasPending());
		assertEquals("T1", tasks.getAllOpened().get(0).getId());
		assertEquals("T2", tasks.getAllRejected().get(0).getId());

		photo.setStatus(TaskTable.STATUS_COMPLETED);
		photo.setIsExported("1");
		tasks.update(photo);
		assertEquals(0, tasks.getAllOpened().size());
		TaskTable done = tasks.getAllCompleted().get(0);
		// The export flag and the type, stored as text, come back with the completed task.
		assertEquals("1", done.getIsExported());
		assertEquals(String.valueOf(TaskTable.TAKE_PHOTO), done.getType());

		List<TaskTable> all = tasks.getAllOpened();
		// The opened list is empty here, so the one completed task is appended to the list passed
		// in.
		tasks.attachAllCompleted(all);
		assertEquals(1, all.size());
		assertEquals(2, tasks.getAll().size());
	}

	@Test
	public void aTaskWithoutDeadlineOrWithAKnownIdIsNotStored() {
		create("T1", TaskTable.ASOR_MIN);
		assertNull(tasks.createTask("T1", "0", "Отново", "2", TaskTable.STATUS_PENDING, "", "20.01.2025",
				"00:00:00", "", "", "", "", "", "0"));
		// A null deadline date is refused, as is the repeated id above; neither call changes the
		// single stored task.
		assertNull(tasks.createTask("T3", "0", "Без срок", "2", TaskTable.STATUS_PENDING, "", null,
				"00:00:00", "", "", "", "", "", "0"));
		assertEquals(1, tasks.getAll().size());
		assertEquals("Задача T1", tasks.getPending().get(0).getName());
	}
}
