/*
 * Stand-in (not the maker's code, not the sectioned-adapter library's code) for the parameters of
 * a section, written from its callers: the layouts of a section's item rows and of its header.
 */
package o3;

public final class c {
    public final int itemResourceId;
    public final int headerResourceId;

    public c(a_2 builder) {
        itemResourceId = builder.a;
        headerResourceId = builder.b;
    }

    /** The builder the callers fill: a is the item layout, b the header layout. */
    public static class a_2 {
        public int a;
        public int b;
    }
}
