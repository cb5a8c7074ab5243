/*
 * Hosts two child fragments in R.id.content_layout: an AlbumPickerFragment tagged
 * fragment_tag_album_picker, which is only hidden and shown, and a PhotoPickerFragment tagged
 * fragment_tag_photo_picker, added when an album is chosen and removed on back. currentTag names
 * the child in front and selectedAlbumId the album it shows; onCreate restores both from the child
 * fragment manager after recreation. Apply, confirm, clear and tab reselect go to the front child,
 * while back handling and filter changes go to every child. Title changes go to the TitleListener,
 * and child selection reports are passed up to this fragment's own SelectionListener.
 */
package com.lantavel.colorcam.album.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.adapter.AlbumAdapter.AlbumItem;
import com.lantavel.colorcam.album.listener.ItemSelectListener;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.model.MediaItem;

import java.util.List;

/**
 * 以子Fragment的形式展示相册列表和所选相册的照片
 */
public class AllAlbumsFragment extends AlbumBaseFragment implements AlbumBaseFragment.SelectionListener, ItemSelectListener {
    private AlbumPickerFragment albumPicker;

    private String selectedAlbumId;
    private TitleListener titleListener;
    /**
     * Starts on the album list; isPhotoPickerShown, isShowingAlbums and every front-child lookup
     * compare against it.
     */
    private String currentTag = "fragment_tag_album_picker";

    /**
     * Finds the TitleListener the same way the base class finds SelectionListener: parent fragment
     * first, then the context, throwing if neither implements it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof TitleListener) {
                titleListener = (TitleListener) getParentFragment();
            } else {
                throw new RuntimeException("No instance of listener.");
            }
        } else if (context instanceof TitleListener) {
            titleListener = (TitleListener) context;
        } else {
            throw new RuntimeException("No instance of listener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        titleListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before the lookup below, so a recreated fragment starts on the album list unless a
        // photo picker child was restored.
        currentTag = "fragment_tag_album_picker";

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag("fragment_tag_photo_picker");
            if (fragment != null) {
                currentTag = "fragment_tag_photo_picker";
                // Recovers the album from the restored photo picker's own arguments, which
                // openPhotoPicker filled.
                selectedAlbumId = fragment.getArguments().getString("album_id");
            }
            // Reuses a restored album picker when there is one, so recreation does not add a
            // second.
            albumPicker = (AlbumPickerFragment) fragmentManager.findFragmentByTag("fragment_tag_album_picker");
            if (albumPicker == null) {
                albumPicker = new AlbumPickerFragment();
                // The child gets this fragment's arguments, so it sees the same collage and
                // single-photo mode flags.
                albumPicker.setArguments(getArguments());
                fragmentManager.beginTransaction().add(R.id.content_layout, albumPicker, "fragment_tag_album_picker").commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.album_fragment_all_albums, container, false);
        return rootView;
    }

    /**
     * Called by the album picker child, which found this fragment as its ItemSelectListener.
     */
    @Override
    public void onItemSelected(AlbumItem albumItem) {
        openPhotoPicker(albumItem);
    }

    private void openPhotoPicker(AlbumItem albumItem) {
        // Ignored while a photo list is already in front, so a second tap cannot stack two photo
        // pickers.
        if (!currentTag.equals("fragment_tag_photo_picker")) {
            selectedAlbumId = albumItem.getPath();

            FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
            if (fragmentManager != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                Fragment albumPickerFragment = fragmentManager.findFragmentByTag("fragment_tag_album_picker");
                if (albumPickerFragment != null) {
                    transaction.hide(albumPickerFragment);
                }

                PhotoPickerFragment photoPickerFragment = new PhotoPickerFragment();

                // Clones the arguments before adding album_id, so this fragment's own Bundle stays
                // unchanged while the child still gets the mode flags.
                Bundle mArguments = (Bundle) getArguments().clone();
                mArguments.putString("album_id", albumItem.getPath());
                photoPickerFragment.setArguments(mArguments);

                transaction.add(R.id.content_layout, photoPickerFragment, "fragment_tag_photo_picker");
                transaction.show(photoPickerFragment);
                transaction.commit();
                // commit runs later, but getTitle reads only currentTag and selectedAlbumId, which
                // are both set by now, so the listener gets the new album's name.
                currentTag = "fragment_tag_photo_picker";

                if (titleListener != null) {
                    titleListener.onTitleChanged(getTitle());
                }
            }
        }
    }

