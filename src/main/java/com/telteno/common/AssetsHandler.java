package com.telteno.common;

import android.content.res.AssetManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files that ship in the program's assets into the file system.
 */
public class AssetsHandler {
    private final AssetManager assets;

    public AssetsHandler() {
        assets = MobileSecurityApplication.getInstance().getAssets();
    }

    /**
     * Copies every file of the asset folder (not its sub-folders) into the destination folder,
     * which is created when missing; existing files are overwritten.
     */
    public final void copyAssetFolder(String assetFolder, String destination) throws IOException {
        String folder = assetFolder.endsWith("/") ? assetFolder.substring(0, assetFolder.length() - 1) : assetFolder;
        String[] names = assets.list(folder);
        if (names == null || names.length == 0)
            throw new IOException("No assets in " + folder);
        File dir = new File(destination);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + destination);
        byte[] buffer = new byte[8192];
        for (String name : names) {
            InputStream in = assets.open(folder + "/" + name);
            OutputStream out = new FileOutputStream(new File(dir, name));
            try {
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                FileUtility.closeQuietly(in);
                FileUtility.closeQuietly(out);
            }
        }
    }
}
