/*
 * Checks DataBucket's singleton: getInstance fails before initialization, and openDatabase hands
 * out one shared connection whose schema already has the soste table. That connection closes only
 * after as many closeDatabase calls as opens.
 */
package net.velberio.plugins.databucket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBucketTest {

    @Test
    public void registersBucketsFromResourceAndSharesOneConnection() {
        // Surefire runs each test class in its own JVM, so the singleton is fresh here.
        assertThrows(IllegalStateException.class, DataBucket::getInstance);

        DataBucket.initializeInstance(RuntimeEnvironment.getApplication());
        DataBucket bucket = DataBucket.getInstance();
        SQLiteDatabase first = bucket.openDatabase();
        SQLiteDatabase second = bucket.openDatabase();
        assertSame(first, second);
        // The table comes from SostaBucket, listed in the available_buckets resource.
        try (Cursor tables = first.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{"soste"})) {
            assertTrue(tables.moveToFirst());
        }

        // Two opens need two closes: the first close leaves the connection open, and the second
        // closes it.
        bucket.closeDatabase();
        assertTrue(first.isOpen());
        bucket.closeDatabase();
        assertFalse(first.isOpen());
    }
}
