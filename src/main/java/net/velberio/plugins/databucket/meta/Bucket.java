/*
 * Contract for one table's SQL: its CREATE statement, and the statements that move it between two
 * schema versions in either direction.
 */
package net.velberio.plugins.databucket.meta;

/**
 * Un Bucket elencato nella risorsa available_buckets: fornisce le istruzioni SQL della sua tabella.
 * Le classi che lo implementano hanno un costruttore pubblico senza argomenti.
 */
public interface Bucket {

    String getCreateTableSqlStatement();

    /**
     * Null o vuota quando non c'e' nulla da migrare.
     */
    String getUpgradeSqlStatement(int oldVersion, int newVersion);

    String getDowngradeSqlStatement(int oldVersion, int newVersion);
}
