/*
 * Uploads a file from the app's private storage as a multipart POST to the URL in the
 * rest_get_file_upload string resource, then reports to an UploadImageCallback. The type chosen in
 * the constructor decides whether the file is linked to a post or to the user. doInBackground
 * returns the reply body, or null on any exception. onPostExecute sends only
 * FILE_UPLOAD_FILES_UPLOADED_SUCCESFULLY to done() and every other outcome to an error method.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.UploadImageCallback;
import com.eldebex.REST_API.ResponseCodes;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadImageAT extends AsyncTask<Void, Void, String> {

	/**
	 * Only TYPE_POST_IMAGE is tested; any other type, TYPE_USER_IMAGE included, is sent as a user
	 * image.
	 */
	public static final int TYPE_POST_IMAGE = 276; 
	public static final int TYPE_USER_IMAGE = 277; 

	private Context context;
	private UploadImageCallback callback;

	private int userId, postId, type;
	private String filePath, token;

	/**
	 * Holds the reply entity from the last request; it is set and read only inside doInBackground.
	 */
	HttpEntity resEntity;

	/**
	 * Stores the arguments; postId is sent only when type is TYPE_POST_IMAGE.
	 */
	public UploadImageAT(int userId, int postId, int type, String filePath,
			UploadImageCallback callback, String token,
			Context context) {
		this.type = type;
		this.userId = userId;
		this.postId = postId;
		this.filePath = filePath;
		this.callback = callback;
		this.token = token;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {

		// filePath is treated as a file name inside the app's private files directory, as returned
		// by getFileStreamPath, not as an absolute path.
		File file = context.getFileStreamPath(filePath);
		try {  
			HttpClient client = new DefaultHttpClient();  
			HttpPost post = new HttpPost(context.getString(
					R.string.rest_get_file_upload));

			FileBody fileBody = new FileBody(file);

			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("file", fileBody);  
			reqEntity.addPart("userId",new StringBody(""+userId));
			// Concatenating with an empty string turns a null token into the text null.
			reqEntity.addPart("restToken",new StringBody(""+token));
			// For a post image entityId carries postId; in the other branch it repeats userId.
			if(type == UploadImageAT.TYPE_POST_IMAGE)
			{
				reqEntity.addPart("Bundle",new StringBody("Frontend"));
				reqEntity.addPart("Entity",new StringBody("Post"));
				reqEntity.addPart("entityId",new StringBody(""+postId));
				Log.wtf("UI", "PostImage");
			}
			else
			{
				reqEntity.addPart("Bundle",new StringBody("User"));
				reqEntity.addPart("Entity",new StringBody("User"));
				reqEntity.addPart("entityId",new StringBody(""+userId));
			}
			post.setEntity(reqEntity);  

			HttpResponse response= client.execute(post);  
			resEntity = response.getEntity();  

			// EntityUtils decodes using the charset named in the reply, falling back to ISO-8859-1
			// when none is given.
			return EntityUtils.toString(resEntity); 

		}  
		catch (Exception ex) { 
			// Reported once, on the UI thread: the null return below produces error("res = null")
			// in onPostExecute.
			ex.printStackTrace();
		}
		// Reached only after an exception, which makes onPostExecute take its res = null branch.
		return null;
	}

	@Override
	protected void onPostExecute(final String results) {
		// The result string may be null here, before the null check below.
		Log.wtf("UploadImage", results);
		if(results != null)
		{
			try 
			{
				JSONObject resObj = new JSONObject(results);

				JSONObject data = resObj.getJSONObject("data");
				// A reply without data or without an integer message throws into the catch, which
				// passes the exception text to error(String).
				final int message = data.getInt("message");
				// Only an upload success goes to done(); every other code goes to error(int).
				if(message == ResponseCodes.FILE_UPLOAD_FILES_UPLOADED_SUCCESFULLY)
				{
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.done();
						}
					});
				}
				else
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.error(message);
						}
					});
			} 
			catch (Exception e)
			{
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.error(e.getMessage());
					}
				});
				e.printStackTrace();
			}
		}
		else
			callback.error("res = null");

	} 

}
