/*
 * A background thread that sends the antitheft reset request through MspProtocol. It posts
 * STATE_RESULT_OK to the requester's handler when a response stream is obtained. A null stream or
 * any exception posts STATE_RESULT_ERROR instead. The response stream is closed in the finally
 * block.
 */
package com.telteno.ms.ui;

import com.telteno.common.FileUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.updater.MspMessageType;
import com.telteno.updater.MspParamFactory;
import com.telteno.updater.MspProtocol;
import com.telteno.updater.MspRequest;

import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

class ResetRequestThread extends Thread {
    private ForgotSecurityCodeActivity.ResetRequester requester;

    ResetRequestThread(ForgotSecurityCodeActivity.ResetRequester requester) {
        super();
        this.requester = requester;
    }

    @Override
    public void run() {
        MobileSecurityApplication api = MobileSecurityApplication.getInstance();
        InputStream responseStream = null;

        try {
            MspProtocol mspProto = new MspProtocol(api);
            URL url = new URL(mspProto.paramFactory.buildUrl(MspMessageType.mmtAntitheftReset));
            MspRequest mspRequest = mspProto.request;
            MspParamFactory paramFactory = mspProto.paramFactory;
            Hashtable<String, String> hash = new Hashtable<String, String>();
            FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(paramFactory.context);
            // Hashtable rejects null values, so a null download URL or license key throws
            // NullPointerException and ends in the error branch.
            hash.put("KEY", info.getDownloadUrl());
            hash.put("AVS_ID_CODE", info.getLicenseKey());
            HttpURLConnection con = mspRequest.openPostWithParams(url, hash);
            // Only whether a stream comes back decides success; its content is not read here.
            responseStream = mspProto.getResponseStream(con);
            requester.handler.sendEmptyMessage(responseStream != null
                    ? ForgotSecurityCodeActivity.ResetRequester.STATE_RESULT_OK
                    : ForgotSecurityCodeActivity.ResetRequester.STATE_RESULT_ERROR);
        } catch (Exception e) {
            requester.handler.sendEmptyMessage(ForgotSecurityCodeActivity.ResetRequester.STATE_RESULT_ERROR);
        } finally {
            FileUtility.closeQuietly((Closeable) responseStream);
        }
    }
}
