/*
 * Stand-in for com.nbsp.materialfilepicker.MaterialFilePicker (the Material File Picker library,
 * not served here): sets up the picker and starts its screen, ui.FilePickerActivity, for a
 * fragment. The fragment gets the picked file's path under the request code, in the extra
 * FilePickerActivity.RESULT_FILE_PATH.
 */
package com.nbsp.materialfilepicker;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

public class MaterialFilePicker {

    private Fragment fragment;
    private int requestCode;
    private boolean hiddenFiles;

    public MaterialFilePicker withSupportFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Whether a file name filter applies to folders too; this picker takes no filter. */
    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        return this;
    }

    /** Whether files and folders whose names start with a dot are listed. */
    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
        return this;
    }

    public void start() {
        Intent intent = new Intent(fragment.getContext(), FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, hiddenFiles);
        fragment.startActivityForResult(intent, requestCode);
    }
}
