/*
 * Dialog click listener that passes each click, with the dialog and the clicked button index, to a
 * static method of TrackSelectionView along with the held view.
 */
package app.core;

import android.content.DialogInterface;

import com.google.android.exoplayer2.ui.TrackSelectionView;

public final class TrackSelectionClickListener implements DialogInterface.OnClickListener
{
    private final TrackSelectionView selectionView;
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TrackSelectionView._lambda$getDialog$0(this.selectionView, dialog, which);
    }
    
    public TrackSelectionClickListener(TrackSelectionView trackSelectionView) {
        this.selectionView = trackSelectionView;
    }
}
