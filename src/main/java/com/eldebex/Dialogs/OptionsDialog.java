/*
 * Shows a title-less dialog that lists text options for a mode held in `type`, and acts on the row
 * the user taps. `setOptions` fills `options` with string resource ids for the current mode, and
 * the inner `Adapter` draws them as rows. The click listener switches first on `type` and then on
 * the row position. Some rows change `type`, rebuild the list and attach a new adapter, so the
 * same dialog goes on to show a second menu. Other rows start a delete or report REST call for
 * `postId`, or launch `ImageCropperActivity`, and then dismiss the dialog. The constructor used
 * decides which callback, post id and crop size fields are set, so it must match the mode passed
 * in.
 */
package com.eldebex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldebex.EventFull.EventFullCommentsTab;
import com.eldebex.EventFull.EventFullFragmentActivity;
import com.eldebex.Other.ImageCrop.ImageCropperActivity;
import com.eldebex.Other.ImageCrop.ImagePostCallback;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.DeletePostCallback;
import com.eldebex.REST_API.CallBacks.ReportPostCallback;
import com.eldebex.REST_API.REST;

import java.util.ArrayList;
import java.util.List;

/**
 * The `type` value picks which rows are listed and also how each tapped position is read, so the
 * two switches in this class must stay in the same order.
 */
public class OptionsDialog extends Dialog {

	// These are indexes for different functionalities of the Dialog
	// Different for each - post type
	public static final int TYPE_COMMENT_OPTIONS_MY_POST = 457;
	public static final int TYPE_COMMENT_OPTIONS_OTHER_POST = 458;
	public final int TYPE_REPORT_POST = 459;
	public static final int TYPE_GET_IMAGE = 460;
	public static final int TYPE_SHARE_POST = 461;
	// declaring attributes which will become later initialized
	private Context context;
	private UniversalConstants universalConstants;
	private REST rest;
	private Adapter adapter;
	private ListView listView;
	/**
	 * Holds string resource ids in display order, because a row's index is the position the click
	 * switch tests.
	 */
	private List<Integer> options = new ArrayList<Integer>();
	/**
	 * Starts as the constructor's mode and is overwritten when a row opens a submenu, such as
	 * share or report.
	 */
	private int type;
	// comment options positions
	private final int OPTION_SHARE_TYPE_COMMENT = 0;
	/**
	 * Positions only mean something within one mode: report and delete are both 1 because they sit
	 * in different lists, the other-user menu and the own-post menu.
	 */
	private final int OPTION_REPORT_TYPE_COMMENT = 1;
	private final int OPTION_DELETE_TYPE_COMMENT = 1;
	private final int OPTION_CANCEL_TYPE_COMMENT = 2;
	// report post type
	private final int OPTION_INAPPROPRIATE_TYPE_REPORT = 0;
	private final int OPTION_VIOLENT_TYPE_REPORT = 1;
	private final int OPTION_SPAM_TYPE_REPORT = 2;
	private final int OPTION_IDONTLIKE_TYPE_REPORT = 3;
	private final int OPTION_CANCEL_TYPE_REPORT = 4;
	/**
	 * These must follow the order `setOptions` adds camera, gallery and cancel for the image mode.
	 */
	private final int OPTION_CAMERA_TYPE_GET_IMAGE = 0;
	private final int OPTION_GALLERY_TYPE_GET_IMAGE = 1;
	private final int OPTION_CANCEL_TYPE_GET_IMAGE = 2;
	private final int OPTION_FACEBOOK_TYPE_SHARE = 0;
	private final int OPTION_CANCEL_TYPE_SHARE = 1;
	/**
	 * These are the reason codes sent to `reportPost`. They equal the report row positions but
	 * stay separate, since they are values sent with the request rather than list indexes.
	 */
	private final int REPORT_COMMENT_REASON_INAPPROPRIATE_CONTENT = 0;
	private final int REPORT_COMMENT_REASON_VIOLENT_CONTENT = 1;
	private final int REPORT_COMMENT_REASON_SPAM = 2;
	private final int REPORT_COMMENT_REASON_IDONTLIKE = 3;
	// for when user want to add post photo
	private int cropDim;
	private ImagePostCallback imageCallback = null;
	// for when user wants to delete(from event) post
	private EventFullCommentsTab eventFullComments;
	private int postId;
	private DeletePostCallback deleteCallback = null;
	private ReportPostCallback reportCallback = null;

	// CONSTRUCTOR, for when we use this for comments
	public OptionsDialog(Context context, int type, int postId,
                         EventFullCommentsTab eventFullComments) {
		// Sets only the mode, post id and comments tab, so the delete, report and image callbacks
		// stay null.
		super(context);
		this.context = context;
		// setting type and post id
		this.type = type;
		this.postId = postId;
		this.eventFullComments = eventFullComments;
	}

