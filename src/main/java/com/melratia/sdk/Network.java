/*
 * HTTP helpers built on the Apache client. They provide a factory for clients with connection and
 * socket timeouts, an AsyncTask that form-posts string pairs, and a holder that reads a response
 * fully into memory. HttpPostTask builds its own client, sends the POST and wraps the outcome in
 * an HttpBufferedResponse, even when the request failed. getBytes then rethrows any IOException
 * that was recorded.
 */
package com.melratia.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.taltarex.companion.server.ServerConfig;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Network {
	
       
	/**
	 * Timeouts are in milliseconds; zero means no timeout.
	 */
	public static HttpClient createHTTPClient(int connection_timeout, int socket_timeout)
	{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, socket_timeout);
		return new DefaultHttpClient(httpParameters);
	}
	
		
	
    /**
     * Reads the whole body at construction, so callers get a byte array instead of a live stream.
     */
    public static class HttpBufferedResponse
    {
    	private byte[] bytes;
    	private StatusLine statusLine;
		private IOException exception = null;
    	public HttpBufferedResponse(HttpResponse response)
    	{

    		if (response != null)
    		{
    			
    			statusLine = response.getStatusLine();
    			try 
    			{
    				bytes = EntityUtils.toByteArray(response.getEntity());
    			} catch (IOException e)
    			{
    				this.exception = e;
    				
    			}
    							
    		} else
    		{
				// A null response, as after a failed request, records an IOException, and
				// statusLine stays null.
				this.exception = new IOException();
    		}
    	}
    		
    	public StatusLine getStatusLine()
    	{
    		return statusLine;
    	}
    	
    	public byte[] getBytes() throws IOException
    	{
    		if (exception != null)
    		{
    			throw exception;
    		}
    		return this.bytes;
    	}
    }

	/**
	 * Each run of doInBackground builds a fresh client from the timeouts kept here.
	 */
	public static class HttpPostTask extends AsyncTask<String, Void, HttpBufferedResponse> {	
    	int _connection_timeout;
    	int _socket_timeout;
    	
        public HttpPostTask(int connection_timeout, int socket_timeout) {
            _connection_timeout = connection_timeout;
            _socket_timeout = socket_timeout;
        }
      
        // params[0] is the URL, followed by alternating parameter names and values
        protected HttpBufferedResponse doInBackground(String... params){
        	HttpResponse response = null;
    		HttpParams httpParameters = new BasicHttpParams();
    		
    		HttpConnectionParams.setConnectionTimeout(httpParameters, _connection_timeout);
    		HttpConnectionParams.setSoTimeout(httpParameters, _socket_timeout);
    		
    		HttpClient httpClient = new DefaultHttpClient(httpParameters);
    		httpClient.getParams().setParameter("http.useragent", "Rewardly Android SDK v1.0");
    		
 
    		HttpPost httpPost = new HttpPost(ServerConfig.url(params[0]));
    		
    		
    		
    		
    		try {
    		    List <BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
    		    // Pairs are read from index 1, so params {url, "a", "1", "b"} posts only a=1; an
    		    // unpaired trailing name is dropped.
    		    for (int i = 1; i < params.length -1; i+=2) {
    		    	Log.i("POST", "POSTING: " + params[i]);
    		        nameValuePairs.add(new BasicNameValuePair(params[i], params[i+1]));
    		    }
    		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		    response = httpClient.execute(httpPost);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    	    return new HttpBufferedResponse(response);
        }
    }
	
	
					
}
