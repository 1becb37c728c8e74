/*
 * Uploads and shows a video the way a file message does, except that its upload request also
 * carries the multipart parameter file_type=video, added after the parent's own parameters.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;

import com.koushikdutta.ion.builder.Builders;

public class VideoMessage extends FileMessage {

	public VideoMessage(FragmentActivity activity) {
		super(activity);
	}

	@Override
	protected Builders.Any.B addUploadParams(Builders.Any.B builder) {
		builder = super.addUploadParams(builder);
		builder.setMultipartParameter("file_type", "video");
		return builder;
	}
}
