package com.telteno.ufo.doorman;

/**
 * Thrown when the service tokens could not be fetched because of a network failure.
 */
public class UltralightAuthNetworkException extends Exception
{
  public UltralightAuthNetworkException(String message)
  {
    super(message);
  }
}
