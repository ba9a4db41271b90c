package com.telteno.antivirus.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.telteno.antivirus.AvFeature;
import com.telteno.core.RuntimeEngine;
import com.telteno.ufo.IScanManager;

import java.util.ArrayList;

/**
 * Path-scans a finished download. ScannerFeature.DOWNLOAD_SCAN turns this receiver on while
 * download scanning is on, and WipeCommand turns it off.
 */
public class OnDownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        AvFeature avFeature = RuntimeEngine.getInstance().avFeature;
        if (downloadId < 0 || downloadManager == null || avFeature == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) {
                    paths.add(Uri.parse(localUri).getPath());
                }
            }
            cursor.close();
        }
        IScanManager scanManager = avFeature.getScanManager();
        if (scanManager != null && !paths.isEmpty()) {
            try {
                scanManager.scanPaths(paths);
            } catch (RemoteException e) {
            }
        }
    }
}
