/*
 * Shows one event's comments as a pull-to-refresh list and lets the user post, like, delete,
 * report and open tagged profiles. onCreateView first reads the comments cached in the local DB on
 * a worker thread. It then asks REST for comments newer than the newest cached one, or, when the
 * cache is empty, for a first page of 12 older than now. Each batch goes through updateList, which
 * merges it into list_cdh, keeps that list sorted by descending id with no repeated ids, redraws
 * the Adapter and starts image downloads for rows whose files are not saved yet. The Adapter adds
 * a loading row while downloadingOldComments is set and requests the next older page when the row
 * eight from the end is drawn. onAttach must run before onCreateView, because every view, dialog
 * and runOnUiThread call goes through context.
 */
package com.eldebex.EventFull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Dialogs.OptionsDialog;
import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.TagHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.ImageCrop.ImagePostCallback;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.eldebex.R;
import com.eldebex.REST_API.AsyncTasks.DownloadImagesAT;
import com.eldebex.REST_API.AsyncTasks.GetEventCommentsAT;
import com.eldebex.REST_API.AsyncTasks.UploadImageAT;
import com.eldebex.REST_API.CallBacks.AddPostCallback;
import com.eldebex.REST_API.CallBacks.DeletePostCallback;
import com.eldebex.REST_API.CallBacks.DownloadImagesCallback;
import com.eldebex.REST_API.CallBacks.GetEventCommentsCallback;
import com.eldebex.REST_API.CallBacks.ReportPostCallback;
import com.eldebex.REST_API.CallBacks.UploadImageCallback;
import com.eldebex.REST_API.REST;
import com.eldebex.REST_API.ResponseCodes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;

public class EventFullCommentsTab extends Fragment {
	
	/**
	 * Parses the createdDate strings of comments: date and time joined by a literal T, then a
	 * numeric zone offset such as +0000, read by the Z letter.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private View view;
	/**
	 * Set in onAttach by a cast, so the hosting activity must be an EventFullFragmentActivity or
	 * attaching throws ClassCastException.
	 */
	private EventFullFragmentActivity context;
	UniversalConstants universalConstants;
	REST rest;
	/**
	 * Every comment shown, newest first by id; the Adapter reads positions straight from it, so
	 * any change must be followed by notifyDataSetChanged. Created anew in onCreateView.
	 */
	private ArrayList<CommentsDataHolder> list_cdh;
	/**
	 * Read once in onCreate from the singleton's current event data; every REST call and DB read
	 * here uses it.
	 */
	private int eventId;
	private Adapter adapter;
	private PullToRefreshListView ptrListView;
	private ImageView postCamera;
	private EditText postText;
	private ImageView postSend;
	private RelativeLayout loadingComments;
	private RelativeLayout noCommentsView;
	private TextView noCommentsFirstText;
	private TextView noCommentsSecondText;
	private TextView noCommentsThirdText;
	private TextView loadingCommentsText;
	/**
	 * Local path of the image picked for the next post; null means a text-only post. The camera
	 * dialog's done callback sets it, and the addPost outcomes clear it.
	 */
	private String postImagePath;
	/**
	 * Shared by the delete and report flows through showDeleteReportLoading; addPost shows its own
	 * separate LoadingDialog instead.
	 */
	LoadingDialog loadingDialog;
	
	/**
	 * Passed to assignAdapterLayouts so it knows to cast its Object argument to Holder;
	 * POST_TYPE_IMAGE below means ImageHolder.
	 */
	private final int POST_TYPE_COMMENT = 0;
	private final int POST_TYPE_IMAGE = 1;
	/**
	 * While true, the Adapter counts one extra loading row at the end and getView does not start
	 * another older-page request.
	 */
	boolean downloadingOldComments = false;
	/**
	 * Cleared once an older page comes back with fewer than 12 comments; the code shown never sets
	 * it back to true, so paging stops for this fragment instance after the last page.
	 */
	boolean areMoreCommentsToDownload = true;
	