	// for when we use this for delete post from event
	public OptionsDialog(Context context, int type, int postId,
                         EventFullCommentsTab eventFullComments, DeletePostCallback deleteCallback) {
		// Also stores `deleteCallback`, which the own-post menu uses on share, delete and cancel.
		super(context);
		this.context = context;
		// setting type and post id
		this.type = type;
		this.postId = postId;
		this.eventFullComments = eventFullComments;
		this.deleteCallback = deleteCallback;
	}

	// for when we use this for reporting posts
	public OptionsDialog(Context context, int type, int postId,
                         EventFullCommentsTab eventFullComments, ReportPostCallback reportCallback) {
		// Also stores `reportCallback`, which every report reason row passes to `reportPost`.
		super(context);
		this.context = context;
		// setting type and post id
		this.type = type;
		this.postId = postId;
		this.eventFullComments = eventFullComments;
		this.reportCallback = reportCallback;
	}

	// for when we use this for image
	public OptionsDialog(Context context, int type, int cropDim,
                         ImagePostCallback imageCallback) {
		// Leaves `postId` at 0 and `eventFullComments` null; only the `TYPE_GET_IMAGE` rows run
		// with this setup.
		super(context);
		this.context = context;
		this.type = type;
		this.imageCallback = imageCallback;
		this.cropDim = cropDim;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires `requestWindowFeature` to be called before `setContentView`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_options);
		// Both singletons are fetched before the adapter is attached, because `getView` reads the
		// typefaces from `universalConstants`.
		universalConstants = UniversalConstants.getInstance();
		rest = REST.getInstance();
		listView = (ListView) findViewById(R.id.lv_dialog_options);

