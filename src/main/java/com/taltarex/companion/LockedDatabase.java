/*
 * Wraps an SQLiteDatabase so that a Lock is held for the whole life of the wrapper. A constructor
 * acquires the lock, and close or releaseLock gives it up, so each instance must be released
 * exactly once. The shared lockHolders stack keeps one Exception per current acquisition as a
 * record of the acquiring stack trace, and those traces are logged when a new caller finds the
 * lock busy. Query methods copy every row into a QueryResultTable and close the database cursor
 * before returning.
 */
package com.taltarex.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.taltarex.util.RemoteLogger;

import java.util.Stack;
import java.util.concurrent.locks.Lock;

/**
 * A lockable SQLiteDatabase.
 */
public class LockedDatabase {
    private final Lock lock;
    private final SQLiteDatabase database;
    /**
     * Shared by all instances and guarded by synchronizing on the stack itself.
     */
    public static Stack<Exception> lockHolders = new Stack<Exception>();

    /**
     * The database is closed while the lock is still held, and only then is the lock released.
     */
    public void close() {
        database.close();
        releaseLock();
    }

    public void releaseLock() {
        synchronized (lockHolders) {
            // The entry is popped while the lock is still held, so the stack never shows a holder
            // that has already unlocked.
            lockHolders.pop();
        }
        lock.unlock();
    }

    /**
     * The whole result is read into memory, so the returned cursor stays usable after the lock is
     * released.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return toTable(database.query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return toTable(database.rawQuery(sql, selectionArgs));
    }

    /**
     * equals, hashCode and toString all delegate to the wrapped database.
     */
    @Override
    public boolean equals(Object o) {
        return database.equals(o);
    }

    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public void execSql(String sql, Object... args) {
        database.execSQL(sql, args);
    }

    @Override
    public int hashCode() {
        return database.hashCode();
    }

    public long insert(String table, String arg1, ContentValues values) {
        return database.insert(table, arg1, values);
    }

    @Override
    public String toString() {
        return database.toString();
    }

    public int update(String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public LockedDatabase(RunDatabase sqLiteDatabase, Lock lock) {
        this.lock = lock;
        // When tryLock succeeds, nothing is logged. When it fails, each recorded holder's trace is
        // logged first, and then the call blocks until the lock is free.
        if (!lock.tryLock()) {
            synchronized (lockHolders) {
                for (Exception e : lockHolders) {
                    RemoteLogger.log("LOCK", "Lock already held by", e);
                }
            }
            lock.lock();
        }
        synchronized (lockHolders) {
            // Creating an Exception without throwing it captures this thread's stack at the moment
            // it acquires the lock.
            lockHolders.push(new Exception());
        }
        // The database is opened while the lock is already held; if opening fails, the lock is
        // released again.
        try {
            // The database is opened only after the lock is held. On failure, the lock and the
            // stack entry are released before the exception is rethrown.
            this.database = sqLiteDatabase.getWritableDatabase();
        } catch (RuntimeException e) {
            releaseLock();
            throw e;
        }
    }

    /**
     * Takes a database that is already open, so there is no failure path during open. Locking and
     * the holder record work the same way as in the other constructor.
     */
    public LockedDatabase(SQLiteDatabase database, Lock lock) {
        this.lock = lock;
        if (!lock.tryLock()) {
            synchronized (lockHolders) {
                for (Exception e : lockHolders) {
                    RemoteLogger.log("LOCK", "Lock already held by", e);
                }
            }
            lock.lock();
        }
        synchronized (lockHolders) {
            lockHolders.push(new Exception());
        }
        this.database = database;
    }

    /**
     * Copies the cursor into a QueryResultTable with the same column names and closes the cursor.
     * An empty result yields a table with columns but no rows.
     */
    private Cursor toTable(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        QueryResultTable table = new QueryResultTable(columns);

        if (cursor.moveToFirst()) {
            do {
                int columnCount = cursor.getColumnCount();
                Object[] resultRow = new Object[columnCount];

                for (int i = 0; i < columnCount; i++) {
                    try {
                        // Each value is read as a String first. A column that getString rejects
                        // with an SQLException is read as a byte array instead, so a row can mix
                        // String and byte[] values.
                        resultRow[i] = cursor.getString(i);
                    } catch (SQLException e) {
                        resultRow[i] = cursor.getBlob(i);
                    }
                }

                table.addRow(resultRow);

            } while (cursor.moveToNext());
        }

        // Closed on every path, including when there are no rows.
        cursor.close();
        return table;
    }


}
