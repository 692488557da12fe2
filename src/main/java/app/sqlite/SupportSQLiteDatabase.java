/*
 * A closeable database handle: execSQL runs SQL text, query runs a SupportSQLiteQuery with or
 * without a CancellationSignal and returns a Cursor, and compileStatement returns a
 * SupportSQLiteStatement.
 */
package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;

/**
 * SimpleSQLiteQuery is one SupportSQLiteQuery that query can take.
 */
public interface SupportSQLiteDatabase extends Closeable {

    void b();

    void c();

    void execSQL(String sql);

    Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    Cursor query(SupportSQLiteQuery query);

    SupportSQLiteStatement compileStatement(String sql);

    boolean isOpen();

    boolean k();

    boolean q();

    void t();

    void v();

}
