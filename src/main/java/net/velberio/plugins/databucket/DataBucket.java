/*
 * Keeps one process-wide DataBucket that shares a single SQLite connection among its callers.
 * initializeInstance(Context) must run first: it creates each Bucket class named in the
 * available_buckets string array, registers it with DataBucketOpenHelper, then builds the helper.
 * getInstance then returns the singleton, and openDatabase and closeDatabase count users so the
 * connection opens on the first call and closes when the last user releases it.
 */
package net.velberio.plugins.databucket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.databucket.meta.Bucket;

public final class DataBucket {

    public static final String TAG = "DataBucket";
    public static final String DB_NAME = "plusdatabucket.db";
    public static final int DB_VERSION = 1;

    /**
     * Registra a runtime i Bucket elencati nella risorsa array available_buckets e inizializza l'istanza.
     */
    public static void initializeInstance(Context context) {

        // The class lock makes a concurrent second caller wait, then return at the null check once
        // the first call has finished.
        synchronized (DataBucket.class) {

            // sono gia stato inizializzato ?
            if (instance != null) {
                return;
            }

            // recupero i bucket definiti nella risorsa array available_buckets
            int arrayResourceIdentifier = PlatformUtils.getResourceIdentifierFromMainPackage(context, "array", "available_buckets");

            List<String> validPlugins = Arrays.asList(context.getResources().getStringArray(arrayResourceIdentifier));

            // scorro tutti i plugin validi e li registro
            for( String className: validPlugins) {
                try {
                    Log.d(TAG, "VALID CLASS: " + className );
                    // Each entry must be a fully qualified class name with a no-argument
                    // constructor that newInstance can call, and the class must implement Bucket;
                    // otherwise the catch below runs.
                    Class<?> pluginClass = Class.forName(className);
                    Bucket plugin = (Bucket)pluginClass.newInstance();
                    DataBucketOpenHelper.registerExtension( plugin );
                } catch (Exception e) {
                    Log.e(TAG, "Found valid plugin but an exception occurred. The plugin MUST implement static method 'public final Bucket bucketFactory() {...}'", e );
                    // Rethrowing aborts initialization with instance still null, so getInstance
                    // keeps throwing IllegalStateException.
                    throw new RuntimeException( e );
                }
            }

            // Built only after the loop, because its schema hooks iterate the registered bucket
            // list.
            DataBucketOpenHelper dataBucketOpenHelper = new DataBucketOpenHelper(context, DB_NAME, null, DB_VERSION);
            initializeInstance( dataBucketOpenHelper);

        }
    }

    private static void initializeInstance(SQLiteOpenHelper helper) {
        synchronized (DataBucket.class) {
            if (instance == null) {
                instance = new DataBucket();
                mDataBucketHelper = helper;
            }
        }
    }

    public  static  DataBucket getInstance() {
        synchronized (DataBucket.class) {
            if ( instance == null) {
                throw new IllegalStateException(TAG + " is not initialized, call initializeInstance(..) method first.");
            }
        }
        return instance;
    }

    public SQLiteDatabase openDatabase() {
        synchronized(this) {
            // Only the call that moves the count from 0 to 1 fetches the writable connection; a
            // second openDatabase returns the same one with the count at 2.
            if(mOpenCounter.incrementAndGet() == 1) {
                Log.d(TAG, "Opening new database");
                mDatabase = mDataBucketHelper.getWritableDatabase();
            }
            return mDatabase;
        }
    }

    public void closeDatabase() {
        synchronized(this) {
            // Calls must pair with openDatabase: from 2, the first close leaves 1 and the
            // connection open, the second reaches 0 and closes it.
            if(mOpenCounter.decrementAndGet() == 0) {
                Log.d(TAG, "Closing database");
                mDatabase.close();
            }
        }
    }

    /**
     * Simple reference to this object
     */
    private static DataBucket instance;
    private static SQLiteOpenHelper mDataBucketHelper;
    private SQLiteDatabase mDatabase;
    private AtomicInteger mOpenCounter = new AtomicInteger();


}
