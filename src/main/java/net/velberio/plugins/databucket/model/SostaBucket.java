/*
 * Supplies the single-version schema of the soste table and declares no upgrade or downgrade
 * steps.
 */
package net.velberio.plugins.databucket.model;

import net.velberio.plugins.databucket.meta.Bucket;

/**
 * Il Bucket delle soste, registrato tramite la risorsa available_buckets. Ogni sosta e' salvata
 * come JSON; rifVendita e dataFine (millisecondi) stanno anche in colonne proprie per le ricerche.
 */
public class SostaBucket implements Bucket {

    public static final String TABLE = "soste";
    public static final String COLUMN_RIF_VENDITA = "rifVendita";
    public static final String COLUMN_DATA_FINE = "dataFine";
    public static final String COLUMN_JSON = "json";

    public SostaBucket() {
    }

    @Override
    public String getCreateTableSqlStatement() {
        // There is no key or unique constraint, so two rows may share a rifVendita. dataFine may
        // be NULL; only json is required.
        return "CREATE TABLE " + TABLE + " (" + COLUMN_RIF_VENDITA + " TEXT, "
                + COLUMN_DATA_FINE + " INTEGER, " + COLUMN_JSON + " TEXT NOT NULL)";
    }

    /**
     * Versione 1: nessuna migrazione.
     */
    @Override
    public String getUpgradeSqlStatement(int oldVersion, int newVersion) {
        // Null stands for nothing to migrate, as the Bucket contract allows; the downgrade below
        // returns null too.
        return null;
    }

    @Override
    public String getDowngradeSqlStatement(int oldVersion, int newVersion) {
        return null;
    }
}
