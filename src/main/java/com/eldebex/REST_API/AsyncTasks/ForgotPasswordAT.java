/*
 * Asks the server to send a password-reset mail for an address and reports the outcome through a
 * ForgotPasswordCallback. doInBackground posts {"email": mail} as UTF-8 JSON on the worker thread
 * and returns the response text or an exception message. onPostExecute parses data.message from
 * that text and calls done, error(int) or error(String). Every callback runs through runOnUiThread
 * on the context cast to Activity, so the context must be an Activity.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ForgotPasswordCallback;
import com.eldebex.REST_API.ResponseCodes;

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

public class ForgotPasswordAT extends AsyncTask<Void, Void, String>{

	//Vars
	private String mail;
	private ForgotPasswordCallback callback;
	private Context context;
	
	public ForgotPasswordAT(String mail, ForgotPasswordCallback callback, Context context){
		this.mail = mail;
		this.callback = callback;
		this.context = context;
	}
	
	//Extraemos de la entidad HTTP el mensaje ASCII
	protected  String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the body to the end of the stream in 4096-byte chunks and keeps all of it in
		// memory.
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
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_forgot_password));
		HttpContext localContext = new BasicHttpContext();
		String text = null;
		
		try{
			
			//Creamos el Json
			JSONObject obj = new JSONObject();
			obj.put("email", mail);
			
			//Creamos la entidad con UTF-8 para enviar el JSONObject
			HttpEntity entity = new StringEntity(obj.toString(), HTTP.UTF_8);
			httpPost.setEntity(entity);
		
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// The HTTP status is ignored, and only the JSON in the body decides the outcome.
			text = getASCIIContentFromEntity(response.getEntity());
		
		} catch (Exception e){
			// A non-null exception message is later parsed as JSON, fails, and reaches
			// error(String) through the catch below. A null message takes the No responce branch.
			return e.getLocalizedMessage();
		}
		
		return text;

    }

    //Gestionamos las respuestas
    @Override
    protected void onPostExecute(String results) {
    	if (results!=null){
    		
    		Log.wtf("ForgotPasswordAT", results);
    		
    		try {
    			//Un switch para saber que ha devuelto
				JSONObject obj = new JSONObject(results);
				JSONObject data = obj.getJSONObject("data");
				// Expects {"data":{"message":<int>}}. A missing key or a non-integer message
				// throws and goes to the catch below.
				final int message = data.getInt("message");
	
				// 53, 102 and 0 have their own callbacks; any other code goes to error(String).
				switch (message){
					case ResponseCodes.FORGOT_PASSWORD_PASSWORD_ALREADY_REQUESTED:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
					        	ForgotPasswordAT.this.callback.error(message);
				            }
				        });
						break;
					case ResponseCodes.FORGOT_PASSWORD_SUCCESFULLY_SENT_MAIL:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	// done takes no arguments, because nothing else in the response is
				            	// used.
				            	ForgotPasswordAT.this.callback.done();
				            }
				        });
						break;
					case ResponseCodes.FORGOT_PASSWORD_USER_DOESNT_EXISTS:
							((Activity) this.context).runOnUiThread(new Runnable() {
					            public void run() {
					            	ForgotPasswordAT.this.callback.error(message);
					            }
					        });
							break;
					default:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	// The code is turned into text, so for example 42 is reported as
				            	// error("42").
				            	ForgotPasswordAT.this.callback.error("" + message);
				            }
				        });
						break;
				}
			} catch (final Exception e) {
				((Activity) this.context).runOnUiThread(new Runnable() {
		            public void run() {
		            	// Reports parse failures as error(String), including the case where
		            	// doInBackground returned an exception message instead of a body.
		            	ForgotPasswordAT.this.callback.error(e.getMessage());
		            }
		        });
				e.printStackTrace();
			}
    	}
    	else{
    		((Activity) this.context).runOnUiThread(new Runnable() {
	            public void run() {
	            	ForgotPasswordAT.this.callback.error("No responce");
	            }
	        });
    	}
    }
}
