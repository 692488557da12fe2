package trace;

import java.util.Collections;
import java.util.List;

public abstract class Attributes {

    /**
     * Returns the attributes.
     *
     * @return {@link List}
     */
    public abstract List<Object> getAttributes();

    public static final class EmptyAttributes {
        public static final EntryList EMPTY;

        static {
            // Built once when the class loads; the unmodifiable wrapper keeps the shared EMPTY
            // from being changed through its list.
            List<Object> list = Collections.emptyList();
            // Entry lists are capped at 32; an empty list always passes.
            if (list.size() > 32) { throw new IllegalStateException("Invalid size"); }
            EMPTY = new EntryList(Collections.unmodifiableList(list));
        }

        /**
         * Constructs an {@code EmptyAttributes} instance.
         *
         * @param parent parent entries.
         * @throws NullPointerException if {@code parent} is {@code null}.
         */
        public EmptyAttributes(EntryList parent) {
            // Null is rejected up front, before any other work.
            if (parent == null) { throw new NullPointerException("parent"); }
        }
    }
}
