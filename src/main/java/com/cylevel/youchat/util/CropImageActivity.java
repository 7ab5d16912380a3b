/*
 * Image cropping screen, started with an intent from one of the three static factories, which
 * carry a source path, a destination path and a crop form. onCreate reads these, turns a bare
 * source path into a file URI, sets the crop frame's aspect ratio and loads the image
 * asynchronously. The crop button asks the crop view for the cropped bitmap asynchronously, saves
 * it as JPEG at the destination path and returns that destination in the result intent, which
 * callers read with getDestinationPath. The rotate and crop buttons are disabled while a load or
 * crop is in progress.
 */
package com.cylevel.youchat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

public class CropImageActivity extends BaseActivity {

    private static final String EXTRAS_DESTINATION_IMAGE_PATH = "EXTRAS_DESTINATION_IMAGE_PATH";
    private static final String EXTRAS_SOURCE_IMAGE_PATH = "EXTRAS_SOURCE_IMAGE_PATH";
    private static final String EXTRAS_CROP_FORM = "EXTRAS_CROP_FORM";

    /**
     * Parsed from the destination extra in onCreate. Its path is where the crop is saved, and its
     * string form is what the result intent returns.
     */
    private Uri destinationUri;

    private ImageButton rotateButton;
    private ImageButton cropButton;
    private CropImageView cropImageView;


    //    -----------------------------------------
//    Intent contract
//    -----------------------------------------

    /**
     * Return the destination path of the image produced by the that  activity
     * as the result of an an activity result callback
     */
    public static String getDestinationPath(Intent resultDataIntent) {
        // Call this only with the data of a RESULT_OK result; the cancel paths finish without a
        // data intent.
        Bundle extras = resultDataIntent.getExtras();
        return extras.getString(EXTRAS_DESTINATION_IMAGE_PATH);
    }

    /**
     * A null message means success, and the destination URI string goes back with RESULT_OK. Any
     * other message is shown as a toast and the result is RESULT_CANCELED. Buttons are re-enabled
     * first in both cases.
     */
    private void finishWithError(String message) {
        setBusy(false);

        if (message == null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRAS_DESTINATION_IMAGE_PATH, destinationUri.toString());
            setResult(Activity.RESULT_OK, intent);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    private void setBusy(boolean busy) {
        // The cancel button is never disabled, so the user can leave during a load or crop.
        boolean enabled = busy == false;

        rotateButton.setEnabled(enabled);
        cropButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cropButton = (ImageButton) findViewById(R.id.btn_crop);
        rotateButton = (ImageButton) findViewById(R.id.btn_rotate);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        String sourceImagePath = null;
        String destinationImagePath = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceImagePath = extras.getString(EXTRAS_SOURCE_IMAGE_PATH);

            if (sourceImagePath != null
                    && !sourceImagePath.contains("file://")
                    && !sourceImagePath.contains("content://")) {
                sourceImagePath = "file://" + sourceImagePath;
            }

            destinationImagePath = extras.getString(EXTRAS_DESTINATION_IMAGE_PATH);

            // Form 0 gives a free crop, as do a missing extra and any unknown value; 1 gives 1:1
            // and 2 gives 4:3, matching the three intent factories.
            int cropForm = extras.getInt(EXTRAS_CROP_FORM, 0);

            switch (cropForm) {
                case 1: {
                    cropImageView.setAspectRatio(1, 1);
                    break;
                }

                case 2: {
                    cropImageView.setAspectRatio(4, 3);
                    break;
                }

                default: {
                    cropImageView.setFixedAspectRatio(false);
                    break;
                }
            }
        }


        // Without extras both paths stay null, so the activity throws here instead of setting a
        // result.
        if (StringUtils.isEmpty(sourceImagePath) || StringUtils.isEmpty(destinationImagePath)) {
            throw new IllegalArgumentException("source and destination can not be null or empty");
        }

        destinationUri = Uri.parse(destinationImagePath);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });


        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(90);
            }
        });

        // The listeners are attached before the load, so the buttons stay disabled until the image
        // arrives.
        loadImage(Uri.parse(sourceImagePath));

    }

    private void crop() {
        setBusy(true);

        // The listener is set before the asynchronous request below so that its completion reaches
        // this callback.
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

                if (result.isSuccessful()) {
                    // The bitmap is written to the destination path, and the activity then
                    // finishes as a success.
                    FileUtils.saveBitmap(result.getBitmap(),
                            Bitmap.CompressFormat.JPEG,
                            destinationUri.getPath());
                    finishWithError(null);
                } else {
                    // The exception's message is preferred; the generic string covers a failure
                    // that carries no exception.
                    Exception err = result.getError();
                    if (err != null) {
                        finishWithError(err.getLocalizedMessage());
                    } else {
                        finishWithError(getString(R.string.error_generic));
                    }
                }
            }
        });

        // Starts the asynchronous crop with 1600 as both the requested width and height; the
        // result comes back through the listener above.
        cropImageView.getCroppedImageAsync(1600, 1600);
    }

    private void loadImage(Uri uri) {
        setBusy(true);

        cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                // The buttons come back on whether or not loading failed; a failure only shows a
                // toast and leaves the activity open.
                setBusy(false);

                if (error != null) {
                    Toast.makeText(CropImageActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        cropImageView.setImageUriAsync(uri);
    }

    /**
     * The three factories differ only in the crop form extra: 0 here, 1 for square and 2 for 4:3.
     */
    public static Intent createFreeCropIntent(String source, String destination, Context context) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.putExtra(CropImageActivity.EXTRAS_SOURCE_IMAGE_PATH, source);
        intent.putExtra(CropImageActivity.EXTRAS_DESTINATION_IMAGE_PATH, destination);
        intent.putExtra(CropImageActivity.EXTRAS_CROP_FORM, 0);
        return intent;
    }

    public static Intent createSquareCropIntent(String source, String destination, Context context) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.putExtra(CropImageActivity.EXTRAS_SOURCE_IMAGE_PATH, source);
        intent.putExtra(CropImageActivity.EXTRAS_DESTINATION_IMAGE_PATH, destination);
        intent.putExtra(CropImageActivity.EXTRAS_CROP_FORM, 1);
        return intent;
    }

    public static Intent createAspect43Intent(String source, String destination, Context context) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.putExtra(CropImageActivity.EXTRAS_SOURCE_IMAGE_PATH, source);
        intent.putExtra(CropImageActivity.EXTRAS_DESTINATION_IMAGE_PATH, destination);
        intent.putExtra(CropImageActivity.EXTRAS_CROP_FORM, 2);
        return intent;
    }

}
