/*
 * Message row for a file. Its message data JSON holds the name, the server id once uploaded, and a
 * local path before that. When a local path is present, send() uploads the file first, reporting
 * progress and completion by per-message local broadcasts that a second receiver turns into
 * progress-bar updates. The server's answer becomes the message data, then the base send runs.
 * Uploads are tracked by message id in a static map, which keeps a second send from starting a
 * second upload.
 */
package com.misator.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.whereteam.library.fragment.ListDialogFragment;
import com.whereteam.library.fragment.ListDialogFragment.OnItemClickListener;
import com.whereteam.library.util.FileUtils;
import com.whereteam.library.util.Utils;
import com.misator.android.Me;

import java.io.File;
import java.io.InputStream;
import java.util.WeakHashMap;

import org.json.JSONObject;

import mobi.zeeya.android.R;

public class FileMessage extends BaseMessage {
	/**
	 * Holds the builder of each upload started in this process. An entry is removed on failure
	 * only, so after a success it stays and later send() calls for that id do nothing.
	 */
	protected static WeakHashMap<String, Builders.Any.B> uploads = new WeakHashMap<String, Builders.Any.B>();
	
	protected BroadcastReceiver uploadReceiver;
	protected IntentFilter uploadFilter;

	ImageView thumbnailView;
	ProgressBar progressBar;
	
	TextView filenameText;
	
	LinearLayout contentLayout;

	String fileName = null;
	String fileId = null;
	String filePath = null;
	
	public FileMessage(FragmentActivity activity) {
		super(activity);
	}
	
	public String getThumbnailUrl() {
		// Default icon, kept when no asset matches the extension.
		String url = "drawable://" + R.drawable.ic_file;

		// The text after the last dot is the extension, e.g. report.pdf gives pdf and the asset
		// file_icon/pdf.png. A name without a dot uses the whole name.
		String[] arr = fileName.split("\\.");
		String ext = arr[arr.length-1];

		String asset = "file_icon/" + ext + ".png";

		try {
			// Opening the asset only checks that it exists, and the stream is closed at once.
			InputStream istr = app.getAssets().open(asset);
			istr.close();
			url = "assets://" + asset;
		} catch (Exception e) {
			// no icon for this extension, keep the default one
		}

		return url;
	}
	
	@Override
	public void send() {
		Builders.Any.B uploadBuilder = uploads.get(messageId);
		
		// An upload already recorded for this id makes the call do nothing.
		if (uploadBuilder == null) {
			// Re-read so filePath reflects the current data.
			parseExtra();
			
			// No local path means there is nothing to upload, so the base send runs directly.
			if (filePath == null) {
				super.send();
			} else {
				uploadBuilder = Ion.with(app).load(app.getApiUrl() + "/v1/files/upload");
				uploadBuilder = addUploadParams(uploadBuilder);
				
				// Recorded before the request starts, so a repeated send() in the meantime returns
				// early.
				uploads.put(messageId, uploadBuilder);
				
				setStatus(STATUS_UPLOADING);
				uploadBuilder
					.uploadProgress(new ProgressCallback() {

						@Override
						public void onProgress(long downloaded, long total) {
							// A new intent each time: a queued broadcast keeps its own extras.
							Intent intent = new Intent("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_" + messageId);
							intent.putExtra("position", downloaded);
							intent.putExtra("length", total);
							localBroadcastManager.sendBroadcast(intent);
						}

					})
					.asString()
					.setCallback(new FutureCallback<String>() {

						@Override
						public void onCompleted(Exception e, String response) {
							JSONObject obj;
							try {
								obj = new JSONObject(response);
								// A response without an id leaves fileId empty rather than null.
								fileId = obj.optString("id");
								// The answer is the message's new data: the file's id and name.
								setData(response);
								onUploaded();
							} catch (Exception e1) {
								// Forgets the failed upload, so re-upload can start a new one.
								uploads.remove(messageId);
								setStatus(STATUS_UPLOAD_FAILED);
							}
						}
						
					});
			}
		}
	}
	
	protected void onUploaded() {
		// UPLOADED is stored and broadcast, then the completion action is sent, and finally the
		// base send switches the status to SENDING.
		setStatus(STATUS_UPLOADED);
		Intent intent = new Intent("wt.INTER_FILE_MESSAGE_UPLOADED_" + messageId);
		localBroadcastManager.sendBroadcast(intent);
		super.send();
	}
	
	@Override
	protected String getContentText() {
		return null;
	}
	
	protected int getLeftLayoutRes() {
		return R.layout.inc_message_file_left;
	}

	@Override
	protected View createLeftView() {
		View view = super.createLeftView();

		inflateContent(getLeftLayoutRes());

		return view;
	}
	
	protected int getRightLayoutRes() {
		return R.layout.inc_message_file_right;
	}

