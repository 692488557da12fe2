/*
 * Stand-in (not the maker's code, not the sectioned-adapter library's code) for the Section of a
 * sectioned RecyclerView adapter, written from its callers (ActivitySearch.SearchResultAdapter,
 * NotificationsDialog.NotificationAdapter): one header row followed by the section's item rows.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    public final SectionParameters parameters;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
    }

    /** The number of item rows (the header not counted). */
    public abstract int getContentItemsTotal();

    /** Makes the header's holder from the inflated header layout. */
    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    /** Makes an item's holder from the inflated item layout. */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the header. */
    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    /** Binds the item at the given position within the section. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
