package app.sqlite;

/**
 * In SimpleSQLiteQuery, getSql returns the SQL text and bindTo binds nothing.
 */
public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram program);
}
