/*
 * Implements createViewHolder by passing all four arguments unchanged to newHolder, so a subclass
 * supplies its holder by implementing newHolder alone.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.number.status.NumberStatusBaseAdapter;
import com.welsanor.settings.number.status.NumberStatusHolderBase;

/**
 * Delegates holder creation to {@link #newHolder}.
 */
public abstract class NumberStatusAdapterFactory extends NumberStatusBaseAdapter {
    @Override
    public NumberStatusHolderBase createViewHolder(
            Context context, RecyclerView.Adapter adapter, View.OnClickListener clickListener, NumberStatusBaseAdapter.ViewHolderFactory viewHolderFactory
    ) {
        return newHolder(context, adapter, clickListener, viewHolderFactory);
    }

    /**
     * Its NumberStatusHolder result is returned where a NumberStatusHolderBase is expected, so it
     * must be a subtype of that class.
     */
    public abstract NumberStatusHolder newHolder(
            Context context, RecyclerView.Adapter adapter,
            View.OnClickListener clickListener, NumberStatusBaseAdapter.ViewHolderFactory viewHolderFactory
    );
}
