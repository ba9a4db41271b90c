package com.telteno.ms.settings;

/**
 * Licence state as the info XML carries it: the stored "servicestate" number is the ordinal
 * (FsmsUpdateInformation.getServiceState reads values()[n]). A fresh install stores the default
 * "5", so ordinal 5 is Undefined, the not-activated state.
 */
public enum ServiceState {
    Free,
    Trial,
    Valid,
    Expired,
    Resigned,
    Undefined,
    Subscribed
}
