package t0;

import p0.l;

/**
 * Query made of SQL text only; it binds no arguments.
 */
public final class a_2 implements e_2 {
    /**
     * The statement text, returned unchanged by a().
     */
    public final String c;

    /**
     * There are no arguments, so this binds nothing.
     */
    @Override
    public void h(l program) {
    }

    @Override
    public String a() {
        return c;
    }

    public a_2(String query) {
        this.c = query;
    }

    public static final class a_3 {
        /**
         * Binds each argument at its 1-based index according to its type.
         */
        public static void a(l statement, Object[] bindArgs) {
            // A null array binds nothing, and an empty array loops zero times.
            if (bindArgs == null) {
                return;
            }

            for (int i = 0; i < bindArgs.length; ) {
                Object obj = bindArgs[i];
                // i is advanced before use, so bindArgs[0] binds at index 1.
                int p = (++i);

                if (obj == null) {
                    statement.j(p);
                } else if (obj instanceof byte[]) {
                    statement.y(p, ((byte[]) obj));
                } else {
                    long longValue;
                    double doubleValue;

                    // Float and Double both go to the double binder. The continue skips the long
                    // bind at the end.
                    if (obj instanceof Float) {
                        {
                            doubleValue = (((Number) obj).floatValue());
                            statement.a(p, doubleValue);
                        }
                        continue;
                    } else if (obj instanceof Double) {
                        {
                            doubleValue = (((Number) obj).doubleValue());
                            statement.a(p, doubleValue);
                        }
                        continue;
                    } else if (obj instanceof Long) {
                        longValue = (((Number) obj).longValue());
                    } else if (obj instanceof Integer) {
                        // Byte, Short and Integer are widened to long, so all integer types share
                        // one binder.
                        longValue = (((Number) obj).intValue());
                    } else if (obj instanceof Short) {
                        longValue = (((Number) obj).shortValue());
                    } else if (obj instanceof Byte) {
                        longValue = (((Number) obj).byteValue());
                    } else if (obj instanceof String) {
                        statement.e(p, ((String) obj));
                        continue;
                    } else if (obj instanceof Boolean) {
                        // A Boolean binds as 1 or 0.
                        longValue = (((Boolean) obj) ? 1L : 0L);
                    } else {
                        // Arguments before this index are already bound when this throws.
                        throw new IllegalArgumentException("Cannot bind "
                                + obj + " at index " + p
                                + " Supported types: Null, ByteArray, Float,"
                                + " Double, Long, Int, Short, Byte, String");
                    }

                    statement.s(p, longValue);
                }
            }
        }
    }
}
