/*
 * Exposes the IDMService binder to bound clients and forwards each XML payload with its request id
 * to RemoteSettingsService as intent extras, so the processing runs in that service rather than on
 * the binder call.
 */
package com.telteno.ms.settings.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.common.SignatureProtectionHelper;

public class DMService extends Service {
    private final IDMService.Stub binder = new IDMService.Stub() {
        @Override
        public final void processXmlContent(final String input, final int requestId) {
            // Calls that fail the caller check return silently, and nothing is forwarded.
            if (!SignatureProtectionHelper.getInstance().isCallerAllowed()) {
                return;
            }
            final Intent intent = new Intent(DMService.this, RemoteSettingsService.class);
            intent.putExtra("rss.extra.xml_content", input);
            intent.putExtra("rss.extra.request_id", requestId);
            DMService.this.startService(intent);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }
}
