/*
 * Shows one sticker set's details from the API and lets the user download and install its zip.
 * onCreate reads the "stickerset_id" extra and injects the views. Each onResume requests the set's
 * JSON, and the callback fills in name and publisher, loads thumbnail and preview from the CDN,
 * and either marks the set as downloaded or wires up the download button. A click downloads the
 * zip into the cache directory under a progress dialog, unzips it into files/sticker/<id> and
 * finishes. onPause cancels both pending futures and sets the paused flag that the callback passes
 * on.
 */
package com.misator.android.page;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.whereteam.core.networking.HttpApiCallback;
import com.whereteam.library.util.FileUtils;
import com.whereteam.library.util.Utils;
import com.misator.android.item.StickerSetItem;

import java.io.File;

import mobi.zeeya.android.R;

public class StickerSetDetailPage extends BasePage implements View.OnClickListener {
    public String tag = "StickerSetDetailPage";

    /**
     * Read from the intent in onCreate and used in every URL and in the install path.
     */
    String stickerSetId;

    @InjectView(R.id.stickerdetail_name)
    protected TextView nameView;

    @InjectView(R.id.stickerdetail_publisher)
    protected TextView publisherView;

    @InjectView(R.id.stickerdetail_thumbnail)
    protected ImageView thumbnailView;

    @InjectView(R.id.sticketdetail_preview)
    protected ImageView previewView;

    @InjectView(R.id.stickerdetail_downlaod_btn)
    protected TextView downloadButton;

    @InjectView(R.id.stickerdetail_progressbar)
    protected ProgressBar progressBar;

    /**
     * True from onPause until the next loadStickerSet; handed to setUserCancel when a response
     * arrives.
     */
    boolean paused;

    @Override
    public void onClick(View v) {
        // Shown before the request starts; Ion drives it as progress, and the callback dismisses
        // it on both success and error.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", Utils.getString(R.string.loading));
        // A millisecond timestamp gives each download its own file name in the cache directory.
        File outputFile = new File(getCacheDir() + File.separator + System.currentTimeMillis() + ".zip");
        // Kept in a field so onPause can cancel it.
        downloadFuture = Ion.with(this)
                .load(app.getCdnUrl() + "/files/sticker/zip/" + stickerSetId + ".zip")
                .progressDialog(progressDialog)
                .write(outputFile)
                .setCallback(new FutureCallback<File>() {
                    public void onCompleted(Exception e, File result) {
                        progressDialog.dismiss();
                        // On a download error the user sees a toast and the page closes.
                        if (e != null)
                        {
                            e.printStackTrace();
                            Toast.makeText(StickerSetDetailPage.this, R.string.error_loadsticker_tryagain, Toast.LENGTH_LONG).show();
                            finish();
                        }
                        else
                            onStickerDownloaded(result);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just closes the page.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    protected void onStickerDownloaded(final File result)
    {
        // The toast and finish are posted back with runOnUiThread because they must run on the
        // main thread.
        Utils.execute(new Runnable(){
            @Override
            public void run() {
                // Installs the set where the sticker panel looks for it.
                FileUtils.unzip(result, new File(getFilesDir(), "sticker/" + stickerSetId));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StickerSetDetailPage.this, R.string.loadsticker_success, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });
    }

    Future <File> downloadFuture;
    private Future<Response<JsonObject>> requestFuture;

    @Override
    protected void init() {
        // Must run after setContentView, since it looks the views up in the content; onCreate
        // keeps that order.
        ButterKnife.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = tag;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.page_stickerdetail);

        stickerSetId = getIntent().getStringExtra("stickerset_id");

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Both requests are cancelled so no response lands on a paused page.
        if (downloadFuture != null)
            downloadFuture.cancel();
        if (requestFuture != null)
            requestFuture.cancel();
    }

    @Override
    protected void onResume() {
        currentPage = tag;
        super.onResume();

        // Reloads on every resume, so the downloaded state is checked again after returning.
        loadStickerSet();
    }

    protected void loadStickerSet()
    {
        // Cleared before the new request so its response is not treated as cancelled.
        paused = false;

        requestFuture = Ion.with(this)
                .load(app.getApiUrl() + "/v1/sticker_sets/" + stickerSetId)
                .setHeader("pass_key", app.getPassKey())
                .asJsonObject()
                .withResponse()
                .setCallback(callback);
    }

    private HttpApiCallback callback = new HttpApiCallback() {
        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            // Activity and cancel flag are set before the base implementation handles the
            // response.
            setActivity(StickerSetDetailPage.this);
            setUserCancel(paused);
            super.onCompleted(e, result);
        }

        @Override
        public void onResultOK(JsonObject json) {
            ImageLoader imageLoader = ImageLoader.getInstance();

            // Used only for the preview image: cached on disk, not in memory, and stretched to
            // fill the view exactly.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .build();

            StickerSetItem stickerSetItem = StickerSetItem.fromJson(json);

            nameView.setText(stickerSetItem.name);
            publisherView.setText(stickerSetItem.publisher);

            // Same directory the unzip writes to; if it exists the set counts as downloaded.
            File path = new File(getFilesDir().getAbsolutePath() + "/sticker/" + stickerSetId);

            if (path.exists())
            {
                downloadButton.setText(R.string.sticker_downloaded);
                downloadButton.setEnabled(false);
            }
            else {
                // The click listener is attached only when the set is not installed, so an
                // installed set cannot be downloaded again from here.
                downloadButton.setOnClickListener(StickerSetDetailPage.this);
            }

            downloadButton.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            publisherView.setVisibility(View.VISIBLE);

            // The thumbnail stays hidden until it loads; a failed load shows a toast.
            imageLoader.displayImage(app.getCdnUrl() + "/sticker/" + stickerSetId + "/main.png",
                thumbnailView,
                new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        thumbnailView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        StickerSetDetailPage.this.Toast(R.string.error_loadsticker_failed);
                    }
                });

            imageLoader
                .displayImage(app.getCdnUrl() + "/sticker/" + stickerSetId + "/preview.png", previewView,
                        options,
                        new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The progress bar is hidden only once the preview has loaded.
                                previewView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                    });
        }
    };
}
