/*
 * Shared base for the POST tasks. A subclass passes its URL resource and alternating keys and
 * values to the constructor. doInBackground builds and sends the JSON body on a worker thread.
 * Back on the main thread, onPostExecute picks onMessage or onError, which subclasses override to
 * reach their callbacks. The pairs are kept as given and read only when the task runs.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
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
 * Posts one JSON object, made of the given key and value pairs, to the address of a string
 * resource, as the other tasks do, and hands the reply's data.message code to onMessage. A reply
 * that cannot be read, or none, goes to onError. Both only log unless a task overrides them.
 */
abstract class JsonPostAT extends AsyncTask<Void, Void, String> {

	protected Context context;
	private int urlId;
	private Object[] keysAndValues;

	JsonPostAT(int urlId, Context context, Object... keysAndValues) {
		this.urlId = urlId;
		this.context = context;
		this.keysAndValues = keysAndValues;
	}

	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);
			if (n > 0) out.write(b, 0, n);
		}
		return out.toString();
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(context.getString(urlId));
		HttpContext localContext = new BasicHttpContext();
		String text = null;

		try {
			JSONObject obj = new JSONObject();
			// The varargs alternate key then value, so ("userId", 7, "postId", 9) yields
			// {"userId":7,"postId":9}. A non-String key or an odd count throws here and is handled
			// by the catch below. A key given twice keeps its last value, because put replaces it.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				obj.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}

			// The body is encoded as UTF-8, while the reply is read back with the default charset.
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
		Log.wtf(getClass().getSimpleName(), "" + results);
		// A null result only arises when the exception text was null. The null branch casts the
		// context to Activity, so every task needs an Activity context for that path.
		if (results != null) {
			try {
				// The reply must have the form {"data":{"message":N}}, and N goes to onMessage.
				// Exception text returned in place of a body fails to parse here, so onError
				// receives the parse error's message, not the network error's text.
				onMessage(new JSONObject(results).getJSONObject("data").getInt("message"));
			} catch (Exception e) {
				e.printStackTrace();
				onError(e.getMessage());
			}
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					onError("No responce");
				}
			});
		}
	}

	/**
	 * Does nothing by default, so a task that overrides neither hook ignores every outcome.
	 */
	protected void onMessage(int message) {
	}

	protected void onError(String text) {
	}
}
