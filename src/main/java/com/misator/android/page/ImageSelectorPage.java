/*
 * Lets the user capture a photo or pick an image, previews it, takes an optional caption and
 * returns the choice to the caller. The request_code extra picks the source: 103 (also the
 * default) starts the camera writing to tmp.jpg in the media directory, and 102 opens a content
 * picker for images. onActivityResult stores the image URI string in imagePath and shows it, and
 * onSelectButtonClick returns RESULT_OK with the caption and, for 102 only, the URI as data. Any
 * cancelled or missing picker ends the page with RESULT_CANCELED.
 */
package com.misator.android.page;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import mobi.zeeya.android.R;

public class ImageSelectorPage extends BasePage {
    protected static String TAG = "ImageSelectorPage";

    /* UI */
    protected ImageView imageView;
    protected EditText captionField;

    /**
     * Chooses the picker in launchPicker and decides in onSelectButtonClick whether the URI goes
     * back as data.
     */
    int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_imageselector);

        ButterKnife.inject(this);

        // get the intent data
        requestCode = getIntent().getIntExtra("request_code", 103);

        // launch picker activity, unless a recreated page already launched it; the chosen
        // image is then restored
        if (savedInstanceState == null) {
            // Only a fresh start launches the picker; a recreated page instead restores the saved
            // path and shows it again.
            launchPicker();
        } else {
            imagePath = savedInstanceState.getString("image_path");
            imageLoader = ImageLoader.getInstance();
            if (imagePath != null) imageLoader.displayImage(imagePath, imageView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the chosen image's URI so a recreated page can redisplay it.
        outState.putString("image_path", imagePath);
    }

    /**
     * URI string of the chosen image; null until a picker returns OK.
     */
    String imagePath = null;
    ImageLoader imageLoader;

    protected void launchPicker() {
        // Codes other than 102 and 103 launch nothing.
        if (requestCode == 103) {
            // activate camera
            File mediaStorageDir = new File(app.getMediaDir());

            // Create the storage directory if it does not exist
            mediaStorageDir.mkdirs();

            // Create a media file name
            File mediaFile = new File(mediaStorageDir, "tmp.jpg");

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to this fixed file, so each
            // capture replaces the previous tmp.jpg.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
            try {
                startActivityForResult(intent, 103);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.please_install_camera, Toast.LENGTH_SHORT).show();
                // Without an app to handle the intent the page cannot continue, so it reports
                // cancellation and closes.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == 102) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, 102);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.please_install_fileman, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Any result other than OK cancels the whole page.
        if (resultCode != Activity.RESULT_OK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        if (requestCode == 103) {
            imagePath = "file://" + app.getMediaDir() + "tmp.jpg";
        } else {
            // For the content picker the returned intent's data URI is used as is.
            imagePath = data.getData().toString();
        }

        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imagePath, imageView);
    }

    public void onSelectButtonClick() {
        // pass back the data
        Intent intent = new Intent();
        // A caption is added only when it is non-empty after trimming.
        String caption = captionField.getText().toString().trim();
        if (caption.length() > 0) intent.putExtra("caption", caption);
        // Only a picked image returns its URI as data; camera results return the caption alone.
        if (requestCode == 102)
            intent.setData(Uri.parse(imagePath));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Sets currentPage before super.onResume runs.
        currentPage = TAG;
        super.onResume();
    }

    @Override
    protected void initViews() {
    }
}
