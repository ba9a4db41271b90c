/*
 * Checked billing exception that wraps an IabResult built from a code and a message. The result's
 * message becomes the exception message, optionally with a cause attached.
 */
package com.telteno.billing.v3;

public class IabException
  extends Exception
{
  IabResult result;
  
  private IabException(IabResult r)
  {
    this(r, null);
  }
  
  public IabException(int code, String msg)
  {
    this(new IabResult(code, msg));
  }
  
  private IabException(IabResult r, Exception cause)
  {
    super(r.message, cause);
    result = r;
  }
  
  public IabException(int response, String message, Exception cause)
  {
    this(new IabResult(response, message), cause);
  }
}