	@Override
	public void onAttach (Activity activity){
		// The cast comes before super.onAttach, so context is set before any later lifecycle call
		// that uses it.
		context = (EventFullFragmentActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		universalConstants = UniversalConstants.getInstance();
		rest = REST.getInstance();
		// The singleton must already hold the event's data when the fragment is created, or this
		// dereference throws.
		eventId = universalConstants.getEventFullDataHolder().edh.id;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                Bundle savedInstanceState) {
		
		// Inflated with no parent, so no container layout params are applied to the root view.
		view = LayoutInflater.from(context).inflate(R.layout.event_full_comments_screen, null);
		
		ptrListView = (PullToRefreshListView) view.findViewById(R.id.ptr_lv_events_full_comments_list);
		ptrListView.setShowIndicator(false);
		// Pulling down fetches only comments newer than the top row, or a first page when nothing
		// is shown.
		ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				
				// Index 0 is the newest comment because of the id sort, so its date is the cursor
				// for anything newer, with no limit. An empty list instead asks from the
				// current time with a page of 12.
				if (list_cdh.size() != 0) {
					// Log-only marker for the newer-comments request.
					Log.wtf("Comments", "pido, los new");
					downloadComments(GetEventCommentsAT.OPTION_NEW, list_cdh.get(0).createdDate, GetEventCommentsAT.NO_LIMIT);
				} else {
					Log.wtf("Comments", "pido, los old, antes de: " + universalConstants.getCurrentGMTString());
					downloadComments(GetEventCommentsAT.OPTION_OLD, universalConstants.getCurrentGMTString(), 12);
				}
				
			}
		});
		
		
		loadingComments = (RelativeLayout) view.findViewById(R.id.rl_event_full_comments_loading);
		loadingCommentsText = (TextView) view.findViewById(R.id.tv_event_full_comments_loading_text);
		// Fonts come from the shared singleton and are applied once per view creation.
		loadingCommentsText.setTypeface(universalConstants.roboto_light);

		// Created once per view here and reused by the delete and report dialogs through
		// showDeleteReportLoading.
		loadingDialog = new LoadingDialog(context);
		
		// Created before the adapter and the cache thread, both of which read it.
		list_cdh = new ArrayList<>();
		
		adapter = new Adapter();
		
		ptrListView.setAdapter(adapter);
		
		// Cached comments are read off the UI thread and handed to it, where updateList changes
		// list_cdh and the views. list_cdh and adapter must already exist.
		new Thread(new Runnable() {
			@Override public void run() {
				// The DB read runs on this worker thread; only the result crosses to the UI
				// thread.
				final ArrayList<CommentsDataHolder> cachedComments = universalConstants.DB.getEventComments(eventId);
				context.runOnUiThread(new Runnable() {
					@Override public void run() {
						// downloaded is false, so an empty cache shows the spinner rather than the
						// no-comments view, because a download is about to start.
						updateList(cachedComments, false);
						if (cachedComments.size() != 0)
						{
							// updateList has just hidden the spinner because the list is not
							// empty; this shows it again over the cached rows until the
							// newer-comments download finishes and updateList hides it.
							showLoading(true);
							downloadComments(GetEventCommentsAT.OPTION_NEW, cachedComments.get(0).createdDate, GetEventCommentsAT.NO_LIMIT);
						}
						else
							downloadComments(GetEventCommentsAT.OPTION_OLD, universalConstants.getCurrentGMTString(), 12);
					}
				});
			}
		}).start();
		
		postCamera = (ImageView) view.findViewById(R.id.iv_event_full_comments_post_camera);
		postText = (EditText) view.findViewById(R.id.et_event_full_comments_post_text);
		postSend = (ImageView) view.findViewById(R.id.iv_event_full_comments_post_post);
		
		postSend.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				String body = postText.getText().toString();

                // Posting is refused only when both the text and the picked image are missing;
                // text alone or an image alone is accepted.
                if (body.isEmpty() && postImagePath == null) {
                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_post_empty);
                    errorDialog.show();
                } else
                    addPost(body + " ");
				
			}
		});
		
		noCommentsView = (RelativeLayout) view.findViewById(R.id.rl_event_full_comments_no_comments);
		noCommentsFirstText = (TextView) view.findViewById(R.id.tv_event_full_comments_no_comments_text1);
		noCommentsSecondText = (TextView) view.findViewById(R.id.tv_event_full_comments_no_comments_text2);
		noCommentsThirdText = (TextView) view.findViewById(R.id.tv_event_full_comments_no_comments_text3);
		noCommentsFirstText.setTypeface(universalConstants.roboto_light);
		noCommentsSecondText.setTypeface(universalConstants.roboto_light);
		noCommentsThirdText.setTypeface(universalConstants.roboto_light);
		
		postCamera.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens the image picker. Its done callback puts the cropped preview on the camera
				// button and remembers the path, and its error callback restores the camera icon.
				OptionsDialog dialog = new OptionsDialog(context, OptionsDialog.TYPE_GET_IMAGE, 1234, new ImagePostCallback() {
					
					@Override
					public void done(String path) {
						// The small padding lets the preview fill the button; every reset path
						// puts back the 20 and 15 padding along with the camera drawable.
						postCamera.setPadding(5, 0, 5, 0);
						postCamera.setImageBitmap(universalConstants.getCroppedImagePreview());
						postImagePath = path;
					}

					@Override
					public void error(String error) {
						Log.wtf("EventFullComments", "Llego el callback de la imagen, con error: "+error);
						postCamera.setPadding(20, 15, 20, 15);
						postCamera.setImageResource(R.drawable.events_comments_button_camara);
				}
			});
				dialog.show();
			}
		});
	    return view;
	}
    /**
     * Creates the post on the server first. For a text-only post the comment is then added locally
     * at once. With an image, the image is uploaded under the new post id, and the comment is
     * added only after the upload succeeds. Every path dismisses the loading dialog it showed here
     * and resets the camera button.
     */
    private void addPost(final String body){
	   	 final LoadingDialog loading = new LoadingDialog(context);
	   	 loading.show();
	   	 // The keyboard is hidden before the request so the list and the dialog are not covered.
	   	 hideKeyboard(ptrListView);
	   	 rest.addPost(universalConstants.getUserId(), eventId, body, new AddPostCallback() {

			@Override
			public void done(final int idPost, final ArrayList<TagHolder> tags) {
				if (postImagePath == null)
				{
	            // The poster's name and image are taken from the user's own cached profile, not
	            // from the server reply.
	            final UserDataHolder udh = universalConstants.DB.getProfile(universalConstants.getUserId());
	            final String createdAt = universalConstants.getCurrentGMTString();
	            // The local copy is stamped with the current GMT time, zero likes and not liked by
	            // the user.
	            CommentsDataHolder cdh = new CommentsDataHolder(idPost, eventId, tags, body, udh.imageUrl, udh.isImageSaved, false, createdAt, 0, udh.name, udh.id);
				// addComment puts it at index 0, stores it in the DB and hides the spinner.
				addComment(cdh);
				
				showNoComments(false);
				// Scrolls back to the top, where the new comment now sits.
				ptrListView.setScrollY(0);
				loading.dismiss();
				postCamera.setPadding(20, 15, 20, 15);
				postCamera.setImageResource(R.drawable.events_comments_button_camara);
				postText.setText("");
		   			
				}
				else
					rest.uploadImage(universalConstants.getUserId(), idPost, UploadImageAT.TYPE_POST_IMAGE, postImagePath, new UploadImageCallback() {
						
						@Override
						public void error(String error) {
							// On a failed upload the typed text and picked image are dropped, and
							// no local comment is added.
							Log.wtf("EventFullComment", "Error al subir la imagen, error: "+error);
							loading.dismiss();
							postText.setText("");
							postCamera.setPadding(20, 15, 20, 15);
							postCamera.setImageResource(R.drawable.events_comments_button_camara);
							postImagePath = null;
						}
						
						@Override
						public void done() {
							final UserDataHolder udh = universalConstants.DB.getProfile(universalConstants.getUserId());
			            	final String createdAt = universalConstants.getCurrentGMTString();
			            	CommentsDataHolder cdh = new CommentsDataHolder(idPost, eventId, tags, body, udh.imageUrl, udh.isImageSaved, false, createdAt, 0, udh.name, udh.id);
			    			// Marks the row to load its picture from the local file just picked,
			    			// so nothing is downloaded for it.
			    			cdh.imagePostUploadedNow = true;
			    			// imageUrl holds the local path here; downloadImages skips the row
			    			// because imageUrl is set but isImageFileSave is false only for server
			    			// URLs it has not yet fetched.
			    			cdh.imageUrl = postImagePath;
							addComment(cdh);
							
							showNoComments(false);
							ptrListView.setScrollY(0);
							loading.dismiss();
							postText.setText("");
							postCamera.setPadding(20, 15, 20, 15);
							postCamera.setImageResource(R.drawable.events_comments_button_camara);
							// Cleared only after the path has been copied into cdh above.
							postImagePath = null;
						}
						

						@Override
						public void error(int error)
						{
							Log.wtf("EventFullComment", "Error al subir la imagen, error: "+error);
							loading.dismiss();
							postText.setText("");
							postCamera.setPadding(20, 15, 20, 15);
							postCamera.setImageResource(R.drawable.events_comments_button_camara);
							postImagePath = null;
						}
					}, universalConstants.getRestToken());
			}
			
			@Override
			public void error(String error)
			{
				// Post creation failed, so the picked image is dropped but the typed text stays in
				// the field for another try.
				loading.dismiss();
				postCamera.setPadding(20, 15, 20, 15);
				postCamera.setImageResource(R.drawable.events_comments_button_camara);
				postImagePath = null;
	            ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_post_conexion_error);
	            errorDialog.show();
			}

			@Override
			public void error(int error) {
				loading.dismiss();
				postCamera.setPadding(20, 15, 20, 15);
				postCamera.setImageResource(R.drawable.events_comments_button_camara);
				postImagePath = null;
	            ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_post_conexion_error);
	            errorDialog.show();
			}
	   	 	}, universalConstants.getRestToken());
    }

    /**
     * Goes over every comment and starts a download for each post image or profile image whose
     * file is not marked saved. Each callback updates the comment it was started for, not a
     * position, so later merges that reorder list_cdh do not matter.
     */
    private void downloadImages()
    {
    	for (int i = 0; i < list_cdh.size(); i++)
		{
    		final CommentsDataHolder cdh = list_cdh.get(i);
    		// A null imageUrl means a text-only comment; a saved file needs no second download.
    		if (cdh.imageUrl != null && !cdh.isImageFileSave)
		    	new DownloadImagesAT(cdh.imageUrl, DownloadImagesAT.DOWNLOAD_FILE_TYPE_COMMENT, new DownloadImagesCallback() {
					@Override
					public void done(String url) {
						// updateImage sets the saved flag on the UI thread, redraws and records it
						// in the DB.
						updateImage(cdh);
					}
					
					@Override
					public void error(String error) {
						// A failed download leaves the flag false, so the next downloadImages pass
						// tries again.
						Log.wtf("List", "Error: "+error);
					}

					@Override
					public void imageDoesNotExists() {
						// Only the post image is missing: the poster's profile image is left as
						// it is.
						Log.wtf("List", "Error: no image " + cdh.imageUrl);
					}
				}, context).execute();
    		// Null and empty both mean the poster has no profile image, so such rows are skipped.
    		if (cdh.profileImageUrl != null && !cdh.profileImageUrl.equals("") && !cdh.isProfileImageFileSave)
	    	{
    			// The cached profile says whether this user's image file is already on disk.
    			UserDataHolder udh = universalConstants.DB.getProfile(cdh.profileId);
    			// The saved flag in the DB applies only while the comment's URL matches the stored
    			// one; a different URL means a changed image that must be fetched.
    			if (cdh.profileImageUrl.equals(udh.imageUrl))
    			{
    				if (udh.isImageSaved)
			    	{
    					// The file is already on disk, so the row only needs its flag set and a
    					// redraw.
    					updateProfileImage(cdh);
    				} else {
    			    	new DownloadImagesAT(cdh.profileImageUrl, DownloadImagesAT.DOWNLOAD_FILE_TYPE_USER, new DownloadImagesCallback() {
    						@Override
    						public void done(String url) {
    							updateProfileImage(cdh);
    						}
    						
    						@Override
    						public void error(String error) {
    							Log.wtf("List", "Error: "+error);
    						}

							@Override
							public void imageDoesNotExists() {
								// An empty profileImageUrl marks the user as having no image, so
								// the check below skips them on later passes.
								try {
									// Any exception from the DB update is ignored, and in that
									// case the empty-URL mark below is not set either.
									universalConstants.DB.updateUserImageDoesNotExists(cdh.profileId);
									cdh.profileImageUrl = "";
								}
								catch (Exception e){

                                }
							}
    					}, context).execute();
    			    }
    			}
    			else
    	    	{
					// The comment carries a URL different from the cached profile, so the image is
					// downloaded even if an older file was saved.
					new DownloadImagesAT(cdh.profileImageUrl, DownloadImagesAT.DOWNLOAD_FILE_TYPE_USER, new DownloadImagesCallback() {
						@Override
						public void done(String url) {
							updateProfileImage(cdh);
						}
						
						@Override
						public void error(String error) {
							Log.wtf("List", "Error: "+error);
						}

						@Override
						public void imageDoesNotExists() {
							try {
								universalConstants.DB.updateUserImageDoesNotExists(cdh.profileId);
								cdh.profileImageUrl = "";
							}
							catch (Exception e){

                            }
						}
					}, context).execute();
    		    	}
    		}
		}
    }
    /**
     * Thin wrapper over rest.getEventComments for newer or first-page loads. A success goes to
     * updateList with downloaded true, so an empty result shows the no-comments view. Either error
     * ends the pull-to-refresh animation and hides the spinner, and the list is left as it was.
     */
    private void downloadComments(int type, String date, int limit){
    	
		rest.getEventComments(eventId, date, type, limit, new GetEventCommentsCallback() {

			@Override
			public void done(final ArrayList<CommentsDataHolder> newList) {
				updateList(newList, true);
			}

			@Override
			public void error(String error) {
				Log.wtf("EventFullFragmentActivity", "Error al cargar commments: "+error);
				ptrListView.onRefreshComplete();
				showLoading(false);
			}

			@Override
			public void error(int error) {
				Log.wtf("EventFullFragmentActivity", "Error al cargar commments: "+error);
				ptrListView.onRefreshComplete();
				showLoading(false);
			}
		});
    }
    
    

    /**
     * Fetches the next page of 12 comments older than the last row. It sets downloadingOldComments
     * first and redraws, so the Adapter shows the loading row at once and getView cannot start a
     * second request while this one runs.
     */
    private void downloadOlderComments()
    {
    	downloadingOldComments = true;
    	// Posted to the UI thread because getView, which calls this method, may be drawing when
    	// the flag changes.
    	context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    			adapter.notifyDataSetChanged();
			}
    	});
    	
    	// The date of the last, oldest comment is the cursor, with the same OPTION_OLD and page size
    	// 12 as the first load of an empty list.
    	rest.getEventComments(eventId, list_cdh.get(list_cdh.size()-1).createdDate, GetEventCommentsAT.OPTION_OLD, 12, new GetEventCommentsCallback() {

			@Override
			public void done(final ArrayList<CommentsDataHolder> newList) {
				// A short page means nothing older remains. Example: 7 comments come back, 7 < 12,
				// so getView stops asking for more.
				if (newList.size()<12)
					areMoreCommentsToDownload = false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		    			Log.wtf("EventComments", "LLEgaron lo commentarios mas antiguos");
		    			// Merged through updateList like any other batch, so duplicates from
		    			// overlapping dates are dropped.
		    			updateList(newList, true);
		    			// Cleared only after the merge, so the loading row stays until the new
		    			// rows are in list_cdh.
		    			downloadingOldComments = false;

		    	    	adapter.notifyDataSetChanged();
		    			// updateList has already called downloadImages, so this second pass can
		    			// start a second download for files that are not saved yet.
		    			downloadImages();
					}
				});
			}

			@Override
			public void error(String error) {
				Log.wtf("EventFullFragmentActivity", "Error al cargar commments: "+error);
    			// Clearing the flag removes the loading row; areMoreCommentsToDownload stays true,
    			// so scrolling near the end again retries.
    			downloadingOldComments = false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		    	    	adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void error(int error) {
				Log.wtf("EventFullFragmentActivity", "Error al cargar commments: "+error);
    			downloadingOldComments = false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		    	    	adapter.notifyDataSetChanged();
					}
				});
			}
		});
    }
    
    /**
     * Single merge point for cached, downloaded and re-sorted lists. It adds the batch, sorts by
     * descending id, drops repeats, redraws on the UI thread, picks the empty or loading state and
     * starts image downloads. Passing an empty list just re-sorts, redraws and reruns the
     * downloads, as the like buttons do.
     */
    private void updateList(ArrayList<CommentsDataHolder> newList, boolean downloaded)
    {
    	list_cdh.addAll(newList);
    	
    	// The Adapter, the refresh cursor at index 0 and the older-page cursor at the last index
    	// all rely on this newest-first order.
    	Collections.sort(list_cdh, new CompareCommentsIds());
    	
    	// After the descending sort, a repeated id sits next to its twin, and removing one of the
    	// pair drops the copy. The whole list is scanned, as an older page's twin sorts near the
    	// end, and a comparison past the end throws and is ignored. Example: held [9, 7] plus new
    	// [9, 8] sorts to [9, 9, 8, 7]. At i = 0 one 9 is removed, leaving [9, 8, 7], and at i = 1
    	// the code compares 8 with 7.
    	for (int i = 0; i < list_cdh.size(); i++)
		{
    		try {
    			if (list_cdh.get(i).id == list_cdh.get(i+1).id)
					list_cdh.remove(i);
    		}
    		catch (Exception e){
    			
    		}
		}
    	
    	// notifyDataSetChanged and onRefreshComplete touch views, so they are posted to the UI
    	// thread.
    	context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	adapter.notifyDataSetChanged();
		    	ptrListView.onRefreshComplete();
			}
    	});
    	
    	// Builds a comma-joined id list only for the log, e.g. 9,8,7, with a trailing comma.
    	String oldIds = "";
    	for (int i = 0; i < list_cdh.size(); i++)
    		oldIds = oldIds+list_cdh.get(i).id+",";
    	
    	Log.wtf("oldList", oldIds);
    	
    	// An empty list after a download means the event truly has no comments; after a cache read
    	// it only means the download has not finished, so the spinner shows instead.
    	if(downloaded){
    		if (list_cdh.size() == 0)
    			showNoComments(true);
    		else
    			showNoComments(false);
    	}
    	else
    	{
    		if (list_cdh.size() == 0)
    			showLoading(true);
    	}
    	
    	// Any rows at all hide the spinner, whichever source filled the list.
    	if (list_cdh.size() != 0)
			showLoading(false);
    	
    	
    	// Runs after every merge, so new rows start fetching their images and rows whose downloads
    	// failed earlier are retried.
    	downloadImages();
    }
	
    /**
     * Orders comments by descending id. Example: ids 5 and 9 give 9 - 5 = 4, a positive result, so
     * 5 sorts after 9. The plain subtraction is right only while the difference of two ids fits in
     * an int.
     */
    public class CompareCommentsIds implements Comparator<CommentsDataHolder>{

		@Override
		public int compare(CommentsDataHolder cdh1, CommentsDataHolder cdh2) {
			return cdh2.id-cdh1.id;
		}
    	
    }
    
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Maps each position straight to list_cdh and adds one trailing loading row while older
     * comments download. getItem and getItemId return fixed values, so nothing here looks items up
     * through them.
     */
    private class Adapter extends BaseAdapter{

		@Override public int getCount() {
			
			// Example: 20 comments while an older page downloads gives 21 rows, the last being the
			// loading row.
			return (downloadingOldComments)?list_cdh.size()+1:list_cdh.size();
		}

		@Override public Object getItem(int position) {
			return null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}
		
		
		/**
		 * 0 is an image row, 1 a text row and 2 the loading row. These must agree with getView's
		 * branches so recycled views always carry the holder type that branch casts to.
		 */
		@Override public int getItemViewType(int position) {
			
			if (downloadingOldComments && position == list_cdh.size())
				return 2;
			else
				return (list_cdh.get(position).imageUrl != null)?0:1;
		}

		/**
		 * Three types match the three values above; a smaller count would let the list hand one
		 * row's layout to another type.
		 */
		@Override public int getViewTypeCount() {
			return 3;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			
			// Drawing the row eight from the end starts the next older page. Example: with 20
			// comments, position 12 triggers it. With fewer than 8 comments the target is
			// negative, so paging never starts from here.
			if (!downloadingOldComments && position == list_cdh.size()-8 && areMoreCommentsToDownload)
			{
				Log.wtf("EventCOmments", "Pido los mas antiguos");
				downloadOlderComments();
				
			}
			// The loading row has no holder or data; a recycled view of type 2 is returned as is.
			if (downloadingOldComments && position == list_cdh.size())
			{
				if (convertView == null){
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_event_comments_loading, null);
				}
			}
			else if (list_cdh.get(position).imageUrl != null) {
				ImageHolder imageHolder;
				 if (convertView == null)
				 {
					 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = inflater.inflate(R.layout.item_event_full_comments_image, null);
					 imageHolder = new  ImageHolder();
					 imageHolder.image = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_image_image);
					 imageHolder.profile = (LinearLayout) convertView.findViewById(R.id.ll_item_event_full_comments_image_publisher_profile);
					 imageHolder.profileImage = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_image_profile_image);
					 imageHolder.profileName = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_image_profile_name);
					 imageHolder.postTime = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_image_time);
					 imageHolder.postOptions = (LinearLayout) convertView.findViewById(R.id.ll_item_event_full_comments_image_options);
					 imageHolder.postComment = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_image_comment);
					 imageHolder.likeButton = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_image_button_like);
					 imageHolder.likesCount = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_image_likes);
					 imageHolder.likesIcon = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_image_icon_likes);
					 
					 imageHolder.profileName.setTypeface(universalConstants.roboto_regular);
					 imageHolder.postTime.setTypeface(universalConstants.roboto_regular);
					 imageHolder.postComment.setTypeface(universalConstants.roboto_light);
					 imageHolder.likesCount.setTypeface(universalConstants.roboto_regular);
					 
					 
					 // The holder is stored on the view so a recycled row skips every findViewById
					 // and font setup.
					 convertView.setTag(imageHolder);
				 }else {
					 imageHolder = (ImageHolder) convertView.getTag();
				 }
				 // Binding is shared with text rows in assignAdapterLayouts; postType tells it
				 // which holder class the Object is.
				 assignAdapterLayouts(position, POST_TYPE_IMAGE, imageHolder);
			}
			
			 else {
				 Holder holder;
				 if (convertView == null)
				 {
					 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = inflater.inflate(R.layout.item_event_full_comments, null);
					 holder = new  Holder();
					 holder.profile = (LinearLayout) convertView.findViewById(R.id.ll_item_event_full_comments_publisher_profile);
					 holder.profileImage = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_profile_image);
					 holder.profileName = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_profile_name);
					 holder.postTime = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_time);
					 holder.postOptions = (LinearLayout) convertView.findViewById(R.id.ll_item_event_full_comments_options);
					 holder.postComment = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_comment);
					 holder.likeButton = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_button_like);
					 holder.likesCount = (TextView) convertView.findViewById(R.id.tv_item_event_full_comments_likes);
					 holder.likesIcon = (ImageView) convertView.findViewById(R.id.iv_item_event_full_comments_icon_likes);
					 
					 holder.profileName.setTypeface(universalConstants.roboto_regular);
					 holder.postTime.setTypeface(universalConstants.roboto_regular);
					 holder.postComment.setTypeface(universalConstants.roboto_light);
					 holder.likesCount.setTypeface(universalConstants.roboto_regular);
					 
					 convertView.setTag(holder);
				 }else {
					 holder = (Holder) convertView.getTag();
				 }
				 assignAdapterLayouts(position, POST_TYPE_COMMENT, holder);
			}
		return convertView;
		}
    }
    
    /**
     * Fills one row's views from list_cdh at position and sets its click listeners. The row data
     * is read once for display, but every listener reads list_cdh.get(position) again when tapped,
     * so a tap acts on whatever comment sits at that position by then. The two branches differ
     * only in the holder class and in the post image handling.
     */
    private void assignAdapterLayouts(final int position, int postType, Object hold){
    	
    	if (postType == POST_TYPE_COMMENT){
    		final Holder holder = (Holder) hold;
    		CommentsDataHolder cdh = list_cdh.get(position);
    		try{
    			// The profile image is shown from disk only once its file is saved; until then,
    			// and for users without an image, the placeholder is used.
    			if (cdh.profileImageUrl != null && !cdh.profileImageUrl.equals("")) {

                    if (cdh.isProfileImageFileSave){
    					// Downloaded files live in the app's private files, named by the
    					// package_name string followed by the image URL.
    					File file = context.getFileStreamPath(context.getString(R.string.package_name)+cdh.profileImageUrl);
    					Uri uri = Uri.fromFile(file);
	    				holder.profileImage.setImageURI(uri);

                    }
    				else
	    				holder.profileImage.setImageResource(R.drawable.event_comments_user_no_image);
	
	    				}else
	    					holder.profileImage.setImageResource(R.drawable.event_comments_user_no_image);
    			}
    			catch (Exception e){
    				e.printStackTrace();
    			}
            holder.profileName.setText(cdh.profileName);

			
		    // The clicked profile id is passed through the shared singleton, and the profile
		    // screen opens as another user's profile with no transition animation.
		    holder.profile.setOnClickListener(new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					universalConstants.otherProfileId = list_cdh.get(position).profileId;
					Intent profileIntent = new Intent(context, ProfileActivity.class);
					profileIntent.putExtra("type", ProfileActivity.PROFILE_TYPE_OTHER);
			    	context.startActivity(profileIntent);	
			    	context.overridePendingTransition(0,0);
				}
			});
            
            // A date that fails to parse gives an empty string, so the time field shows nothing.
            holder.postTime.setText(getRemainingDate(cdh.createdDate));
            holder.postComment.setText(cdh.body);

            if (cdh.iLike)
            	holder.likeButton.setImageResource(R.drawable.events_comments_button_like_on);
            else
            	holder.likeButton.setImageResource(R.drawable.events_comments_button_like_off);
            
            // Zero likes hides the count and its icon; 1 uses the singular string and larger
            // counts the plural. Example: 3 shows as 3 followed by a space and the plural string.
            try{
            	if (cdh.likesCount == 0){
		    		holder.likesCount.setVisibility(View.INVISIBLE);
			            
		    		holder.likesIcon.setVisibility(View.INVISIBLE);
	            }
            	else if (cdh.likesCount == 1){
		    		holder.likesCount.setVisibility(View.VISIBLE);
		            
		    		holder.likesIcon.setVisibility(View.VISIBLE);
		    		holder.likesCount.setText(cdh.likesCount+" "+getString(R.string.events_comments_like));
            	}
	            else{
		    		holder.likesCount.setVisibility(View.VISIBLE);
		            
		    		holder.likesIcon.setVisibility(View.VISIBLE);
		    		holder.likesCount.setText(cdh.likesCount+" "+getString(R.string.events_comments_likes));
            	}
            }
            catch (Exception e){
            	// Shown only if building the text throws; it does not change visibility.
            	holder.likesCount.setText("0"+" "+getString(R.string.events_comments_likes));
            	e.printStackTrace();
            }
            // Toggling is applied locally first: icon, count, DB copy, then the REST call, whose
            // result is not waited for. Example: liked with 1 like, a tap sets iLike false and
            // likes to 0, which hides the count.
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					if (list_cdh.get(position).iLike)
					{
						holder.likeButton.setImageResource(R.drawable.events_comments_button_like_off);
						list_cdh.get(position).iLike = false;
						list_cdh.get(position).likesCount--;
			    		if (list_cdh.get(position).likesCount == 0){
				    		holder.likesCount.setVisibility(View.INVISIBLE);
					            
				    		holder.likesIcon.setVisibility(View.INVISIBLE);
			            }
		            	else if (list_cdh.get(position).likesCount == 1){
				    		holder.likesCount.setVisibility(View.VISIBLE);
				            
				    		holder.likesIcon.setVisibility(View.VISIBLE);
				    		holder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_like));
		            	}
			            else{
				    		holder.likesCount.setVisibility(View.VISIBLE);
				            
				    		holder.likesIcon.setVisibility(View.VISIBLE);
				    		holder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_likes));
		            	}
			    		// The DB is updated so the next cache read on opening shows the same
			    		// state.
			    		universalConstants.DB.updateEventCommentLikes(list_cdh.get(position).likesCount, list_cdh.get(position).id);
			    		universalConstants.DB.updateEventCommentIlike(false, list_cdh.get(position).id);
			    		rest.deleteLike(universalConstants.getUserId(), list_cdh.get(position).id, universalConstants.getRestToken());
					}
					else
					{
						holder.likeButton.setImageResource(R.drawable.events_comments_button_like_on);
						list_cdh.get(position).iLike = true;
						list_cdh.get(position).likesCount++;
			    		if (list_cdh.get(position).likesCount == 0){
				    		holder.likesCount.setVisibility(View.INVISIBLE);
					            
				    		holder.likesIcon.setVisibility(View.INVISIBLE);
			            }
		            	else if (list_cdh.get(position).likesCount == 1){
				    		holder.likesCount.setVisibility(View.VISIBLE);
				            
				    		holder.likesIcon.setVisibility(View.VISIBLE);
				    		holder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_like));
		            	}
			            else{
				    		holder.likesCount.setVisibility(View.VISIBLE);
				            
				    		holder.likesIcon.setVisibility(View.VISIBLE);
				    		holder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_likes));
		            	}
			    		universalConstants.DB.updateEventCommentLikes(list_cdh.get(position).likesCount, list_cdh.get(position).id);
			    		universalConstants.DB.updateEventCommentIlike(true, list_cdh.get(position).id);
			    		rest.addLike(universalConstants.getUserId(), list_cdh.get(position).id, universalConstants.getRestToken());
					}
					// Merging an empty list re-sorts and redraws the whole list, so the row
					// rebinds from the changed object.
					updateList(new ArrayList<CommentsDataHolder>(), false);
				}
			});
            
        // The user's own comments open delete options and others' open report options. postToShare
        // is set on the singleton before the dialog opens.
        holder.postOptions.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {

				universalConstants.postToShare = list_cdh.get(position);
				// Ownership is decided by comparing the poster id with the logged-in user id.
				if (list_cdh.get(position).profileId == universalConstants.getUserId())
				{
					// The fragment itself is passed so the dialog can call back, for example to
					// showDeleteReportLoading; the callback holds the result handling.
					OptionsDialog dialog = new OptionsDialog(context, OptionsDialog.TYPE_COMMENT_OPTIONS_MY_POST, list_cdh.get(position).id, EventFullCommentsTab.this, new DeletePostCallback() {
						// The post tapped, wherever newer comments have moved it by the time the
						// delete is done.
						private final CommentsDataHolder post = list_cdh.get(position);

						@Override public void done() {
							Log.wtf("EventFullCommentsTab", "Post Deleted Succesfully");
					    	ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.events_comments_deleted_succesfully);
					    	errorDialog.show();
					    	universalConstants.DB.deletePost(post.id);
					    	// Removed by object, not position, so the right row goes even if the
					    	// list has changed since the tap.
					    	list_cdh.remove(post);
					    	adapter.notifyDataSetChanged();
					    	// Deleting the last comment switches to the no-comments view.
					    	if (list_cdh.size() == 0)
				    			showNoComments(true);
				    		showDeleteReportLoading(false);
						}
						
						@Override public void error(String error) {
							Log.wtf("EventFullCommentsTab", "Error al borrar el post, error: "+error);
							ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
					    	errorDialog.show();
	    		    		showDeleteReportLoading(false);
						}
						
						@Override public void error(int error) {
							Log.wtf("EventFullCommentsTab", "Error al borrar el post, error: "+error);
							ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
					    	errorDialog.show();
	    		    		showDeleteReportLoading(false);
						}
						
						// Cancelling leaves the list and the loading dialog unchanged here.
						@Override public void cancel() {
						}
					});
					dialog.show();
				}
				else
				{
					OptionsDialog dialog = new OptionsDialog(context, OptionsDialog.TYPE_COMMENT_OPTIONS_OTHER_POST, list_cdh.get(position).id, EventFullCommentsTab.this, new ReportPostCallback() {
						
						@Override public void done() {
							Log.wtf("EventFullCommentsTab", "Post Reported Succesfully");
					    	ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.events_comments_report_succesfully);
					    	errorDialog.show();
			    			showDeleteReportLoading(false);
						}
						
						@Override public void error(String error) {
							Log.wtf("EventFullCommentsTab", "Error al reportar el post, error: "+error);
					    	ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
					    	errorDialog.show();
	    		    		showDeleteReportLoading(false);
						}
						
						@Override public void error(int error) {
							Log.wtf("EventFullCommentsTab", "Error al reportar el post, error: "+error);
							// An earlier report shows the already-reported message with the OK
							// title instead of a connection error.
							if (error == ResponseCodes.REPORT_POST_REPORT_ALREADY_EXISTS)
							{
								// An already-reported post is not treated as a failure.
								ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.events_comments_already_reported);
								errorDialog.show();
							}
							else
							{
								ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
								errorDialog.show();
							}
							showDeleteReportLoading(false);
						}
					});
					dialog.show();
				}
			}
		});
        
        // Builds two parallel lists: the "@"+username text to find and, at the same index, the
        // user id it links to.
        ArrayList<String> linkPatterns = new ArrayList<>();
		ArrayList<Integer> ids = new ArrayList<>();
		for(TagHolder tag : list_cdh.get(position).tags){
			linkPatterns.add("@"+tag.username);
			ids.add(tag.id);
		}
    	try{
    		// Any exception while adding links is swallowed, leaving the plain body already set
    		// above.
    		setLinks(holder.postComment, list_cdh.get(position).body, linkPatterns, ids);
    	}
    	catch(Exception e){ }
    	
        

        
    	}
    	else {
    		final ImageHolder imageHolder = (ImageHolder) hold;
    		CommentsDataHolder cdh = list_cdh.get(position);
    		// For the post image the same rule as profile images holds: saved file from private
    		// storage, otherwise the no-image placeholder.
    		if (cdh.isImageFileSave)
    		{
    			File file = context.getFileStreamPath(context.getString(R.string.package_name)+cdh.imageUrl);
    			Uri uri = Uri.fromFile(file);
           		imageHolder.image.setImageURI(uri);
    		}
    		else
           		imageHolder.image.setImageResource(R.drawable.event_comments_no_image);
    		try{
    			// A just-uploaded image overrides the above with the local file, since it was
    			// never downloaded into the prefixed name.
    			if (cdh.imagePostUploadedNow){
    				File file = context.getFileStreamPath(cdh.imageUrl);
    				Uri uri = Uri.fromFile(file);
            		imageHolder.image.setImageURI(uri);
    			}
    		}
    		catch (Exception e){
    			e.printStackTrace();
    		}
            try{
	            // The picture is forced to a square as wide as the screen; a view without layout
	            // params is left as is.
	            imageHolder.image.getLayoutParams().width = universalConstants.screenWidth;
	            imageHolder.image.getLayoutParams().height = universalConstants.screenWidth;
            }
            catch (Exception e){ }
    		
			try{
    			// Same profile-image rule as the text branch.
    			if (cdh.profileImageUrl != null && !cdh.profileImageUrl.equals(""))
    			{
	    			if (cdh.isProfileImageFileSave){
    					File file = context.getFileStreamPath(context.getString(R.string.package_name)+cdh.profileImageUrl);
    					Uri uri = Uri.fromFile(file);
	    				imageHolder.profileImage.setImageURI(uri);
                    }

                    else
	    				imageHolder.profileImage.setImageResource(R.drawable.event_comments_user_no_image);
	
	    				}else
	    					imageHolder.profileImage.setImageResource(R.drawable.event_comments_user_no_image);
    			}
    			catch (Exception e){
    				e.printStackTrace();
    			}
            imageHolder.profileName.setText(cdh.profileName);

            
		    // Same as the text row: the profile id is read at tap time by position.
		    imageHolder.profile.setOnClickListener(new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					universalConstants.otherProfileId = list_cdh.get(position).profileId;
					Intent profileIntent = new Intent(context, ProfileActivity.class);
					profileIntent.putExtra("type", ProfileActivity.PROFILE_TYPE_OTHER);
			    	context.startActivity(profileIntent);	
			    	context.overridePendingTransition(0,0);
				}
			});
		    
		    // Relative time, as in text rows.
		    imageHolder.postTime.setText(getRemainingDate(cdh.createdDate));
		    imageHolder.postComment.setText(cdh.body);

		    if (cdh.iLike)
       		imageHolder.likeButton.setImageResource(R.drawable.events_comments_button_like_on);
		    else
		    	imageHolder.likeButton.setImageResource(R.drawable.events_comments_button_like_off);
            
            // Same like count display as text rows.
            try{
            	if (cdh.likesCount == 0){
		    		imageHolder.likesCount.setVisibility(View.INVISIBLE);
			            
		    		imageHolder.likesIcon.setVisibility(View.INVISIBLE);
	            }
            	else if (cdh.likesCount == 1){
		    		imageHolder.likesCount.setVisibility(View.VISIBLE);
		            
		    		imageHolder.likesIcon.setVisibility(View.VISIBLE);
		    		imageHolder.likesCount.setText(cdh.likesCount+" "+getString(R.string.events_comments_like));
            	}
	            else{
		    		imageHolder.likesCount.setVisibility(View.VISIBLE);
		            
		    		imageHolder.likesIcon.setVisibility(View.VISIBLE);
		    		imageHolder.likesCount.setText(cdh.likesCount+" "+getString(R.string.events_comments_likes));
            	}
            }
            catch (Exception e){
            	imageHolder.likesCount.setText("0"+" "+getString(R.string.events_comments_likes));
            	e.printStackTrace();
            }
            // Same optimistic like toggle as text rows, through the ImageHolder's views.
            imageHolder.likeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					if (list_cdh.get(position).iLike)
					{
						imageHolder.likeButton.setImageResource(R.drawable.events_comments_button_like_off);
						list_cdh.get(position).iLike = false;
						list_cdh.get(position).likesCount--;
			    		if (list_cdh.get(position).likesCount == 0){
				    		imageHolder.likesCount.setVisibility(View.INVISIBLE);
					            
				    		imageHolder.likesIcon.setVisibility(View.INVISIBLE);
			            }
		            	else if (list_cdh.get(position).likesCount == 1){
				    		imageHolder.likesCount.setVisibility(View.VISIBLE);
				            
				    		imageHolder.likesIcon.setVisibility(View.VISIBLE);
				    		imageHolder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_like));
		            	}
			            else{
				    		imageHolder.likesCount.setVisibility(View.VISIBLE);
				            
				    		imageHolder.likesIcon.setVisibility(View.VISIBLE);
				    		imageHolder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_likes));
		            	}
			    		universalConstants.DB.updateEventCommentLikes(list_cdh.get(position).likesCount, list_cdh.get(position).id);
			    		universalConstants.DB.updateEventCommentIlike(false, list_cdh.get(position).id);
			    		rest.deleteLike(universalConstants.getUserId(), list_cdh.get(position).id, universalConstants.getRestToken());
					}
					else
					{
						imageHolder.likeButton.setImageResource(R.drawable.events_comments_button_like_on);
						list_cdh.get(position).iLike = true;
						list_cdh.get(position).likesCount++;
			    		if (list_cdh.get(position).likesCount == 0){
				    		imageHolder.likesCount.setVisibility(View.INVISIBLE);
					            
				    		imageHolder.likesIcon.setVisibility(View.INVISIBLE);
			            }
		            	else if (list_cdh.get(position).likesCount == 1){
				    		imageHolder.likesCount.setVisibility(View.VISIBLE);
				            
				    		imageHolder.likesIcon.setVisibility(View.VISIBLE);
				    		imageHolder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_like));
		            	}
			            else{
				    		imageHolder.likesCount.setVisibility(View.VISIBLE);
				            
				    		imageHolder.likesIcon.setVisibility(View.VISIBLE);
				    		imageHolder.likesCount.setText(list_cdh.get(position).likesCount+" "+getString(R.string.events_comments_likes));
		            	}
			    		universalConstants.DB.updateEventCommentLikes(list_cdh.get(position).likesCount, list_cdh.get(position).id);
			    		universalConstants.DB.updateEventCommentIlike(true, list_cdh.get(position).id);
			    		rest.addLike(universalConstants.getUserId(), list_cdh.get(position).id, universalConstants.getRestToken());
					}
					// Re-sorts and redraws so the row rebinds from the changed object.
					updateList(new ArrayList<CommentsDataHolder>(), false);
				}
			});
        
		// Same delete and report options as text rows.
		imageHolder.postOptions.setOnClickListener(new View.OnClickListener() {
				
			@Override public void onClick(View v) {

				universalConstants.postToShare = list_cdh.get(position);
				if (list_cdh.get(position).profileId == universalConstants.getUserId())
				{
					OptionsDialog dialog = new OptionsDialog(context, OptionsDialog.TYPE_COMMENT_OPTIONS_MY_POST, list_cdh.get(position).id, EventFullCommentsTab.this, new DeletePostCallback() {
						// The post tapped, wherever newer comments have moved it by the time the
						// delete is done.
						private final CommentsDataHolder post = list_cdh.get(position);

						@Override public void done() {
							Log.wtf("EventFullCommentsTab", "Post Deleted Succesfully");
					    	ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.events_comments_deleted_succesfully);
					    	errorDialog.show();
					    	universalConstants.DB.deletePost(post.id);
					    	// Removed by object so the correct comment goes whatever its current
					    	// position.
					    	list_cdh.remove(post);
					    	adapter.notifyDataSetChanged();
					    	if (list_cdh.size() == 0)
					    		showNoComments(true);
				    		showDeleteReportLoading(false);
						}
						
						@Override public void error(String error) {
							Log.wtf("EventFullCommentsTab", "Error al borrar el post, error: "+error);
							ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
					    	errorDialog.show();
	    		    		showDeleteReportLoading(false);
						}
						
						@Override public void error(int error) {
							Log.wtf("EventFullCommentsTab", "Error al borrar el post, error: "+error);
							ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
					    	errorDialog.show();
	    		    		showDeleteReportLoading(false);
						}
						
						@Override public void cancel() {
						}
					});
					dialog.show();
				}
				else
				{
					OptionsDialog dialog = new OptionsDialog(context, OptionsDialog.TYPE_COMMENT_OPTIONS_OTHER_POST, list_cdh.get(position).id, EventFullCommentsTab.this, new ReportPostCallback() {
						
						@Override public void done() {
							Log.wtf("EventFullCommentsTab", "Post Reported Succesfully");
					    	ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.events_comments_report_succesfully);
					    	errorDialog.show();
			    			showDeleteReportLoading(false);
						}
						
						@Override public void error(String error) {
							Log.wtf("EventFullCommentsTab", "Error al reportar el post, error: "+error);
							ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
					    	errorDialog.show();
	    		    		showDeleteReportLoading(false);
						}
						
						@Override public void error(int error) {
							Log.wtf("EventFullCommentsTab", "Error al reportar el post, error: "+error);
							if (error == ResponseCodes.REPORT_POST_REPORT_ALREADY_EXISTS)
							{
								ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.events_comments_already_reported);
								errorDialog.show();
							}
							else
							{
								ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.events_comments_connection_error);
								errorDialog.show();
							}
							showDeleteReportLoading(false);
						}
					});
					dialog.show();
				}
			}
		});
		
		// Same tag-to-link setup as text rows.
		ArrayList<String> linkPatterns = new ArrayList<>();
		ArrayList<Integer> ids = new ArrayList<>();
		for(TagHolder tag : list_cdh.get(position).tags){
			linkPatterns.add("@"+tag.username);
			ids.add(tag.id);
		}
    	try{
    		setLinks(imageHolder.postComment, list_cdh.get(position).body, linkPatterns, ids);
    	}
    	catch(Exception e){ }
    	}
    }
    
    /**
     * Turns createdDate into the largest whole unit that has passed, checked from minutes upward.
     * Example: a post 90 minutes old has 90 minutes, which is not under 1, and 1 hour, which is
     * not under 1, but 0 days, so it shows 1 followed by the hours string. Under one minute shows
     * only the seconds string, with no number. A parse failure returns an empty string.
     */
    private String getRemainingDate(String dateStr)
    {
    		String date = "";

    		try {
    			DateTime datePost = new DateTime(dateFormat.parse(dateStr));
    			// Both ends use Joda in the default zone; the parsed offset already fixes the
    			// post's instant.
    			DateTime currentDate = new DateTime(new Date());
    			date = (Minutes.minutesBetween(datePost, currentDate).getMinutes() < 1)? getString(R.string.event_post_remaining_seconds):
    			(
    				(Hours.hoursBetween(datePost, currentDate).getHours() < 1)? (Minutes.minutesBetween(datePost, currentDate).getMinutes() + getString(R.string.event_post_remaining_minutes)):
    				(
    					(Days.daysBetween(datePost, currentDate).getDays() < 1)? (Hours.hoursBetween(datePost, currentDate).getHours() + getString(R.string.event_post_remaining_hours)):
    					(
    						(Months.monthsBetween(datePost, currentDate).getMonths() < 1)? (Days.daysBetween(datePost, currentDate).getDays() + getString(R.string.event_post_remaining_days)):
    						(
    							(Years.yearsBetween(datePost, currentDate).getYears() < 1)? (Months.monthsBetween(datePost, currentDate).getMonths() + getString(R.string.event_post_remaining_months)):
    							(Years.yearsBetween(datePost, currentDate).getYears() + getString(R.string.event_post_remaining_years))
    						)
    					)
    				)
    			);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		return date;
    	}
    
    /**
     * Hides the soft keyboard using the window token of any view in the same window.
     */
    private void hideKeyboard(View v) {
    	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    private void setLinks(TextView tv, String text, ArrayList<String> linkValues, ArrayList<Integer> ids)
    {
    	// each pattern uses the id at the same index
    	int position = 0;
    	for(String link : linkValues){
	    	// The tag is matched literally, so characters in a username such as '.' match only
	    	// themselves.
	    	Pattern pattern = Pattern.compile(Pattern.quote(link));
	        // Matches run over the TextView's text, not over the text parameter; the offsets line
	        // up with the substring below only because the caller has just set the view's text to
	        // that same body.
	        Matcher matcher = pattern.matcher(tv.getText());
	        while (matcher.find())
	        {
	            int start = matcher.start();
	            int end = matcher.end();
	            SpannableString spannable =new SpannableString(tv.getText());
	            InternalURLSpan span = new InternalURLSpan(ids.get(position));
	            span.text = text.substring(start,end);
	            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            // The span is set on a copy and the copy put back, so each match replaces the
	            // view's text.
	            tv.setText(spannable);
	        }
	        position++;
    	}
        // The movement method is what makes the spans respond to taps.
        tv.setLinkTextColor(getResources().getColor(R.color.event_comments_tag));
        tv.setLinksClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setFocusable(false);
    }
    
    /**
     * Span that remembers one tagged user id and hands it to handleLinkClicked when tapped.
     */
    class InternalURLSpan extends ClickableSpan {
    	
        @Override public void onClick(View widget) {
        	handleLinkClicked(this.id);
        } 
        private int id;
        public String text;
        public  InternalURLSpan(int userId) {
           this.id = userId;
        }

     }
    
    /**
     * A tag for the logged-in user opens their own profile. Any other id is first stored in the
     * singleton and then opens the other-user profile. Both open with no transition animation.
     */
    public void handleLinkClicked(int userId)
    {
		if (userId == universalConstants.getUserId())
		{
			Intent profileIntent = new Intent(context, ProfileActivity.class);
			profileIntent.putExtra("type", ProfileActivity.PROFILE_TYPE_MINE);
	    	context.startActivity(profileIntent);
	    	context.overridePendingTransition(0,0);
		}
		else
		{
			universalConstants.otherProfileId = userId;
			Intent profileIntent = new Intent(context, ProfileActivity.class);
			profileIntent.putExtra("type", ProfileActivity.PROFILE_TYPE_OTHER);
	    	context.startActivity(profileIntent);	
	    	context.overridePendingTransition(0,0);
		}
    }
    
    /**
     * Caches the text row's views so recycled rows skip lookups; ImageHolder below has the same
     * fields plus the post image.
     */
    private class Holder {
    	 LinearLayout postOptions;
    	 ImageView profileImage;
    	 TextView profileName;
    	 TextView postTime;
    	 LinearLayout profile;
    	 TextView postComment;
    	 ImageView likeButton;
    	 TextView likesCount;
    	 ImageView likesIcon;
    }
    
    private class ImageHolder{
   	 LinearLayout postOptions;
   	 ImageView profileImage;
   	 TextView profileName;
   	 TextView postTime;
   	 LinearLayout profile;
   	 TextView postComment;
   	 ImageView likeButton;
   	 TextView likesCount;
   	 ImageView likesIcon;
   	 ImageView image;
   }
    
    /**
     * Always posted to the UI thread, so worker threads and callbacks may call it. While the
     * spinner shows, pull-to-refresh is disabled, so no second newer-comments request can start.
     */
    private void showLoading(final boolean show){
    	context.runOnUiThread(new Runnable() {
			
			@Override public void run() {
				if (show)
				{
					loadingComments.setVisibility(View.VISIBLE);
					ptrListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				else
				{
					loadingComments.setVisibility(View.GONE);
					ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		});
    }
    
    /**
     * Public so the options dialog, which is given this fragment, can drive the shared loading
     * dialog; the callbacks here only call it with false.
     */
    public void showDeleteReportLoading(final boolean show){
    	
    	if (show)	loadingDialog.show();
    	else 		loadingDialog.dismiss();
    }
    
    /**
     * Called directly, so it must run on the UI thread. Showing the empty view turns
     * pull-to-refresh off; hiding it turns pull-from-start back on.
     */
    private void showNoComments(boolean show){
    	if (show){
    		noCommentsView.setVisibility(View.VISIBLE);
    		// Hidden first: on the UI thread showLoading(false) runs at once and turns pull-to-refresh
    		// back on.
    		showLoading(false);
    		ptrListView.setMode(PullToRefreshBase.Mode.DISABLED);
    	}
    	else{
    		// Made invisible rather than gone, so it still takes up its space in the layout.
    		noCommentsView.setVisibility(View.INVISIBLE);
    		ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    	}
    }
    
    /**
     * The flag change, redraw and DB write run together on the UI thread. showLoading posts its
     * own runnable. The comment is the one the download was started for, wherever a later merge
     * has moved it in the list.
     */
    private void updateProfileImage(final CommentsDataHolder cdh)
    {
    	context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cdh.isProfileImageFileSave = true;
				adapter.notifyDataSetChanged();
				universalConstants.DB.updateUserImageFile(true, cdh.profileId);
			}
    	});
    	showLoading(false);
    }
    
    /**
     * Same as updateProfileImage but for the post image; the DB flag is stored against the comment
     * id, not the user id.
     */
    private void updateImage(final CommentsDataHolder cdh)
    {
    	context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cdh.isImageFileSave = true;
				adapter.notifyDataSetChanged();
				universalConstants.DB.updateCommentImageFile(true, cdh.id);
			}
    	});
    	showLoading(false);
    }
    
    /**
     * The comment is inserted at index 0 instead of being sorted in, and is stored in the DB on
     * the UI thread with the redraw. The next updateList re-sorts it by id.
     */
    private void addComment(final CommentsDataHolder cdh)
    {
    	context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list_cdh.add(0, cdh);
				adapter.notifyDataSetChanged();
				universalConstants.DB.addEventComment(cdh);
			}
    	});
    	showLoading(false);
    }
}
