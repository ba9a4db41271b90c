package com.telteno.ufo;

/**
 * Thrown when a setting is unknown or its stored value cannot be read or written.
 */
public class SettingException extends RuntimeException
{
  public SettingException(String message)
  {
    super(message);
  }
}
