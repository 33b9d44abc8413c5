/*
 * Wraps exoplayer-ui's track selection dialog in a DialogFragment, so the fragment manager owns
 * the dialog's lifetime. The dialog is limited to the first renderer that maps to video and has
 * tracks. createForTrackSelector hands the fragment a selector and a dismiss listener.
 * onCreateDialog finds the video renderer in the selector's current mapping, and onDismiss passes
 * the dismissal on after the fragment's own handling.
 */
package br.com.alnevo.vvsplayer.exoplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/**
 * Lets the user choose the video track (the quality) on a player's track selector; exoplayer-ui's
 * TrackSelectionDialogBuilder builds the dialog and applies the choice to the selector.
 */
public final class ExoTrackSelectionDialog extends DialogFragment {

    @Nullable private DefaultTrackSelector trackSelector;
    @Nullable private DialogInterface.OnDismissListener onDismissListener;

    /** Whether the selector's current tracks hold video to choose from. */
    public static boolean willHaveContent(@Nullable DefaultTrackSelector trackSelector) {
        // Gives false both for a null selector and for a selector with no current mapping, as
        // before any tracks are known.
        return trackSelector != null && getVideoRendererIndex(trackSelector.getCurrentMappedTrackInfo()) != C.INDEX_UNSET;
    }

    public static ExoTrackSelectionDialog createForTrackSelector(@Nullable DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        ExoTrackSelectionDialog dialog = new ExoTrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The renderer index is looked up again from the current mapping, so it matches the tracks
        // as they are when the dialog is shown.
        int rendererIndex = getVideoRendererIndex(trackSelector.getCurrentMappedTrackInfo());
        return new TrackSelectionDialogBuilder(requireContext(), "Qualidade", trackSelector, rendererIndex).build();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // super runs first, so the fragment finishes its own dismissal before the listener is
        // told.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private static int getVideoRendererIndex(@Nullable MappedTrackInfo mappedTrackInfo) {
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                // A video renderer with no track groups is skipped and the first one with groups
                // wins. For renderers video with no groups, audio, then video with two groups, the
                // result is 2.
                if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO && mappedTrackInfo.getTrackGroups(i).length > 0) {
                    return i;
                }
            }
        }
        return C.INDEX_UNSET;
    }
}
