package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Tells the server the user will attend the event.
 */
public class AddJoinAT extends AsyncTask<Void, Void, String> {

	private Context context;

	private int userId;
	private int eventId;
	private String authToken;

	public AddJoinAT(int userId, int eventId, String authToken, Context context) {
		this.userId = userId;
		this.eventId = eventId;
		this.authToken = authToken;
		this.context = context;
	}

	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		StringBuffer out = new StringBuffer();
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);
			if (n > 0) out.append(new String(b, 0, n));
		}
		return out.toString();
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_get_add_join));
		HttpContext localContext = new BasicHttpContext();
		String text = null;

		try {
			JSONObject obj = new JSONObject();
			obj.put("restToken", authToken);
			obj.put("userId", userId);
			obj.put("eventId", eventId);

			HttpEntity entity = new StringEntity(obj.toString(), HTTP.UTF_8);
			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost, localContext);
			text = getASCIIContentFromEntity(response.getEntity());
		} catch (Exception e) {
			// As in the other tasks, the exception text takes the place of the body.
			return e.getLocalizedMessage();
		}

		return text;
	}

	/**
	 * Nothing waits for this request, so its reply is only logged.
	 */
	@Override
	protected void onPostExecute(String results) {
		Log.wtf("AddJoinAT", "" + results);
	}
}
