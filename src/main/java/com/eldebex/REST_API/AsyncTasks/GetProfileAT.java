/*
 * Fetches one user profile by id and builds a UserDataHolder from the first entry of the
 * response's "data" array. The holder is written to the local DB when no stored profile exists or
 * when the stored one differs, and is then passed to done. Parse failures and a null result go to
 * the callback's error method, posted on the Activity's UI thread.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetProfileCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetProfileAT extends AsyncTask<Void, Void, String> {

	int id;
	private GetProfileCallback callback;
	private Context context;
	UniversalConstants universalConstants;

	public GetProfileAT(int id, GetProfileCallback callback, Context context) {
		this.id = id;
		this.callback = callback;
		this.context = context;
		// The singleton is loaded in the constructor, so the DB is available in onPostExecute.
		universalConstants = UniversalConstants.getInstance();
	}

	protected String getASCIIContentFromEntity(HttpEntity entity)
			throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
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
		HttpGet httpGet = new HttpGet(getUrl(id));

		String text = null;
		try {

			HttpResponse response = httpClient.execute(httpGet, localContext);

			HttpEntity entity = response.getEntity();

			text = getASCIIContentFromEntity(entity);

		} catch (Exception e) {
			return e.getLocalizedMessage();
		}

		return text;
	}

	protected void onPostExecute(String results) {
		
		Log.wtf("GetProfileAT", results);
		
		if (results != null) {
			try {
				JSONObject res = new JSONObject(results);

				JSONArray data = res.getJSONArray("data");

				// Only the first entry is read; an empty array throws and takes the error path.
				JSONObject obj = data.getJSONObject(0);

				UserDataHolder udh = new UserDataHolder();

				// The id comes from the request, not from the response body.
				udh.id = id;
				udh.name = obj.getString("name");
				udh.gender = obj.getInt("gender");
				udh.birthDay = obj.getString("birthDate");
				udh.username = obj.getString("username");
				udh.mail = obj.getString("email");
				
				try {
					// file is optional; when it is absent, imageUrl keeps the holder's default.
					udh.imageUrl = obj.getString("file");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The profile is written only if none is stored, or if the stored one is not equal
				// to the new holder. Either way, done receives the new holder.
				if (universalConstants.DB.getProfile(id) != null) {

					if (!universalConstants.DB.getProfile(id).equals(udh)) {
						try {
							universalConstants.DB.addUser(udh);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					try {
						universalConstants.DB.addUser(udh);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				callback.done(udh);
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

	private String getUrl(int id) {

		// The URL is the id placed between the profile resource and the same second resource used
		// by the event-details request.
		String url = context.getString(R.string.rest_get_profile1_id) + id
				+ context.getString(R.string.rest_get_event_details2);

		return url;
	}

}
