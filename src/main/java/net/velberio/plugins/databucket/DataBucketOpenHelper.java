/*
 * Opens the shared database file and builds or migrates its schema from the Bucket objects held in
 * a static list. SQLiteOpenHelper calls onCreate for a new file and onUpgrade or onDowngrade when
 * the stored version differs from the requested one. Each hook runs one statement per bucket
 * inside a single transaction.
 */
package net.velberio.plugins.databucket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.meta.Bucket;

public final class DataBucketOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "DataBucketOpenHelper";
    /**
     * Static, so buckets registered before any helper exists are seen by every instance;
     * registration order is the order statements run in.
     */
    private static final List<Bucket> buckets = new ArrayList<Bucket>();


    public DataBucketOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static final boolean registerExtension( Bucket bucket) {
        return buckets.add(bucket);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.d(TAG, "onOpen " + db.getPath());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // If any statement throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back every table created so far before the exception propagates.
            for(Bucket b: buckets) {
                db.execSQL(b.getCreateTableSqlStatement());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for(Bucket b: buckets) {
                String toExec = b.getUpgradeSqlStatement(oldVersion, newVersion);
                // A bucket with nothing to run for this version step returns null or an empty
                // string and is skipped, e.g. a step from 1 to 1.
                if ( toExec != null && toExec.isEmpty() == false) {
                    db.execSQL(toExec);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for(Bucket b: buckets) {
                String toExec = b.getDowngradeSqlStatement( oldVersion, newVersion);
                if ( toExec != null && toExec.isEmpty() == false) {
                    db.execSQL(toExec);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
