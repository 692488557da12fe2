/*
 * Stand-in (not the maker's code, not the sectioned-adapter library's code) for the parameters of
 * a section, written from its callers: the layouts of a section's item rows and of its header.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {
    public final int itemResourceId;
    public final int headerResourceId;

    public SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
    }

    /** The builder the callers fill with the item layout and the header layout. */
    public static class Builder {
        public int itemResourceId;
        public int headerResourceId;
    }
}
