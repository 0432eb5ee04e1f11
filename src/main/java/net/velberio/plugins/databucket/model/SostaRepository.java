/*
 * Stores and reads soste in the SostaBucket table, each row holding the Gson JSON of one object
 * plus its rifVendita and its dataFine in millis. Reads filter on those two columns but rebuild
 * objects from the JSON alone, into the class given at construction. Writes always replace the
 * whole table in one transaction, so the table holds exactly the last list saved.
 */
package net.velberio.plugins.databucket.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.helpers.SostaDateHelper;

import org.joda.time.DateTime;

/**
 * Accesso alla tabella del SostaBucket. Ogni apertura del database e' chiusa dallo stesso metodo.
 */
public class SostaRepository<T extends Sosta> {

    private final Class<T> type;
    /**
     * Shared by all instances; the date adapter makes DateTime fields travel as ISO text with
     * their offset.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new SostaDateHelper()).create();

    public SostaRepository(Context context, Class<T> type) {
        // DataBucket.getInstance throws IllegalStateException until this has run, so every method
        // below relies on the constructor having run first.
        DataBucket.initializeInstance(context);
        this.type = type;
    }

    /**
     * Sostituisce tutte le soste salvate con quelle date, in una sola transazione.
     */
    public void truncateAndAdd(List<T> objects, SQLiteTransactionListener transStatusListener) {
        // openDatabase shares one connection and counts the opens. The closeDatabase in the outer
        // finally runs even when the transaction fails, which keeps that count balanced.
        SQLiteDatabase db = DataBucket.getInstance().openDatabase();
        try {
            if (transStatusListener != null) {
                db.beginTransactionWithListener(transStatusListener);
            } else {
                db.beginTransaction();
            }
            try {
                // The delete and the inserts share one transaction. If an insert throws,
                // setTransactionSuccessful is skipped, endTransaction rolls back, and the old rows
                // remain.
                db.delete(SostaBucket.TABLE, null, null);
                for (T object : objects) {
                    ContentValues values = new ContentValues();
                    values.put(SostaBucket.COLUMN_RIF_VENDITA, object.rifVendita);
                    // The value is null when the sosta has no end; such rows never satisfy the >
                    // comparison in allAttive.
                    values.put(SostaBucket.COLUMN_DATA_FINE, object.dataFine == null ? null : object.dataFine.getMillis());
                    values.put(SostaBucket.COLUMN_JSON, gson.toJson(object));
                    db.insertOrThrow(SostaBucket.TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DataBucket.getInstance().closeDatabase();
        }
    }

    public void truncate(SQLiteTransactionListener transStatusListener) {
        truncateAndAdd(Collections.<T>emptyList(), transStatusListener);
    }

    public List<T> all() {
        return query(null);
    }

    /**
     * Le soste la cui dataFine e' successiva ad adesso.
     */
    public List<T> allAttive() {
        // SQLite's affinity rules make the bound text compare with the INTEGER column as a number.
        // A dataFine one hour ahead therefore counts as active, and one two hours back does not.
        return query(SostaBucket.COLUMN_DATA_FINE + " > ?", String.valueOf(System.currentTimeMillis()));
    }

    public T get(String rifVendita) {
        List<T> found = query(SostaBucket.COLUMN_RIF_VENDITA + " = ?", rifVendita);
        // If several rows share the rifVendita, only the first one returned is kept; no row at all
        // gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    private List<T> query(String selection, String... arguments) {
        List<T> out = new ArrayList<T>();
        SQLiteDatabase db = DataBucket.getInstance().openDatabase();
        try {
            Cursor cursor = db.query(SostaBucket.TABLE, new String[]{SostaBucket.COLUMN_JSON}, selection,
                    arguments, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    out.add(gson.fromJson(cursor.getString(0), type));
                }
            } finally {
                cursor.close();
            }
        } finally {
            DataBucket.getInstance().closeDatabase();
        }
        return out;
    }
}
