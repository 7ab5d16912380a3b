/*
 * Launches the contact picker for a result and hosts PickerFragment, which reads the launch extras
 * as its arguments. Both start methods copy the PickerMode settings and the preselected ids into
 * the same extra keys and use the mode's request code to match the result. getSelectedContacts
 * reads the answer back under the key the fragment writes when Done is chosen.
 */
package com.cylevel.youchat.picker.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.picker.PickerMode;

import java.util.ArrayList;

public class PickerActivity extends BaseActivity {

    private static final String TAG = PickerActivity.class.getSimpleName();

    private PickerFragment pickerFragment;

    /**
     * The passed jids count as already selected: the fragment subtracts them from the selection
     * limit and hands them to the item loader.
     */
    public static void startPicker(Activity activity, PickerMode pickerMode, ArrayList<String> jids) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putStringArrayListExtra("EXTRA_SELECTED", jids);
        intent.putExtra("EXTRA_WITH_MUC", pickerMode.isShowMuc());
        intent.putExtra("EXTRA_MAX_SELECT_LIMIT", pickerMode.getMaxItems());
        intent.putExtra("EXTRA_CONFIRMED_ONLY", pickerMode.isConfirmedOnly());
        intent.putExtra("EXTRA_REQUEST_CODE", pickerMode.getRequestCode());
        activity.startActivityForResult(intent, pickerMode.getRequestCode());
    }

    public static void startPickerFromFragment(Fragment fragment, PickerMode pickerMode, ArrayList<String> jids) {
        // When fragment.getContext() is null nothing is launched, so the caller never gets a result
        // callback.
        if (fragment.getContext() == null) {
            Log.e(TAG, "showPicker: null fragment context");
            return;
        }
        Intent intent = new Intent(fragment.getContext(), PickerActivity.class);
        intent.putStringArrayListExtra("EXTRA_SELECTED", jids);
        intent.putExtra("EXTRA_WITH_MUC", pickerMode.isShowMuc());
        intent.putExtra("EXTRA_MAX_SELECT_LIMIT", pickerMode.getMaxItems());
        intent.putExtra("EXTRA_CONFIRMED_ONLY", pickerMode.isConfirmedOnly());
        intent.putExtra("EXTRA_REQUEST_CODE", pickerMode.getRequestCode());
        // Because it is started through the fragment, the result is delivered to that fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, pickerMode.getRequestCode());
    }

    public static ArrayList<String> getSelectedContacts(Intent data) {
        // Returns null when the result intent carries no such extra.
        return data.getStringArrayListExtra("EXTRA_SELECTED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        initFragment(getIntent().getExtras());
    }

    private void initFragment(Bundle extras) {
        pickerFragment = new PickerFragment();
        // The launch extras are passed on unchanged, so the fragment reads exactly the keys the
        // start methods wrote.
        pickerFragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the framework restores the fragment under this tag, so this check
        // avoids adding a second copy and the restored fragment keeps its saved selection and
        // query.
        if (fragmentManager.findFragmentByTag("PickerFragment") == null) { // not already added
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_frameLayout, pickerFragment, "PickerFragment");
            fragmentTransaction.commit();
        }
    }
}
