/*
 * Downloads images over HTTP on AsyncTask threads into a small on-disk cache and shows the result
 * either in an ImageView or in a notification's custom view. Both public download methods start a
 * task whose background step calls downloadBitmap with the caller's timeouts and cache directory,
 * then applies the bitmap on the UI thread in onPostExecute. downloadBitmap revalidates a cached
 * copy with If-Modified-Since and writes a fresh 200 body over the cache file. It returns whatever
 * the cache file decodes to, or null.
 */
package com.melratia.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import com.taltarex.companion.server.ServerConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

public final class Image {
	
	/**
	 * Sets the downloaded bitmap into one image view of a notification's content view and reposts
	 * the notification under its id, replacing the copy that is shown.
	 */
	static class RemoteBitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	    private final Notification _notification;
	    private final int _image_id;
	    private final int _notification_id;
	    private final Context _context;
	    private int _connection_timeout;
	    private int _socket_timeout;
	    private String _cache_dir;

        public RemoteBitmapDownloaderTask(Notification notification, Context context, int image_id, int notification_id, int connection_timeout, int socket_timeout, String cache_dir) {
            _notification = notification;
            _image_id = image_id;
            _notification_id = notification_id;
            _context = context;
            _connection_timeout = connection_timeout;
            _socket_timeout = socket_timeout;
            _cache_dir = cache_dir;
        }

        // Actual download method, run in the task thread
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0], _connection_timeout, _socket_timeout, _cache_dir);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (_notification != null) {
            	try 
            	{
            		Log.i("MINT","updating image");
                    NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
            		_notification.contentView.setImageViewBitmap(_image_id, bitmap);
            		// Changing the content view only alters the local object; notifying with the
            		// same id pushes the new content to the visible notification.
            		notificationManager.notify(_notification_id, _notification);
            	} 
            	
            	catch (Exception e) { 
            		// Any failure here, such as a null content view, is printed and the
            		// notification is left as it was.
            		e.printStackTrace();
            	}
            }
        }
    }

	/**
	 * Holds the view weakly so a pending download doesn't keep a closed screen's view alive; if
	 * the view was collected, the result is dropped.
	 */
	static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private int _connection_timeout;
        private int _socket_timeout;
        private String _cache_dir;

        public BitmapDownloaderTask(ImageView imageView, int connection_timeout, int socket_timeout, String cache_dir) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            _connection_timeout = connection_timeout;
            _socket_timeout = socket_timeout;
            _cache_dir = cache_dir;
        }

        @Override
        // Actual download method, run in the task thread
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0], _connection_timeout, _socket_timeout, _cache_dir);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
	}
	
	
    /**
     * Starts the download on a background thread and returns at once; the image appears when the
     * task finishes.
     */
    public static void download(String url, ImageView imageView, int connection_timeout, int socket_timeout, String cache_dir) {
        BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, connection_timeout, socket_timeout, cache_dir);
        task.execute(url);
    }
	
	/**
	 * Several calls may share one notification and id, as the service does; each reposts the
	 * notification as its own image arrives.
	 */
	public static void download(String url, Notification notification, Context context, int image_id, int notification_id, int connection_timeout, int socket_timeout, String cache_dir) {
        RemoteBitmapDownloaderTask task = new RemoteBitmapDownloaderTask(notification, context, image_id, notification_id, connection_timeout, socket_timeout, cache_dir);
        task.execute(url);
    }    
	
    /**
     * The result comes from the cache file, not from the response. A 200 body is written to the
     * file first, while a 304 or any other status leaves the file untouched, so the existing copy
     * is decoded. Decoding a file that doesn't exist gives null.
     */
    static Bitmap downloadBitmap(String url, int connection_timeout, int socket_timeout, String cache_dir) {

        
        final HttpClient client = Network.createHTTPClient(connection_timeout, socket_timeout);

        
        final HttpGet getRequest = new HttpGet(ServerConfig.url(url));

        File cached_file = null;
        try {
            // The file name is the URL's String.hashCode, so one URL maps to the same file each
            // time; cached_file stays null only if building it throws, for example on a null url.
            cached_file = new File(cache_dir + "/" + (url.hashCode()));
            if (cached_file.exists()) {
            	// Only fetch the image again if it changed since it was cached
            	long last_modified = cached_file.lastModified();                
                
                Date cache_date = new Date(last_modified);
                // The file's modification time, set when the body was last saved, serves as the
                // validator; a 304 answer then sends no body.
                getRequest.addHeader("If-Modified-Since", DateUtils.formatDate(cache_date, "EEE, d MMM yyyy HH:mm:ss 'GMT'"));
            }
            
            final HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {

                    	// Eviction runs before the new file is written, so the count covers
                    	// existing files only, including an older copy of this same URL.
                    	File[] files = new File(cache_dir).listFiles();
                    	long currentOldestDate, totalFiles;
                    	File oldestFile;
                    	
                    	currentOldestDate = Long.MAX_VALUE;
                    	totalFiles = 0;
                    	oldestFile = null;
                    	// oldestFile ends up holding the file with the earliest lastModified. It is
                    	// deleted only when the directory holds exactly 10 files.
                    	for ( File f : files ) {
                    		if ( f.lastModified() < currentOldestDate ){
                    			oldestFile = f;
                    			currentOldestDate = f.lastModified();
                    		}
                    		totalFiles++;
                    	}
                    	if (totalFiles == 10 && oldestFile != null)
                    	{
                        	oldestFile.delete();
                    	}
            		   
            		    
            	    	inputStream = entity.getContent();

            	    	       	    	
	                    // FileOutputStream truncates the cache file, so a new body fully replaces
	                    // the old copy.
	                    outputStream = new FileOutputStream(cached_file);
	                    byte[] buffer = new byte[1024];
	                    int length=0;
	                    while ((length = inputStream.read(buffer)) != -1) {
	                    	outputStream.write(buffer, 0, length);
	                    }
	                    outputStream.flush();
	                    
	                    outputStream.close();
	                    inputStream.close();
	                    // Nulling the input stream lets the finally block skip a second close of
	                    // it.
	                    inputStream = null;
	                    
	                	
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // Releases whatever entity content is left, even if copying failed
                        // partway.
                        entity.consumeContent();
                    }
                }
            }
        } catch (Exception e) {
        	// Error while fetching image. Try to open the cached file
        	e.printStackTrace();
        
        } finally {
        	// Returning from finally makes this the result on every path, including after the
        	// catch above, so a failed fetch still yields the previously cached image when one
        	// exists.
        	if (cached_file == null)
        	{ 
	                return null;
        	} else
        	{
        		return BitmapFactory.decodeFile(cached_file.getPath());
        	}
        	
        }
    }
	
	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private Image()
	{
		
	}
}
