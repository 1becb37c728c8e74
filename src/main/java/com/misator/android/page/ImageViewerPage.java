/*
 * Loads the channel's image URLs from MessageDbManager once in onCreate and pages through them
 * with a ViewPager, one ImageView per position, each filled by ImageLoader.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.misator.android.db.MessageDbManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

import mobi.zeeya.android.R;

/**
 * The images of a channel ("channel_id") to swipe through, starting at "img_id".
 */
public class ImageViewerPage extends BasePage {
    protected static String TAG = "ImageViewerPage";

    protected String[] urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = TAG;
        setContentView(R.layout.page_image_viewer);
        // The array is read once, so images that arrive while the page is open are not added.
        urls = new MessageDbManager(this).getImagesUrlInChannel(getIntent().getStringExtra("channel_id"));

        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ImageViewerPage.this);
                ImageLoader.getInstance().displayImage(urls[position], image);
                container.addView(image);
                // The view itself is the page key, which isViewFromObject matches by identity.
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Built in the same form as the stored URLs; the string must match exactly for indexOf to
        // find it.
        String first = app.getCdnUrl() + "/download/" + getIntent().getStringExtra("img_id");
        // When img_id is not among the URLs, indexOf gives -1 and max starts the pager at the
        // first image.
        pager.setCurrentItem(Math.max(0, Arrays.asList(urls).indexOf(first)));
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }
}
