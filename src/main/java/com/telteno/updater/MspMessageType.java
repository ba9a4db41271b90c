package com.telteno.updater;

/**
 * Update related messages, used to build proper URL and parameters
 */
public enum MspMessageType {
  /**
   * buildUrl and buildParams switch on these constants. A constant that is added here without a
   * branch there gets their default handling, for example an empty URL.
   */
  mmtActivate, // activate license
  mmtLongKeyActivate, // activate with a given key
  mmtUpdate, // Update license key
  mmtActivateKeyAccept, // Replace key and accept license in one request
  mmtUpdateKeyAccept, // Update key and accept license
  mmtSoftwareDownload, // Application download
  mmtPromotionMessage, // promotion message
  mmtAntitheftResponseMessage, // Anti-theft response
  mmtRemoteSettingsDownload, // request for get settings package
  mmtRemoteSettingsResponse, // response to MSP about remote settings
  mmtSendGoogleCloudClientId, // reg/dereg to Google cloud messaging notification
  mmtAntitheftReset // Antitheft reset
}
