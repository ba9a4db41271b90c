package com.telteno.antivirus.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.antivirus.AvFeature;
import com.telteno.core.RuntimeEngine;

/**
 * Scans each finished download. Enabled and disabled by ScannerFeature.DOWNLOAD_SCAN.
 */
public class OnDownloadCompleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
            return;

        AvFeature feature = RuntimeEngine.getInstance().avFeature;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (feature == null || id == -1 || manager == null)
            return;

        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null)
            return;
        try
        {
            if (cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
            {
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String path = uri == null ? null : Uri.parse(uri).getPath();
                if (path != null)
                    feature.checkFile(path);
            }
        }
        finally
        {
            cursor.close();
        }
    }
}
