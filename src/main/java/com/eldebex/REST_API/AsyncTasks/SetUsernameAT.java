package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.REST_API.ResponseCodes;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.SetUsernameCallback;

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
 * Gives a username to an account that has none, as after a Facebook sign-up. 103 is done and the username is written to the local profile; 50, a taken username, and the other codes go to error(int).
 */
public class SetUsernameAT extends AsyncTask<Void, Void, String> {

	private Context context;
	private SetUsernameCallback callback;
	private String authToken;
	private int userId;
	private String username;

	public SetUsernameAT(String authToken, int userId, String username, SetUsernameCallback callback, Context context) {
		this.authToken = authToken;
		this.userId = userId;
		this.username = username;
		this.callback = callback;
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
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_change_username));
		HttpContext localContext = new BasicHttpContext();
		String text = null;

		try {
			JSONObject obj = new JSONObject();
			obj.put("restToken", authToken);
			obj.put("userId", userId);
			obj.put("username", username);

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

	@Override
	protected void onPostExecute(String results) {
		if (results != null) {
			Log.wtf("SetUsernameAT", results);
			try {
				JSONObject data = new JSONObject(results).getJSONObject("data");
				final int message = data.getInt("message");
				if (message == ResponseCodes.CHANGE_EMAIL_SUCCESFULLY_CHANGED_DATA) {
					UniversalConstants.getInstance().DB.updateUserUsername(userId, username);
					callback.done();
				} else {
					// Every other code (user, installation or entity missing, 42, ...) goes to the
					// caller as it is.
					callback.error(message);
				}
			} catch (final Exception e) {
				callback.error(e.getMessage());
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
}
