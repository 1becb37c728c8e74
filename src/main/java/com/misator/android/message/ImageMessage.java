/*
 * Image variant of the file message. It shows the server thumbnail once the file has an id, or the
 * local path before upload. It also tags the upload as an image, opens taps in the image viewer,
 * and replaces the file name with an optional caption from the extra JSON.
 */
package com.misator.android.message;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.koushikdutta.ion.builder.Builders;
import com.misator.android.page.ImageViewerPage;

import org.json.JSONObject;

public class ImageMessage extends FileMessage {
	String caption;

	public ImageMessage(FragmentActivity activity) {
		super(activity);
	}
	
	public static String thumbnailUrl(String id) {
		return  app.getCdnUrl() + "/download/" + id + "/thumbnail";
	}

	public String getThumbnailUrl() {
		String thumbUrl;

		// Before upload there is no id, so the local path itself serves as the image URL.
		if (fileId != null) {
			thumbUrl = thumbnailUrl(fileId);
		} else {
			Log.w("ImageMessage", filePath);
			thumbUrl = filePath;
		}

		return thumbUrl;
	}
	
	@Override
	protected void openFile() {
		Intent intent = new Intent(activity, ImageViewerPage.class);
		intent.putExtra("channel_id", channelId);
		intent.putExtra("img_id", fileId);
		activity.startActivity(intent);
	}

	@Override
	protected Builders.Any.B addUploadParams(Builders.Any.B builder) {
		builder = super.addUploadParams(builder);
		// Added after the base parts, so the image upload carries every file part plus this one.
		builder.setMultipartParameter("file_type", "image");
		return builder;
	}
	
	@Override
	protected void inflateContent(int layoutRes) {
		super.inflateContent(layoutRes);
		
		// Without a caption, the image fills the row with no background or padding.
		if (caption != null) {
			filenameText.setVisibility(View.VISIBLE);
			filenameText.setText(caption);
		} else {
			filenameText.setVisibility(View.GONE);
			contentLayout.setBackgroundResource(0);
			contentLayout.setPadding(0, 0, 0, 0);
		}
	}
	
	@Override
	protected void parseExtra() {
		super.parseExtra();

		try {
			JSONObject data = new JSONObject(extraData);
			// Read from the extra JSON, not the message data. An absent caption gives null.
			caption = data.optString("caption", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
