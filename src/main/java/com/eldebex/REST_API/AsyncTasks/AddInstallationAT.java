package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.eldebex.Other.Installation;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.AddInstallationCallback;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's installation id, device token and user with the server on a background
 * thread, then hands the returned token to the callback. The context must be an Activity, because
 * the no-response path casts it to one.
 */
public class AddInstallationAT extends AsyncTask<Void, Void, String>{

	//Vars
	private String deviceToken;
	private int userId;
	private AddInstallationCallback callback;
	private Context context;
	
	public AddInstallationAT(String deviceToken, int userId, AddInstallationCallback callback, Context context){
		this.deviceToken = deviceToken;
		this.userId = userId;
		this.callback = callback;
		this.context = context;
	}
	
	//Extraemos de la entidad HTTP el mensaje ASCII
	protected  String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// n starts at 1 so the loop runs at least once. read returns -1 at end of stream, which
		// stops it. The whole body is decoded at once with the platform default charset.
		int n = 1;
		while (n>0) {
			byte[] b = new byte[4096];
			n =  in.read(b);
			if (n>0) out.write(b, 0, n);
		}
		return out.toString();
	}

    //Inicializamos
    @Override
    protected String doInBackground(Void... params) {
        
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_add_installation));
		HttpContext localContext = new BasicHttpContext();
		String text = null;
		
		try{
			
			//Obtenemos el installationId y creamos el Json
			Installation instal = new Installation();
			String id = instal.id(context);
			JSONObject obj = new JSONObject();
			obj.put("installationId", id);
			obj.put("deviceType", "android");
			obj.put("deviceToken", deviceToken);
			obj.put("userId", userId);
			
			//Creamos la entidad con UTF-8 para enviar el JSONObject
			HttpEntity entity = new StringEntity(obj.toString(), HTTP.UTF_8);
			httpPost.setEntity(entity);
		
			HttpResponse response = httpClient.execute(httpPost, localContext);
			text = getASCIIContentFromEntity(response.getEntity());
		
		} catch (Exception e){
			// The exception text is returned in place of a body. onPostExecute then fails to parse
			// it as JSON and reports through error(). If the message is null, the no-response
			// branch runs instead.
			return e.getLocalizedMessage();
		}
		
		return text;

    }

    //Gestionamos las respuestas
    @Override
    protected void onPostExecute(String results) {
    	if (results!=null){
    		try {
    			//Obtenemos su token
    			JSONObject res = new JSONObject(results);
    			// Expects {"data":{"token":...}}; a missing key throws JSONException and ends in
    			// error().
    			this.callback.done(res.getJSONObject("data").getString("token"));
				
			} catch (JSONException e) {
				e.printStackTrace();
				this.callback.error(e.toString());
			}
        }
    	else{
    		((Activity) this.context).runOnUiThread(new Runnable() {
	            public void run() {
	            	AddInstallationAT.this.callback.error("No responce");
	            }
	        });
    	}
    }
}
