/*
 * Shows the camera album's photos by reusing PhotoPickerFragment with albumId set to
 * MediaController's camera album id. When albums change, it reloads the photo adapter with the
 * activity's selected photos if the camera album moved, disappeared or was reported as removed.
 */
package com.lantavel.colorcam.album.fragment;

import android.os.Bundle;

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.media.MediaController;

import java.util.List;

/**
 * 我的相册
 */
public class MyAlbumFragment extends PhotoPickerFragment {
    /**
     * Set in onCreate from a string resource and returned as the tab title.
     */
    String title;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void show() {
        super.show();
        AnalyticsTracker.logEvent("album_tab_myAlbum_viewed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // albumId must be set before super.onCreate, so the parent's setup uses the camera album.
        albumId = MediaController.getInstance().getCameraAlbumId();

        super.onCreate(savedInstanceState);
        title = getString(R.string.album_toolbar_title_my_album);
    }

    @Override
    public void onAlbumsChanged(List<String> removedAlbums) {
        String newCameraAlbumId = MediaController.getInstance().getCameraAlbumId();
        // Acts only when at least one id is non-null and the camera album is gone, differs from
        // the current one or is listed in removedAlbums. Example: current "A", new "A", removed
        // ["B"] does nothing; removed ["A"] reloads; both ids null does nothing.
        if ((newCameraAlbumId != null || albumId != null) && (newCameraAlbumId == null || !newCameraAlbumId.equals(albumId) || removedAlbums.contains(newCameraAlbumId))) {
            albumId = newCameraAlbumId;
            if (photoAdapter != null) {
                // getActivity() is cast to AlbumActivity, so this fragment must be hosted by one.
                photoAdapter.setSource(albumId, ((AlbumActivity) getActivity()).getSelectedPhotos());
                photoAdapter.clear();
                photoAdapter.notifyDataSetChanged();
            }
        }
    }
}
