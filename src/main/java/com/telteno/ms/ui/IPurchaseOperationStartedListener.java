package com.telteno.ms.ui;

/**
 * Told when a purchase operation that it started has ended, so it can enable its buttons again.
 */
public interface IPurchaseOperationStartedListener {
    void onPurchaseOperationFinished();
}
