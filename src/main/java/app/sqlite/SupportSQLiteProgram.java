package app.sqlite;

import java.io.Closeable;

/**
 * When called from SimpleSQLiteQuery.Companion.bind, the index is 1 for the first argument.
 */
public interface SupportSQLiteProgram extends Closeable {

    void bindString(int index, String value);

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

}
