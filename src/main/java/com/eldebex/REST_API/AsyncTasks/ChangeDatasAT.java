package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.REST_API.ResponseCodes;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ChangeDatasCallback;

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
 * Changes the account's mail or password; the current mail and password identify it. 103 is done and the new mail is written to the local profile; 40, a wrong password, and the other codes go to error(int).
 */
public class ChangeDatasAT extends AsyncTask<Void, Void, String> {

	private Context context;
	private ChangeDatasCallback callback;
	private String oldMail;
	private String password;
	private String authToken;
	private String newMail;
	private String newPassword;

	public ChangeDatasAT(String oldMail, String password, String authToken, String newMail, String newPassword, ChangeDatasCallback callback, Context context) {
		this.oldMail = oldMail;
		this.password = password;
		this.authToken = authToken;
		this.newMail = newMail;
		this.newPassword = newPassword;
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
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_change_datas));
		HttpContext localContext = new BasicHttpContext();
		String text = null;

		try {
			JSONObject obj = new JSONObject();
			obj.put("restToken", authToken);
			obj.put("email", oldMail);
			obj.put("password", password);
			obj.put("newEmail", newMail);
			obj.put("newPassword", newPassword);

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
			Log.wtf("ChangeDatasAT", results);
			try {
				JSONObject data = new JSONObject(results).getJSONObject("data");
				final int message = data.getInt("message");
				if (message == ResponseCodes.CHANGE_EMAIL_SUCCESFULLY_CHANGED_DATA) {
					if (newMail != null && !newMail.isEmpty()) {
						UniversalConstants universalConstants = UniversalConstants.getInstance();
						universalConstants.DB.updateEmail(universalConstants.getUserId(), newMail);
					}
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
