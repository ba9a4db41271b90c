package com.telteno.ufo.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams without reporting failures.
 */
public class CloseableUtil
{
  /**
   * Ignores null and swallows any IOException from close.
   */
  public static void close(Closeable closeable)
  {
    if (closeable != null)
    {
      try
      {
        closeable.close();
      }
      catch (IOException e)
      {
      }
    }
  }
}
