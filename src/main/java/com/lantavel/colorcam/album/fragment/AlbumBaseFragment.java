/*
 * Base for the album tab fragments: on attach it reads the collage and single-photo mode flags
 * from its arguments and finds the SelectionListener that subclasses report selections to. The
 * other methods are default hooks returning false or null, or doing nothing, which a parent such
 * as AllAlbumsFragment calls and subclasses override for back handling, applying, confirming or
 * clearing a selection, titles and filter changes.
 */
package com.lantavel.colorcam.album.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lantavel.colorcam.album.model.MediaItem;
import com.lantavel.colorcam.fragment.VisibilityFragment;

import java.util.List;

public class AlbumBaseFragment extends VisibilityFragment {
    private boolean collagePhotosMode;
    protected boolean selectOnePhotoMode;
    protected SelectionListener selectionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments must be set before the fragment is attached; the reads below use them without
        // a null check.
        Bundle mArguments = getArguments();
        // Both mode flags come from getArguments(); a missing key reads as false.
        collagePhotosMode = mArguments.getBoolean("isCollagePhotosMode");
        selectOnePhotoMode = mArguments.getBoolean("isSelectOnePhotoMode");

        // The selection listener comes from getParentFragment() when that is non-null, otherwise from the context;
        // if neither implements SelectionListener, attaching throws.
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof SelectionListener) {
                this.selectionListener = (SelectionListener) getParentFragment();
            } else {
                throw new RuntimeException("No instance of listener.");
            }
        } else if (context instanceof SelectionListener) {
            this.selectionListener = (SelectionListener) context;
        } else {
            throw new RuntimeException("No instance of listener.");
        }
    }

    public boolean isCollagePhotosMode() {
        return collagePhotosMode;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; AlbumPickerFragment checks it for null before reporting.
        selectionListener = null;
    }

    /**
     * Returns true when something was closed; AllAlbumsFragment ORs its children's results to
     * decide whether to step back from the photo list.
     */
    public boolean hideIfNeeded() {
        return false;
    }

    public boolean onApply() {
        return false;
    }

    public void clearSelection() {
    }

    public void confirmSelection() {
    }

    public String getTitle() {
        return null;
    }

    public boolean isShowingAlbums() {
        return false;
    }

    public void onTabReselected() {
    }

    public void onReset() {
    }

    public void onFilterChanged(MediaItem mediaItem) {
    }

    /**
     * Receives the current selection; the element type depends on the sender, for example
     * AlbumItem lists from AlbumPickerFragment.
     */
    public interface SelectionListener {
        void onSelectionChanged(List<?> selected);
    }
}
