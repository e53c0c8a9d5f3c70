/*
 * Downloads the city list with a plain GET on a background thread, then parses it on the main
 * thread into CityDataHolder objects for the callback. doInBackground returns the body, or an
 * exception's text in its place. onPostExecute expects an object whose "data" array holds an id,
 * name, latitude, longitude and radius for each city. If the reply is not such JSON, or any city
 * lacks a field, the parse error goes to error(String) and no partial list is delivered.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.Holders.CityDataHolder;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetCitiesCallback;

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

/**
 * Fetches the cities that can be chosen instead of the device's location.
 */
public class GetCitiesAT extends AsyncTask<Void, Void, String> {

	private GetCitiesCallback callback;
	private Context context;

	public GetCitiesAT(GetCitiesCallback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	/**
	 * Reads the body in 4096-byte chunks until read returns a non-positive count, then decodes the
	 * bytes with the platform's default charset.
	 */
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
		HttpGet httpGet = new HttpGet(context.getString(R.string.rest_get_cities));

		String text = null;
		try {
			HttpResponse response = httpClient.execute(httpGet, localContext);
			text = getASCIIContentFromEntity(response.getEntity());
		} catch (Exception e) {
			// The exception's text is returned as if it were the body. It then fails JSON parsing
			// and reaches error(String) as that parse message. A null text takes the no-reply
			// branch instead.
			return e.getLocalizedMessage();
		}
		return text;
	}

	protected void onPostExecute(String results) {
		Log.wtf("GetCitiesAT", "" + results);
		// A null result only comes from a null exception text. That branch casts the context to
		// Activity, so the task needs an Activity context there.
		if (results != null) {
			try {
				JSONArray data = new JSONObject(results).getJSONArray("data");
				ArrayList<CityDataHolder> list_cities = new ArrayList<CityDataHolder>();
				// An empty "data" array still calls done, with an empty list.
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					list_cities.add(new CityDataHolder(obj.getInt("id"), obj.getString("name"),
							obj.getDouble("latitude"), obj.getDouble("longitude"), obj.getInt("radius")));
				}
				callback.done(list_cities);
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
