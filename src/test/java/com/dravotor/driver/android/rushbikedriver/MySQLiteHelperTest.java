/*
 * Tests the local job store on the Robolectric application context. Each row is keyed by job id
 * and holds the job JSON, a status and an owning driver. The tests cover insert-or-update, lookup,
 * delete, listing, dropping the table, the undone-job count per driver, and text search.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteHelperTest {
    private MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());

    @Test
    public void storeCalls() {
        db.insertOrUpdateIfExist("a", "{\"name\":\"first\"}", "Assigned", "d1");
        db.insertOrUpdateIfExist("b", "{\"name\":\"second\"}", "Assigned", "d1");
        assertEquals(2, db.numberOfRows());
        assertEquals("{\"name\":\"first\"}", db.getJobById("a"));
        // An unknown id yields an empty string, not null.
        assertEquals("", db.getJobById("missing"));
        // deleteJobById returns how many rows it removed, so deleting the same id twice gives 1
        // and then 0.
        assertEquals(1, (int) db.deleteJobById("b"));
        assertEquals(0, (int) db.deleteJobById("b"));
        assertEquals(List.of("{\"name\":\"first\"}"), db.getAllJob());
        db.dropTable();
        assertEquals(List.of(), db.getAllJob());
    }

    @Test
    public void insertingAnExistingIdUpdatesAllColumns() {
        db.insertOrUpdateIfExist("a", "{\"v\":1}", "Assigned", "d1");
        // Inserting an existing id returns 1 and replaces the JSON, status and owner together.
        // Driver d1 then owns nothing, and d2's only job is Delivered, so both undone counts are
        // 0.
        assertEquals(1, db.insertOrUpdateIfExist("a", "{\"v\":2}", "Delivered", "d2"));
        assertEquals(1, db.numberOfRows());
        assertEquals("{\"v\":2}", db.getJobById("a"));
        assertEquals(0, db.getUndoneJob("d1"));
        assertEquals(0, db.getUndoneJob("d2"));
    }

    @Test
    public void undoneJobsAreTheOwnersNotDelivered() {
        db.insertOrUpdateIfExist("a", "{}", "Delivering", "d1");
        db.insertOrUpdateIfExist("b", "{}", "Completed", "d1");
        db.insertOrUpdateIfExist("c", "{}", "Delivered", "d1");
        db.insertOrUpdateIfExist("d", "{}", null, "d1");
        db.insertOrUpdateIfExist("e", "{}", "Delivering", "d2");
        // Of d1's jobs, the Delivering one and the one with a null status count as undone.
        // Completed and Delivered do not, and e belongs to d2.
        assertEquals(2, db.getUndoneJob("d1"));
    }

    @Test
    public void searchMatchesTheJsonText() {
        db.insertOrUpdateIfExist("a", "{\"name\":\"สีลม\"}", "Assigned", "d1");
        db.insertOrUpdateIfExist("b", "{\"name\":\"บางนา\"}", "Assigned", "d1");
        assertEquals(List.of("{\"name\":\"บางนา\"}"), db.search("บางนา"));
        // Search matches any part of the stored JSON text, including key names, so "name" finds
        // both rows.
        assertEquals(2, db.search("name").size());
        assertEquals(List.of(), db.search("ลาดพร้าว"));
    }
}
