package com.telteno.updater;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Set;

/**
 * General protocol handler for universal parameter formatting
 */
public class MspProtocol {
  /**
   * Builds URLs and parameters for MSP messages
   */
  public MspParamFactory paramFactory = null;

  /**
   * HTTP Response code
   */
  int responseCode = 404;

  /**
   * Request handler
   */
  public MspRequest request = null;

  /**
   * Constructor
   */
  public MspProtocol(MobileSecurityApplication app) {
    paramFactory = new MspParamFactory(app);
    request = new MspRequest();
  }

  /**
   * get stream holding the response, returns null unless call was successful
   * 
   * @param connection The connection from which to return
   * 
   * @return InputStream or null if not acceptable
   */
  public final InputStream getResponseStream(HttpURLConnection connection) {
    // Only HTTP 200 yields a stream. Any other code returns null and is left in responseCode for
    // the caller.
    InputStream responeStream = null;
    try {
      if (connection != null) {
        try {
          responseCode = connection.getResponseCode();
        } catch (IOException e) {
          // a missing authentication challenge is treated as 401
          if ("Received authentication challenge is null".equals(e.getMessage())) {
            responseCode = 401;
          } else {
            // Other IOExceptions get one retry through a second getResponseCode. If that also
            // fails, the exception escapes unchecked.
            responseCode = connection.getResponseCode();
          }
        }

        if (responseCode == HttpURLConnection.HTTP_OK) {
          responeStream = connection.getInputStream();
        }
      }

      return responeStream;

    } catch (IOException exception) {
      throw rethrowUnchecked(exception);
    }
  }

  /**
   * Append parameters to URL
   * @param url url
   * @param params params
   * @return String Composite string
   */
  public static String appendParams(String url, Hashtable<String, String> params) {
    // Appends "?" and then key=value pairs joined by "&" in Hashtable iteration order, which is
    // unspecified. For example, {A=1,B=2} may give "url?B=2&A=1". Values are inserted as given, so
    // encode them first.
    StringBuilder postBody = new StringBuilder(url);

    if (params != null && !params.isEmpty()) {
      postBody.append("?");

      Set<String> keys = params.keySet();

      for (String key : keys) {
        postBody.append(key);
        postBody.append("=");
        postBody.append(params.get(key));
        postBody.append("&");
      }

      // The last "&" is the trailing one appended by the loop.
      postBody.deleteCharAt(postBody.lastIndexOf("&"));
    }

    return postBody.toString();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
