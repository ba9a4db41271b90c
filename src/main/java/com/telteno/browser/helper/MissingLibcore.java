package com.telteno.browser.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class MissingLibcore {

	public static class ResponseUtils {

		  private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

		  /**
		   * Given a Content-Type string, extracts and returns a {@link Charset}.
		   *
		   * @param contentTypeString - the full content type string from an HTTP header
		   * @return The {@link Charset} parsed from the content type or UTF-8 if absent or empty
		   */
		  public static Charset parseCharset(String contentTypeString) {
		    Charset charset = DEFAULT_CHARSET;

		    if (contentTypeString != null) {
		      Map<String, String> params = Collections.emptyMap();
		      String[] entries = contentTypeString.split(";");
		      if (entries.length > 1) {
		        params = new HashMap<String, String>();
		        for (int i = 1; i < entries.length; i++) {
		          String entry = entries[i];
		          if (!entry.isEmpty()) {
		            String[] key = entry.split("=");

		            if (key.length == 2) {
		              String name = key[0].trim().toLowerCase();
		              String value = key[1].trim();

		              if (!name.isEmpty() && !value.isEmpty()) {
		                params.put(name, value);
		              }
		            }
		          }
		        }
		      }

		      String charsetName = params.get("charset");

		      if (charsetName != null) {
		        try {
		          charset = Charset.forName(charsetName);
		        } catch (IllegalArgumentException e) {
		          charset = DEFAULT_CHARSET;
		        }
		      }
		    }

		    return charset;
		  }

	}
	

	 public static final class Streams {
		    private static final AtomicReference<byte[]> skipBuffer = new AtomicReference<byte[]>();

		    /**
		     * Copies all of the bytes from {@code in} to an internally-allocated buffer and returns it.
		     * The input stream is closed afterwards.
		     *
		     * @param in the input stream
		     *
		     */
		    public static byte[] readFully(InputStream in) throws IOException {
		      try {
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        byte[] buffer = new byte[1024];
		        int count;

		        while ((count = in.read(buffer)) != -1) {
		          out.write(buffer, 0, count);
		        }

		        return out.toByteArray();
		      } finally {
		        in.close();
		      }
		    }
		  }

}
