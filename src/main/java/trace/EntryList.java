package trace;

import java.util.List;

/**
 * The entries of an attribute set.
 */
public final class EntryList {

    public final List<Object> entries;

    public EntryList(List<Object> entries) {
        this.entries = entries;
    }
}
