/*
 * Stand-in (not the maker's code, not the sectioned-adapter library's code) for the Section of a
 * sectioned RecyclerView adapter, written from its callers (ActivitySearch.SearchResultAdapter,
 * NotificationsDialog.NotificationAdapter): one header row followed by the section's item rows.
 */
package o3;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class a_2 {
    public final c parameters;

    public a_2(c parameters) {
        this.parameters = parameters;
    }

    /** The number of item rows (the header not counted). */
    public abstract int a();

    /** Makes the header's holder from the inflated header layout. */
    public abstract RecyclerView.ViewHolder b(View view);

    /** Makes an item's holder from the inflated item layout. */
    public abstract RecyclerView.ViewHolder c(View view);

    /** Binds the header. */
    public abstract void d(RecyclerView.ViewHolder holder);

    /** Binds the item at the given position within the section. */
    public abstract void e(RecyclerView.ViewHolder holder, int position);
}
