/*
 * Stand-in for com.afollestad.materialcamera.MaterialCamera (material-camera), which is not served
 * here. The library records with its own camera screen; this stand-in hands the recording to the
 * device's video recorder instead (MediaStore.ACTION_VIDEO_CAPTURE), writing to a new file in the
 * save folder and limited to the countdown. The fragment gets the result under the request code,
 * with the file's uri as the data, as from the library.
 */
package com.afollestad.materialcamera;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

public class MaterialCamera {

    private final Fragment fragment;
    private String saveDir;
    private boolean allowRetry = true;
    private boolean autoSubmit;
    private int primaryColorAttr;
    private boolean showPortraitWarning = true;
    private boolean defaultToFrontFacing;
    private float countdownSeconds = -1;
    private int videoEncodingBitRate = -1;

    public MaterialCamera(Fragment fragment) {
        this.fragment = fragment;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
        return this;
    }

    public MaterialCamera saveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }

    public MaterialCamera primaryColorAttr(int primaryColorAttr) {
        this.primaryColorAttr = primaryColorAttr;
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean showPortraitWarning) {
        this.showPortraitWarning = showPortraitWarning;
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean defaultToFrontFacing) {
        this.defaultToFrontFacing = defaultToFrontFacing;
        return this;
    }

    /**
     * Limits the recording to this many seconds.
     */
    public MaterialCamera countdownSeconds(float seconds) {
        this.countdownSeconds = seconds;
        return this;
    }

    public MaterialCamera videoEncodingBitRate(int rate) {
        this.videoEncodingBitRate = rate;
        return this;
    }

    /**
     * Starts the recorder; the result comes to the fragment's onActivityResult under requestCode.
     */
    public void start(int requestCode) {
        File folder = saveDir != null ? new File(saveDir) : fragment.getContext().getCacheDir();
        folder.mkdirs();
        File output = new File(folder, "VID_" + System.currentTimeMillis() + ".mp4");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        if (countdownSeconds > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) Math.ceil(countdownSeconds));
        }
        if (defaultToFrontFacing) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
