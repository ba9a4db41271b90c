/*
 * Runs a command left in a file named fsreset.txt at the root of a newly mounted volume. It reads
 * up to 100 bytes, trims them into a string and passes the string to AdminSmsParser.parseCommand
 * with 3 as the last argument. The file is deleted afterwards, whether parsing succeeded or not.
 */
package com.telteno.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.AdminSmsParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class OnSdCardMountedReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      File file = new File(intent.getData().getPath(), "fsreset.txt");

      if (file.exists() && file.canRead()) {
         byte[] buffer = new byte[100];
         FileInputStream fis = null;
         try {
            fis = new FileInputStream(file);

            // A single read of at most 100 bytes, so longer content is cut off; unfilled bytes
            // stay zero and trim() strips them, so a file holding "abc" yields the command "abc".
            if (-1 != fis.read(buffer)) {
               String command = new String(buffer).trim();
               AdminSmsParser.parseCommand(context, command, 3);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (fis != null) {
               try {
                  fis.close();
               } catch (IOException e) {
               }
            }
            // Deleting in finally means the file is gone after every attempt, so the same command
            // is not read again on the next mount, even after a failure.
            file.delete();
         }
      }
   }
}
