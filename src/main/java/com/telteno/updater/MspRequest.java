package com.telteno.updater;

import com.telteno.common.FileUtility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MspRequest {
	
	private HttpURLConnection mConnection = null;
	
    public final synchronized HttpURLConnection openPost(URL url) {
    	 Hashtable params = null;
    	 return openPostWithParams(url, params);
    }
    
    public final synchronized HttpURLConnection openPostWithParams(URL url, Hashtable params) {
    	HttpURLConnection connection = null;
    	try {
	        connection = (HttpURLConnection)url.openConnection();
	        connection.setReadTimeout(240000); // 4 min
	        connection.setConnectTimeout(180000); // 3 min
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setRequestMethod("POST");
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	       
	        if(null != params && params.size() > 0) {
	          OutputStreamWriter out = null;
	          try {
	             out =  new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
	             boolean first = true;
	             String ampersand = "";
	             Iterator it = params.entrySet().iterator();
	             while (it.hasNext()) {
	                 Map.Entry pairs = (Map.Entry)it.next();
	                 ampersand = "";
	                 if (!first)
	                 {
	                  ampersand = "&";
	                 }
	                 out.write(String.format("%s%s=%s", ampersand, pairs.getKey(), pairs.getValue()));
	                 first = false;    
	             }
	             out.flush();
	          } finally {
	             FileUtility.closeQuietly(out);
	          }
       }
	        
       mConnection = connection;
       connection.connect();
    } catch (IOException e) {
			// pass the failure on to the caller without declaring it
			throw MspRequest.<RuntimeException>sneakyThrow(e);
		}
    	
    	return connection;
    }

    public static HttpURLConnection openAndConnectGet(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setReadTimeout(240000); // 4 min
        connection.setConnectTimeout(180000); // 3 min
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.connect();
        return connection;
    }

    public static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setReadTimeout(240000); // 4 min
        connection.setConnectTimeout(180000); // 3 min
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return connection;
    }

    public final synchronized void disconnect() {
    	if (mConnection != null) {
    		mConnection.disconnect();
    	}
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