		// The options must be filled before the adapter is built, since `getCount` returns the
		// size of `options`.
		setOptions();
		adapter = new Adapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This reads the current `type`, so once a row has swapped menus, the next tap is
				// judged against the new list.
				switch (type) {
				// comment options dialog if comment belong to user
				case TYPE_COMMENT_OPTIONS_MY_POST:
					switch (position) {
					case OPTION_SHARE_TYPE_COMMENT:
						// Switches to the share menu in place. It also calls `cancel` on
						// `deleteCallback`, so this path needs the dialog to have been built with
						// the delete-callback constructor.
						type = TYPE_SHARE_POST;
						setOptions();
						adapter = new Adapter();
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						deleteCallback.cancel();
						break;
					case OPTION_DELETE_TYPE_COMMENT:
						// show progress
						eventFullComments.showDeleteReportLoading(true);
						rest.deletePost(universalConstants.getUserId(), postId,
								deleteCallback, universalConstants.getRestToken());
						dismiss();
						break;
					case OPTION_CANCEL_TYPE_COMMENT:
						deleteCallback.cancel();
						dismiss();
						break;
					}
					break;
				// comment options dialog if comment belongs to another user
				case TYPE_COMMENT_OPTIONS_OTHER_POST:
					switch (position) {
					case OPTION_SHARE_TYPE_COMMENT:
						type = TYPE_SHARE_POST;
						setOptions();
						adapter = new Adapter();
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						break;
					case OPTION_REPORT_TYPE_COMMENT:
						// Turns this dialog into the five-row report menu instead of opening a new
						// dialog, and keeps the same `postId` and callback.
						type = TYPE_REPORT_POST;
						setOptions();
						adapter = new Adapter();
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						break;
					case OPTION_CANCEL_TYPE_COMMENT:
						dismiss();
						break;
					}
					break;
				case TYPE_SHARE_POST:
					switch (position) {
					// Casts `context` to `EventFullFragmentActivity`, so sharing works only when
					// the dialog was created from that activity.
					case OPTION_FACEBOOK_TYPE_SHARE:
						((EventFullFragmentActivity) context)
								.sharePostOnFacebook();
						dismiss();
						break;
					case OPTION_CANCEL_TYPE_SHARE:
						dismiss();
						break;
					}
					break;
				case TYPE_REPORT_POST:
					switch (position) {
					// Each reason row sends its matching code. For example, tapping row 2 sends
					// `REPORT_COMMENT_REASON_SPAM`, which is 2, along with the user id and token
					// from `UniversalConstants`.
					case OPTION_INAPPROPRIATE_TYPE_REPORT:
						// show progress
						eventFullComments.showDeleteReportLoading(true);
						rest.reportPost(universalConstants.getUserId(), postId,
								REPORT_COMMENT_REASON_INAPPROPRIATE_CONTENT,
								reportCallback, universalConstants.getRestToken());
						dismiss();
						break;
					case OPTION_VIOLENT_TYPE_REPORT:
						// show progress
						eventFullComments.showDeleteReportLoading(true);
						rest.reportPost(universalConstants.getUserId(), postId,
								REPORT_COMMENT_REASON_VIOLENT_CONTENT,
								reportCallback, universalConstants.getRestToken());
						dismiss();
						break;
					case OPTION_SPAM_TYPE_REPORT:
						// show progress
						eventFullComments.showDeleteReportLoading(true);
						rest.reportPost(universalConstants.getUserId(), postId,
								REPORT_COMMENT_REASON_SPAM, reportCallback,
								universalConstants.getRestToken());
						dismiss();
						break;
					case OPTION_IDONTLIKE_TYPE_REPORT:
						// show progress
						eventFullComments.showDeleteReportLoading(true);
						rest.reportPost(universalConstants.getUserId(), postId,
								REPORT_COMMENT_REASON_IDONTLIKE, reportCallback,
								universalConstants.getRestToken());
						dismiss();
						break;
					case OPTION_CANCEL_TYPE_REPORT:
						dismiss();
						break;
					}
					break;
				case TYPE_GET_IMAGE:
					switch (position) {
					case OPTION_CAMERA_TYPE_GET_IMAGE:
						// The callback object is placed in the shared singleton, while the Intent
						// extras carry only the source type and crop size.
						universalConstants.setImagePostCallback(imageCallback);
						Intent getImageFromCamera = new Intent(context,
								ImageCropperActivity.class);
						getImageFromCamera.putExtra("type", ImageCropperActivity.TYPE_CAMERA);
						getImageFromCamera.putExtra("cropDim", cropDim);
						context.startActivity(getImageFromCamera);
						dismiss();
						break;
					case OPTION_GALLERY_TYPE_GET_IMAGE:
						universalConstants.setImagePostCallback(imageCallback);
						Intent getImageFromGallery = new Intent(context,
								ImageCropperActivity.class);
						// The gallery row differs from the camera row only in the "type" extra.
						getImageFromGallery.putExtra("type", ImageCropperActivity.TYPE_GALLERY);
						getImageFromGallery.putExtra("cropDim", cropDim);
						context.startActivity(getImageFromGallery);
						dismiss();
						break;
					case OPTION_CANCEL_TYPE_GET_IMAGE:
						dismiss();
						break;
					}
					break;
				}
			}
		});
	}

	// setting which options to add
	private void setOptions() {
		// A fresh list is built on each call so that no rows from the previous menu remain. A
		// `type` not matched below leaves the list empty, giving zero rows.
		options = new ArrayList<Integer>();
		switch (type) {
		case TYPE_COMMENT_OPTIONS_OTHER_POST:
			options.add(R.string.option_dialog_share);
			options.add(R.string.option_dialog_report);
			options.add(R.string.option_dialog_cancel);
			break;
		case TYPE_COMMENT_OPTIONS_MY_POST:
			options.add(R.string.option_dialog_share);
			options.add(R.string.option_dialog_delete);
			options.add(R.string.option_dialog_cancel);
			break;
		case TYPE_SHARE_POST:
			options.add(R.string.option_dialog_share_facebook);
			options.add(R.string.option_dialog_cancel);
			break;
		case TYPE_REPORT_POST:
			options.add(R.string.option_dialog_report_inappropriate_content);
			options.add(R.string.option_dialog_report_violent_content);
			options.add(R.string.option_dialog_report_spam);
			options.add(R.string.option_dialog_report_dislike);
			options.add(R.string.option_dialog_cancel);
			break;
		case TYPE_GET_IMAGE:
			options.add(R.string.option_dialog_capture_from_camera);
			options.add(R.string.option_dialog_get_from_gallery);
			options.add(R.string.option_dialog_cancel);
			break;
		}
	}

	// adapter class
	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count follows the list that the last `setOptions` call built.
			return options.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handler uses only the position, so no item object or id is supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A new row is inflated only when there is no recycled view. The `Holder` stored in
			// the tag avoids repeating `findViewById` on rows that are reused.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_dialog_options,
						null);
				holder = new Holder();
				holder.text = (TextView) convertView
						.findViewById(R.id.tv_item_dialog_options);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// everything we add is a string, so set text to string
			holder.text.setText(options.get(position).intValue());
			// last option is cancel option so make it bold
			if (position == options.size() - 1) {
				// Every list `setOptions` builds ends with cancel, so the last row is bold; with
				// three rows, position 2 is bold. The else branch resets the typeface, because a
				// recycled view may have been bold.
				holder.text.setTypeface(universalConstants.roboto_bold);
			} else {
				holder.text.setTypeface(universalConstants.roboto_regular);
			}

			return convertView;
		}

		// this class holds references to our items
		public class Holder {
			/**
			 * This is the single text view of a row, found once when the row is inflated.
			 */
			TextView text;
		}

	}
}
