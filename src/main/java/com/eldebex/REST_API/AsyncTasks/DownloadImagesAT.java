/*
 * Downloads an image by HTTP GET, saves it to app-private storage as a PNG and reports the saved
 * file name. The type chosen at construction picks both the base address, taken from string
 * resources, and the file name. The first constructor takes a relative url, and the second takes a
 * Facebook id with a requested height and width. downloadBitmap runs on the worker thread and
 * posts imageDoesNotExists or error to the UI thread when it fails. onPostExecute then passes
 * filePath, the only state carried over from the worker thread, to done.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.DownloadImagesCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImagesAT extends AsyncTask<Void, Void, Bitmap> {

	//Vars
	private String url;
	private String fbId;
	private String filePath;
	private DownloadImagesCallback callback;
	private Context context;
	private int type;
	private int facebookImageWidth;
	private int facebookImageHeight;
	
	/**
	 * The values 234 to 238 are only compared with each other, in the address switch and in the
	 * file-name branches.
	 */
	public static final int DOWNLOAD_FILE_TYPE_EVENT = 234;
	public static final int DOWNLOAD_FILE_TYPE_COMMENT = 234+1;
	public static final int DOWNLOAD_FILE_TYPE_USER = 234+2;
	public static final int DOWNLOAD_FILE_TYPE_USER_BIG = 234+3;
	public static final int DOWNLOAD_FILE_TYPE_FACEBOOK_IMAGE = 234+4;
	
	/**
	 * Used for the four non-Facebook types. fbId stays null and both Facebook sizes stay 0.
	 */
	public DownloadImagesAT(String url, int type, DownloadImagesCallback callback, Context context){
		this.url = url;
		this.callback = callback;
		this.context = context;
		this.type = type;
	}

	/**
	 * Used for DOWNLOAD_FILE_TYPE_FACEBOOK_IMAGE. url stays null and is not read for that type.
	 * The height parameter comes before the width.
	 */
	public DownloadImagesAT(String fbId, int type, int facebookImageHeight, int facebookImageWidth, DownloadImagesCallback callback, Context context){
		this.callback = callback;
		this.context = context;
		this.type = type;
		this.facebookImageHeight = facebookImageHeight;
		this.facebookImageWidth = facebookImageWidth;
		this.fbId = fbId;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// The returned Bitmap reaches onPostExecute but is not passed on, so callers get only the
		// saved file name.
		return downloadBitmap(this.url);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		
		// Any exception here, such as a ClassCastException when context is not an Activity, is
		// printed and dropped, and done is then not called.
		try {
			((Activity) context).runOnUiThread(new Runnable() {
	            public void run() {
	            	// filePath is kept only after a successful save, so done() receives null when
	            	// the download or save failed. done() runs in every case, even after error()
	            	// or imageDoesNotExists().
	            	DownloadImagesAT.this.callback.done(filePath);
	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
	}
	
	private Bitmap downloadBitmap(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        
        String completeUrl = "";
        
        // Joins a resource prefix and url. For example, DOWNLOAD_FILE_TYPE_EVENT with url "a.png"
        // requests rest_get_file_event followed by "a.png". url is also reused below as the local
        // file name.
        switch(this.type){
        case DOWNLOAD_FILE_TYPE_COMMENT:
        	completeUrl = this.context.getString(R.string.rest_get_file_post)+url;
        	break;
        case DOWNLOAD_FILE_TYPE_EVENT:
        	completeUrl = this.context.getString(R.string.rest_get_file_event)+url;
        	break;
        case DOWNLOAD_FILE_TYPE_USER:
        	completeUrl = this.context.getString(R.string.rest_get_file_user)+url;
        	break;
        case DOWNLOAD_FILE_TYPE_USER_BIG:
        	completeUrl = this.context.getString(R.string.rest_get_file_user_big)+url;
        	break;
        case DOWNLOAD_FILE_TYPE_FACEBOOK_IMAGE:
        	// Interleaves three resource strings with the Facebook id, then the height, then the
        	// width.
        	completeUrl = this.context.getString(R.string.download_facebook_image_1_fbid)+this.fbId+
        			this.context.getString(R.string.download_facebook_image_2_height)+facebookImageHeight+
        			this.context.getString(R.string.download_facebook_image_3_width)+facebookImageWidth;
        	break;
        }
        
        final HttpGet getRequest = new HttpGet(completeUrl);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 posts imageDoesNotExists and returns null without reading
            // the body, so filePath stays null.
            if (statusCode != HttpStatus.SC_OK) {
                
            	((Activity) context).runOnUiThread(new Runnable() {
    	            public void run() {
    	            	DownloadImagesAT.this.callback.imageDoesNotExists();
    	            }
    	        });
                
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();

                    // decodeStream returns null for data it cannot decode. bitmap.compress then
                    // throws a NullPointerException, which the inner catch reports through error
                    // and which resets filePath to null.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    
                    try{
                    
	                    FileOutputStream outputStream;
	                    
	                    // USER_BIG adds "_big", so the same url saved as USER and as USER_BIG
	                    // gives two files. A Facebook image with id 123, height 50 and width 60 is
	                    // named package_name + "1235060.png".
	                    if (this.type == DownloadImagesAT.DOWNLOAD_FILE_TYPE_USER_BIG){
	                    	filePath = context.getString(R.string.package_name)+"_big"+url;
	                    	outputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
	                    }
	                    else if (this.type == DownloadImagesAT.DOWNLOAD_FILE_TYPE_FACEBOOK_IMAGE){
	                    	filePath = context.getString(R.string.package_name)+fbId+facebookImageHeight+facebookImageWidth+".png";
	                    	outputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
	                    }
	                    else{
	                    	filePath = context.getString(R.string.package_name)+url;
	                    	outputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
	                    }
	                    
	                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                    // Re-encodes the image to PNG in memory, where the quality value has no
	                    // effect. The bytes are then written in one call with MODE_PRIVATE, which
	                    // replaces any file of that name.
	                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	                    outputStream.write(stream.toByteArray());
	                    outputStream.close(); 
	                    // The finally block still runs on this return, closing the input and
	                    // consuming the entity.
	                    return bitmap;
                    
                    }catch (final Exception e){
                    	Log.wtf("DownloadImages", "Catch2, "+e.getMessage());
                    	// Resetting filePath makes done receive null even though a name was set
                    	// before the failure.
                    	filePath = null;
                    	
                    	((Activity) context).runOnUiThread(new Runnable() {
        		            public void run() {
        		            	DownloadImagesAT.this.callback.error(e+"");
        		            }
        		        });
                    }
                } 
                catch (final Exception e) {
                	Log.wtf("DownloadImages", "Catch1, "+e.getMessage());
                	
                	((Activity) context).runOnUiThread(new Runnable() {
    		            public void run() {
    		            	DownloadImagesAT.this.callback.error(e+"");
    		            }
    		        });
                }
                finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // An IOException from close or consumeContent goes to the outer catch, so
                    // error can be posted even after the file was written and filePath was set.
                    entity.consumeContent();
                }
            }
            else{
            	((Activity) this.context).runOnUiThread(new Runnable() {
    	            public void run() {
    	            	DownloadImagesAT.this.callback.error("No image");
    	            }
    	        });
            }
        } 
        catch (final Exception e) {
        	
        	Log.wtf("DownloadImages", "Catch0, "+e.getMessage());
        	
        	// Aborts the request so its connection is released before error is posted.
        	getRequest.abort();

        	((Activity) context).runOnUiThread(new Runnable() {
	            public void run() {
	            	DownloadImagesAT.this.callback.error(e+"");
	            }
	        });
        } 
        
        // Every failure path ends here with null, and only a completed save returns the bitmap.
        return null;
    }
}
