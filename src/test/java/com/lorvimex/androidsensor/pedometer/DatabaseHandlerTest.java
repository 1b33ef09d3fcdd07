/*
 * Runs the step-log store through a full round trip on the Robolectric application: two rows are
 * added, listed in insertion order, updated, looked up by id and by date, deleted and finally
 * wiped.
 */
package com.lorvimex.androidsensor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

  @Test
  public void listsCountsUpdatesDeletesAndClearsLogs() {
    DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    db.addSteplog(new StepLog("day1", 100, 10));
    db.addSteplog(new StepLog("day2", 200, 20));

    List<?> logs = db.getAllSteplog();
    assertEquals(2, db.getSteplogsCount());
    StepLog second = (StepLog) logs.get(1);
    assertEquals("day2", second.getDate());

    second.setStepCount(250);
    // updateSteplog returns the number of rows changed: 1 for a stored id, 0 for an id such as 99
    // that has no row.
    assertEquals(1, db.updateSteplog(second));
    assertEquals(250, db.getSteplog(second.getID()).getStepCount());
    assertEquals(0, db.updateSteplog(new StepLog(99, "none", 1, 1)));

    db.deleteStepLog((StepLog) logs.get(0));
    // Once the first log is deleted, a lookup by its date gives null.
    assertNull(db.getSteplogByDate("day1"));
    assertEquals(1, db.getSteplogsCount());

    db.clearTable();
    assertEquals(0, db.getAllSteplog().size());
  }
}
