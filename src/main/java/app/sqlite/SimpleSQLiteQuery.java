/*
 * Wraps a fixed SQL string as a SupportSQLiteQuery, and offers a Companion helper that binds an
 * Object array to a SupportSQLiteProgram, choosing the bind call by each value's runtime type.
 */
package app.sqlite;

/**
 * Query made of SQL text only; it binds no arguments.
 */
public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    /**
     * The statement text, returned unchanged by getSql().
     */
    public final String query;

    /**
     * Empty because this query carries only SQL text, so any placeholder in it gets no value from
     * this method.
     */
    @Override
    public void bindTo(SupportSQLiteProgram program) {
    }

    @Override
    public String getSql() {
        return query;
    }

    public SimpleSQLiteQuery(String query) {
        this.query = query;
    }

    public static final class Companion {
        /**
         * Binds each argument at its 1-based index according to its type.
         */
        public static void bind(SupportSQLiteProgram statement, Object[] bindArgs) {
            if (bindArgs == null) {
                return;
            }

            // The counter is advanced inside the body so p is the 1-based SQLite index; for the
            // arguments {"a", 5, null} this calls bindString(1, "a"), bindLong(2, 5) and
            // bindNull(3).
            for (int i = 0; i < bindArgs.length; ) {
                Object obj = bindArgs[i];
                int p = (++i);

                if (obj == null) {
                    statement.bindNull(p);
                } else if (obj instanceof byte[]) {
                    statement.bindBlob(p, ((byte[]) obj));
                } else {
                    long longValue;

                    // A Float is widened to double because the program offers only a double
                    // binding for reals; continue skips the shared bindLong at the end.
                    if (obj instanceof Float) {
                        statement.bindDouble(p, ((Number) obj).floatValue());
                        continue;
                    } else if (obj instanceof Double) {
                        statement.bindDouble(p, ((Number) obj).doubleValue());
                        continue;
                    } else if (obj instanceof Long) {
                        // Every integral type and Boolean end in the single bindLong call below,
                        // with Boolean stored as 1 or 0.
                        longValue = (((Number) obj).longValue());
                    } else if (obj instanceof Integer) {
                        longValue = (((Number) obj).intValue());
                    } else if (obj instanceof Short) {
                        longValue = (((Number) obj).shortValue());
                    } else if (obj instanceof Byte) {
                        longValue = (((Number) obj).byteValue());
                    } else if (obj instanceof String) {
                        statement.bindString(p, ((String) obj));
                        continue;
                    } else if (obj instanceof Boolean) {
                        longValue = (((Boolean) obj) ? 1L : 0L);
                    } else {
                        // Any other type, such as Character or a List, throws here, leaving the
                        // earlier indexes already bound.
                        throw new IllegalArgumentException("Cannot bind "
                                + obj + " at index " + p
                                + " Supported types: Null, ByteArray, Float,"
                                + " Double, Long, Int, Short, Byte, String");
                    }

                    statement.bindLong(p, longValue);
                }
            }
        }
    }
}
