package com.telteno.ms.activation;

import com.telteno.core.SimpleSmsMessage;

/**
 * Mutable state shared between activation steps. keyFileUsable starts true and is cleared once a
 * key file has been deleted.
 */
class ActivationContext {
    boolean keyFileUsable;
    String activationKey;
    String keyFilePath;
    SimpleSmsMessage smsMessage;

    ActivationContext() {
        this.keyFileUsable = true;
    }
}
