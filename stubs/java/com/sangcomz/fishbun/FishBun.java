/*
 * Stand-in for FishBun (com.sangcomz:FishBun, an image album picker whose support-library
 * versions are not served): the builder the app configures and the album it starts, which hands
 * back the picked files' paths.
 */
package com.sangcomz.fishbun;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sangcomz.fishbun.define.Define;
import com.sangcomz.fishbun.ui.album.AlbumActivity;

public class FishBun {

    private final Fragment fragment;
    private int pickerCount = 1;
    private boolean videos = true;

    private FishBun(Fragment fragment) {
        this.fragment = fragment;
    }

    public static FishBun with(Fragment fragment) {
        return new FishBun(fragment);
    }

    /** The album screen is plain, so its colours are not used. */
    public FishBun setActionBarColor(int actionBarColor, int statusBarColor) {
        return this;
    }

    /** Only images are offered. */
    public FishBun exceptVideo() {
        videos = false;
        return this;
    }

    /** The album here has no camera button. */
    public FishBun setCamera(boolean camera) {
        return this;
    }

    /** How many files may be picked. */
    public FishBun setPickerCount(int count) {
        pickerCount = count;
        return this;
    }

    /** The album here is a one-column list. */
    public FishBun setPickerSpanCount(int spanCount) {
        return this;
    }

    public void startAlbum() {
        Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
        intent.putExtra(AlbumActivity.EXTRA_COUNT, pickerCount);
        intent.putExtra(AlbumActivity.EXTRA_VIDEOS, videos);
        fragment.startActivityForResult(intent, Define.ALBUM_REQUEST_CODE);
    }
}
