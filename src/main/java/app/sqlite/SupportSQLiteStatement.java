package app.sqlite;

/**
 * SupportSQLiteDatabase.compileStatement returns this for an SQL string, and it adds A and f to
 * SupportSQLiteProgram.
 */
public interface SupportSQLiteStatement extends SupportSQLiteProgram {

    long A();

    int f();
}