    /**
     * Only hideIfNeeded calls this, and only while the photo list is in front. The photo picker is
     * removed rather than hidden, so the next album opens a fresh one, while the album picker is
     * simply shown again.
     */
    private void showAlbumPicker() {
        selectedAlbumId = null;

        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Fragment photoPickerFragment = fragmentManager.findFragmentByTag("fragment_tag_photo_picker");
            Fragment albumPickerFragment = fragmentManager.findFragmentByTag("fragment_tag_album_picker");

            transaction.remove(photoPickerFragment);
            transaction.show(albumPickerFragment);
            transaction.commit();
            currentTag = "fragment_tag_album_picker";

            if (titleListener != null) {
                titleListener.onTitleChanged(getTitle());
            }
        }
    }

    @Override
    public boolean hideIfNeeded() {
        // Back handling in two steps: every child may first close something, such as the album
        // grid leaving select mode; only if none did is a visible photo list closed back to the
        // album list. The |= asks every child even after one returns true.
        boolean hided = false;

        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        hided |= ((AlbumBaseFragment) fragment).hideIfNeeded();
                    }
                }
            }
        }

        if (hided) {
        } else if (isPhotoPickerShown()) {
            showAlbumPicker();
            hided = true;
        }

        return hided;
    }

    /**
     * Passes apply to the front child only and returns true whatever the child returns.
     */
    @Override
    public boolean onApply() {
        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            AlbumBaseFragment fragment = (AlbumBaseFragment) fragmentManager.findFragmentByTag(currentTag);
            fragment.onApply();
        }
        return true;
    }

    @Override
    public void show() {
        super.show();
        // Logs a view event each time this tab is shown.
        AnalyticsTracker.logEvent("album_tab_allAlbum_viewed");
    }

    private boolean isPhotoPickerShown() {
        return currentTag.equals("fragment_tag_photo_picker");
    }

    /**
     * While a photo list is in front, the title is that album's name from MediaController;
     * otherwise it is the fixed all-albums string.
     */
    @Override
    public String getTitle() {
        if (isPhotoPickerShown()) {
            return MediaController.getInstance().getAlbumName(selectedAlbumId);
        } else {
            return getString(R.string.album_toolbar_title_all_album);
        }
    }

    @Override
    public boolean isShowingAlbums() {
        return "fragment_tag_album_picker".equals(currentTag);
    }

    /**
     * Returns getChildFragmentManager() only when isAdded() is true, otherwise null; every caller skips its work on null.
     */
    private FragmentManager getChildFragmentManagerIfAdded() {
        FragmentManager fragmentManager = null;
        if (isAdded()) {
            fragmentManager = getChildFragmentManager();
        }

        return fragmentManager;
    }

    /**
     * Confirm, tab reselect and clear go only to the child named by currentTag, and do nothing
     * when it is not found or this fragment is not added.
     */
    @Override
    public void confirmSelection() {
        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            AlbumBaseFragment fragment = (AlbumBaseFragment) fragmentManager.findFragmentByTag(currentTag);
            if (fragment != null) {
                fragment.confirmSelection();
            }
        }
    }

    @Override
    public void onTabReselected() {
        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            AlbumBaseFragment fragment = (AlbumBaseFragment) fragmentManager.findFragmentByTag(currentTag);
            if (fragment != null) {
                fragment.onTabReselected();
            }
        }
    }

    @Override
    public void clearSelection() {
        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            AlbumBaseFragment fragment = (AlbumBaseFragment) fragmentManager.findFragmentByTag(currentTag);
            if (fragment != null) {
                fragment.clearSelection();
            }
        }
    }

    /**
     * Unlike the toolbar actions, filter changes reach every child, hidden or not.
     */
    @Override
    public void onFilterChanged(MediaItem mediaItem) {
        FragmentManager fragmentManager = getChildFragmentManagerIfAdded();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        ((AlbumBaseFragment) fragment).onFilterChanged(mediaItem);
                    }
                }
            }
        }
    }

    /**
     * Relays a child's selection unchanged to this fragment's own SelectionListener, so the host
     * sees selections from either child.
     */
    @Override
    public void onSelectionChanged(List<?> selected) {
        selectionListener.onSelectionChanged(selected);
    }

    /**
     * Called after each switch between the album list and a photo list with the new getTitle()
     * value.
     */
    public interface TitleListener {
        void onTitleChanged(String title);
    }
}
