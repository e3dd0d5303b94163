package app.core;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The thin divider drawn between the rows of a vertical list.
 */
public final class ItemListener extends DividerItemDecoration {
    public ItemListener(Context context) {
        super(context, DividerItemDecoration.VERTICAL);
    }
}
