/*
 * Stand-in for FishBun's album screen: lists the device's images (and videos, unless only images
 * were asked for) from the media store, newest first, and returns the paths picked, once as many
 * as allowed are picked or when back is pressed after picking some.
 */
package com.sangcomz.fishbun.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;

public class AlbumActivity extends Activity {
    public static final String EXTRA_COUNT = "fishbun.count";
    public static final String EXTRA_VIDEOS = "fishbun.videos";

    private final ArrayList<String> picked = new ArrayList<>();
    private final ArrayList<Boolean> pickedVideo = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int count = getIntent().getIntExtra(EXTRA_COUNT, 1);
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Boolean> isVideo = new ArrayList<>();
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, paths, isVideo);
        if (getIntent().getBooleanExtra(EXTRA_VIDEOS, true)) {
            addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, paths, isVideo);
        }
        ListView list = new ListView(this);
        // Each row shows a file's full path as plain text in one flat list, with no thumbnails and
        // no album folders, unlike FishBun, whose album screen groups media into albums and shows
        // image thumbnails.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                picked.add(paths.get(position));
                pickedVideo.add(isVideo.get(position));
                if (picked.size() >= count) {
                    finishWithPicked();
                }
            }
        });
        setContentView(list);
    }

    private void addMedia(Uri uri, boolean video, ArrayList<String> paths, ArrayList<Boolean> isVideo) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
                isVideo.add(video);
            }
        } finally {
            cursor.close();
        }
    }

    private void finishWithPicked() {
        Intent result = new Intent();
        result.putStringArrayListExtra(Define.INTENT_PATH, picked);
        result.putExtra(Define.INTENT_RESULT_TYPE,
                pickedVideo.contains(Boolean.TRUE) ? Define.RESULT_VIDEOS : Define.RESULT_IMAGES);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (picked.isEmpty()) {
            super.onBackPressed();
        } else {
            finishWithPicked();
        }
    }
}