	@Override
	protected View createRightView() {
		// Sent messages need no upload progress, so they skip the receiver. It is registered
		// before super starts a pending upload, whose progress would otherwise go unheard.
		if (messageStatus != STATUS_SENT) {
			registerUploadReceiver();
		}

		View view = super.createRightView();

		inflateContent(getRightLayoutRes());
		
		progressBar = (ProgressBar)contentLayout.findViewById(R.id.message_uploadprogress);
		
		// UPLOADING with no recorded builder has no upload in this process, e.g. after a restart,
		// so it is shown as failed.
		if (messageStatus == STATUS_UPLOADING) {
			if (uploads.get(messageId) == null) {
				setStatus(STATUS_UPLOAD_FAILED);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}
	
	protected boolean isCopyable() {
		return false;
	}

	protected void openFile() {
		// The download URL is the CDN base plus /download/ and the file id.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getCdnUrl() + "/download/" + fileId)));
	}

	protected void loadThumbnail() {
		// Loads the icon into the image cache without a target view, then stops listening for
		// upload broadcasts.
		imageLoader.loadImage(getThumbnailUrl(), (ImageLoadingListener) null);
		localBroadcastManager.unregisterReceiver(uploadReceiver);
	}
	
	protected void onUploadProgress(Intent intent) {
		// Missing extras default to 0 and 1, which keeps the division below from dividing by zero.
		long position = intent.getLongExtra("position", 0);
		long length = intent.getLongExtra("length", 1);
		
		// E.g. 512 of 2048 gives 0.25 times 100, so 25.
		int percentage = (int)(position / (float)length * 100);
		
		// The bar hides once the whole length is reported. Every other pair keeps it visible at
		// the computed percentage.
		if (position == length) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(percentage);
			progressBar.setMax(100);
		}
	}

	@Override
	public void onHide(Intent intent) {
		super.onHide(intent);
		// Also drops the upload receiver, which the base onHide does not know about.
		localBroadcastManager.unregisterReceiver(uploadReceiver);
	}
	
	@Override
	protected void parseExtra() {
		super.parseExtra();
		
		try {
			JSONObject data = new JSONObject(messageData);
			
			// The name defaults to empty so inflateContent can hide the label. The id and path
			// default to null, which send() and the image thumbnail test for.
			fileName = data.optString("name", "");
			fileId = data.optString("id", null);
			filePath = data.optString("file_path", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setClickListener() {
		contentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openFile();
			}

		});
		
		setLongClickListener(contentLayout);
	}

	protected Builders.Any.B addUploadParams(Builders.Any.B builder) {
		// The pass key goes in a header. The channel, the name and the file travel as multipart
		// parts.
		builder.setHeader("pass_key", app.getPassKey());
		builder.setMultipartParameter("channel_id", channelId);
		builder.setMultipartParameter("name", fileName);
		// The stored path is first resolved by FileUtils into a file-system path.
		builder.setMultipartFile("upload_file", new File(FileUtils.getPath(filePath)));
		return builder;
	}

	protected void inflateContent(int layoutId) {
		// Relies on dataStub from the base row setup, so this runs after super.createLeftView or
		// super.createRightView. A stub can be inflated only once.
		dataStub.setLayoutResource(layoutId);
		contentLayout = (LinearLayout)dataStub.inflate();

		filenameText = (TextView)contentLayout.findViewById(R.id.message_filename);
		// An empty name hides the label.
		if (fileName.isEmpty())
			filenameText.setVisibility(View.GONE);
		else
			filenameText.setText(fileName);
		
		thumbnailView = (ImageView)contentLayout.findViewById(R.id.message_filethumbnail);
		imageLoader.displayImage(getThumbnailUrl(), thumbnailView);

		setClickListener();
	}
	
	@Override
	protected void updateExclamationButton() {
		super.updateExclamationButton();
		
		// UPLOAD_FAILED shows the button with reupload, delete and cancel. Reupload calls send(),
		// which starts a new upload because the failed one was removed from the map.
		if (messageStatus != STATUS_UPLOAD_FAILED) {
			exclamationButton.setVisibility(View.GONE);
		} else {
			exclamationButton.setVisibility(View.VISIBLE);
			exclamationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ListDialogFragment dialog = new ListDialogFragment();
					Bundle args = new Bundle();
					args.putString("title", Utils.getString(R.string.select_one));
					args.putStringArray("items", new String[] { Utils.getString(R.string.reupload), Utils.getString(R.string.delete),
							Utils.getString(R.string.cancel) });
					args.putSerializable("listener", new OnItemClickListener() {

						@Override
						public void onItemClick(int which) {
							if (which == 0) {
								send();
							} else if (which == 1) {
								alert(Utils.getString(R.string.confirmation), Utils.getString(R.string.do_you_want_to_really_delete_message), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Me.HID_MESSAGEPAGE);
										intent.putExtra("channel_id", channelId);
										intent.putExtra("msg_id", messageId);
										intent.putExtra("list", "fail");
										localBroadcastManager.sendBroadcast(intent);
									}

								});
							}
						}

					});
					dialog.setArguments(args);
					dialog.show(activity.getSupportFragmentManager(), "list_dialog");
				}

			});
		}
	}

	protected void registerUploadReceiver() {
		uploadFilter = new IntentFilter();
		// Both actions carry the message id, so each row hears only its own upload.
		uploadFilter.addAction("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_" + messageId);
		uploadFilter.addAction("wt.INTER_FILE_MESSAGE_UPLOADED_" + messageId);
		uploadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.startsWith("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_")) {
					onUploadProgress(intent);
				} else if (action.startsWith("wt.INTER_FILE_MESSAGE_UPLOADED_")) {
					// Calls send() again. It acts only when no upload is recorded for this id.
					send();
				}
			}
			
		};
		localBroadcastManager.registerReceiver(uploadReceiver, uploadFilter);
	}
	
	@Override
	protected void setData(String data) {
		super.setData(data);
		// Re-parsed so the name, id and path match the new data, e.g. fileId from the upload
		// response.
		parseExtra();
	}
}
