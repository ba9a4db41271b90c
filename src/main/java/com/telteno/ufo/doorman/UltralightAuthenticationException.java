package com.telteno.ufo.doorman;

/**
 * Thrown when the token service granted no valid service.
 */
public class UltralightAuthenticationException extends Exception
{
  public UltralightAuthenticationException(String message)
  {
    super(message);
  }
}
