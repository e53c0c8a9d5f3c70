/*
 * Fetches the comments of one event from a REST endpoint on a background thread, turns the
 * response's "data" array into CommentsDataHolder objects and passes them to the callback's done
 * method. doInBackground builds the request through getUrl, which also loads the
 * UniversalConstants singleton; onPostExecute later uses that singleton for the local DB, so
 * getUrl must run before any results are handled. For each comment, saved-image flags are carried
 * over from the cached copy, and the author's profile is checked or added in the DB before the
 * comment itself is stored. Parse failures and a null result go to the callback's error method
 * instead.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.TagHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetEventCommentsCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetEventCommentsAT extends AsyncTask<Void, Void, String> {

	private int eventId;
	private String date;
	private int option;
	private int limit;
	private GetEventCommentsCallback callback;
	private Context context;
	/**
	 * getUrl appends the old-option segment only for OPTION_OLD; any other value, including
	 * OPTION_NEW, gets the new-option segment.
	 */
	public final static int OPTION_NEW = 675;
	public final static int OPTION_OLD = 674;
	/**
	 * When limit equals this value, the limit segment is left out of the URL and only the user id
	 * follows the option.
	 */
	public final static int NO_LIMIT = -1;
	
	/**
	 * Assigned in getUrl, not in the constructor, so it stays null until doInBackground has built
	 * the URL.
	 */
	UniversalConstants universalConstants;

	public GetEventCommentsAT(int eventId, String date, int option, int limit, GetEventCommentsCallback callback, Context context) {
		this.eventId = eventId;
		this.date = date;
		this.option = option;
		this.limit = limit;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * Reads 4096-byte chunks until read() returns -1. The whole body is decoded at once with the
	 * platform default charset.
	 */
	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// n starts at 1 so the loop body runs at least once; a read of 0 bytes also ends the loop.
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);
			if (n > 0)
				out.write(b, 0, n);
		}
		return out.toString();
	}

	protected String doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(getUrl(eventId, date, option, limit));

		String text = null;
		try {

			HttpResponse response = httpClient.execute(httpGet, localContext);

			HttpEntity entity = response.getEntity();

			text = getASCIIContentFromEntity(entity);

		} catch (Exception e) {
			// The exception message becomes the result. It is not JSON, so onPostExecute's parse
			// fails and reports through error; a null message takes the "No responce" branch
			// instead.
			return e.getLocalizedMessage();
		}

		return text;
	}

	protected void onPostExecute(String results) {
		if (results != null) {
			try {
				ArrayList<CommentsDataHolder> list_cdh = new ArrayList<CommentsDataHolder>(); 

				JSONObject res = new JSONObject(results);
				
				JSONArray data = res.getJSONArray("data");

				// The cached comments for this event are read once, before the loop, and are used
				// only to carry saved-image flags over by id.
				ArrayList<CommentsDataHolder> last_list = universalConstants.DB
						.getEventComments(eventId);

				for (int i = 0; i < data.length(); i++) {
					CommentsDataHolder cdh = new CommentsDataHolder();
					JSONObject obj = data.getJSONObject(i);

					/** Extracting tags **/
					ArrayList<TagHolder> tagsArray = new ArrayList<TagHolder>();
					// A missing or malformed tags array does not drop the comment: tags parsed
					// before the failure are kept, and the list may be empty.
					try {
						JSONArray tags = obj.getJSONArray("tags");
						
						for(int j = 0; j < tags.length(); j++){
							JSONObject o = tags.getJSONObject(j);
							tagsArray.add(new TagHolder(o.getString("username"),o.getInt("id")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					cdh.tags = tagsArray;
					
					
					cdh.body = obj.getString("body");
					try {
						// uFile is optional; when it is absent, profileImageUrl keeps the holder's
						// default.
						cdh.profileImageUrl = obj.getString("uFile");
					} catch (Exception e1) {
					}

					cdh.isProfileImageFileSave = false;
					cdh.isImageFileSave = false;

					// Any nonzero iLike value counts as liked.
					if (obj.getInt("iLike") == 0) {
						cdh.iLike = false;
					} else {
						cdh.iLike = true;
					}

					cdh.id = obj.getInt("id");
					cdh.eventId = eventId;
					cdh.createdDate = obj.getString("created");
					cdh.likesCount = obj.getInt("likes");
					cdh.profileName = obj.getString("name");
					cdh.profileId = obj.getInt("uId");
					
					try{
						cdh.imageUrl = obj.getString("pFile");
					}catch(Exception e1){
						cdh.imageUrl = null;
					}

					// The image counts as saved only if a cached comment has the same id and the
					// same image URL and had already saved it. Example: cached id 7 with "a.jpg"
					// saved and new id 7 with "a.jpg" gives true; with "b.jpg" the flag stays
					// false. A null cached imageUrl throws, the exception is caught, and the flag
					// is left false.
					for (CommentsDataHolder cachedComment : last_list) {

						if (cachedComment.id == cdh.id) {

							try{
								if (cachedComment.imageUrl.equals(cdh.imageUrl)) {
									if (cachedComment.isImageFileSave) {
										cdh.isImageFileSave = true;
									}
								}	
							}catch(Exception e){
								e.printStackTrace();
							}
							
						}

					}

					// For a known author, a matching image URL reuses the stored saved flag, while
					// a different URL rewrites the stored profile. An unknown author gets a new
					// profile built from the comment's fields. A null profileImageUrl throws on
					// equals, so this block is skipped and the flag stays false.
					try {
						UserDataHolder udh = universalConstants.DB
								.getProfile(cdh.profileId);
						if (udh != null) {

							if (cdh.profileImageUrl.equals(udh.imageUrl)) {

								if (udh.isImageSaved) {
									cdh.isProfileImageFileSave = true;
								}
							}else{
								try {
									// The comment's picture replaces the cached one, not yet saved.
									udh.imageUrl = cdh.profileImageUrl;
									udh.isImageSaved = false;
									universalConstants.DB.addUser(udh);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {
							UserDataHolder author = new UserDataHolder();

							author.id = cdh.profileId;
							author.imageUrl = cdh.profileImageUrl;
							author.name = cdh.profileName;
							author.isImageSaved = false;
							author.isBigImageSaved = false;

							try {
								universalConstants.DB.addUser(author);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The comment is returned even if storing it below fails.
					list_cdh.add(cdh);

					try {
						universalConstants.DB.addEventComment(cdh);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				callback.done(list_cdh);
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
			} catch (final Exception e) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						callback.error(e.getMessage());
					}
				});
				e.printStackTrace();
			}
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					callback.error("No responce");
				}
			});
		}
	}

	private String getUrl(int eventId, String date, int option, int limit) {
		
		universalConstants = UniversalConstants.getInstance();
		
		// Resource strings and values are joined in a fixed order: event id, date, option segment,
		// optional limit, then user id.
		String url = context
				.getString(R.string.rest_get_event_comments1_eventid) + eventId
				+ context.getString(R.string.rest_get_event_comments2_date)
				+ date;
		if (option == OPTION_OLD) {
			url += context
					.getString(R.string.rest_get_event_comments3_option_old);
		} else {
			url += context
					.getString(R.string.rest_get_event_comments3_option_new);
		}
		if(limit == NO_LIMIT){
			url += context
					.getString(R.string.rest_get_event_comments5_user_id)
					+ universalConstants.getUserId();
		}else{
			url += context
					.getString(R.string.rest_get_event_comments4_limit)
					+ limit
					+ context
					.getString(R.string.rest_get_event_comments5_user_id)
					+ universalConstants.getUserId();
		}
		

		return url;
	}

}
