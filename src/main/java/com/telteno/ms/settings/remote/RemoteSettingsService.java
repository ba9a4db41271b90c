/*
 * Fetches a remote settings XML document, either from the intent's xml extra or by downloading it
 * over the Msp protocol, and hands it to a RemoteSettingsWorker for validation and application.
 * The worker's changed and upToDate flags then drive three follow-ups: recording the applied file
 * version in ApplicationSettings, broadcasting the outcome and posting an acknowledgement back to
 * the server. Local runs, where the document comes from the extra, never touch the stored status
 * or send an acknowledgement, and they reply with a global broadcast; downloaded runs reply
 * through LocalBroadcastManager.
 */
package com.telteno.ms.settings.remote;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telteno.common.NotificationHandler;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.updater.MspMessageType;
import com.telteno.updater.MspParamFactory;
import com.telteno.updater.MspProtocol;
import com.telteno.updater.MspRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RemoteSettingsService extends IntentService
{
  private final String version = "1";
  private final MobileSecurityApplication application = MobileSecurityApplication.getInstance();

  public RemoteSettingsService()
  {
    super("RemoteSettingsService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean showNotification = intent.getBooleanExtra("rss.extra.show_notification", false);
    String xml = intent.getStringExtra("rss.extra.xml_content");
    // An xml extra marks a local run: it skips the version check and the download below, and it
    // leaves the stored status untouched.
    boolean local = xml != null;

    // On a download run a null status becomes "0"; if nothing later replaces it, the
    // acknowledgement step finds "0", swaps it for "IDLE" and sends nothing.
    if (!local && ApplicationSettings.getInstance().getStatus() == null)
    {
      ApplicationSettings.getInstance().setStatus("0");
    }

    // The worker starts with upToDate true, so every path that stops before applySettings counts
    // as up to date and suppresses the acknowledgement: an expired subscription, a failed version
    // check, a bad header or wrong params.
    RemoteSettingsWorker worker = new RemoteSettingsWorker(showNotification);
    ExpirationInfo info = SubscriptionManager.getInstance().getExpirationInfo();

    // Expired or undefined subscriptions skip fetching and applying entirely; the broadcast below
    // still goes out and reports no changes.
    if (info.status != ExpirationInfo.Status.Expired && info.status != ExpirationInfo.Status.Undefined)
    {
      boolean alreadyProcessed = false;

      if (xml == null)
      {
        FsmsUpdateInformation fui = FsmsUpdateInformation.getInstance(worker.application);
        String remoteSettingsFileName = fui.getRemoteSettingsDownloadUrl();
        String fileIdFromInfoXml = fui.getRemoteSettingsFileVersion();
        String fileIdFromAppSettings = ApplicationSettings.getInstance().getStatus();

        // The download is skipped when no URL is advertised, when no file version is advertised,
        // or when the advertised version equals the one stored after the last successful apply.
        // For example, info version "7" with stored "7" means there is nothing to fetch.
        alreadyProcessed = remoteSettingsFileName == null
            || remoteSettingsFileName.length() == 0
            || fileIdFromInfoXml == null
            || fileIdFromInfoXml.equals(fileIdFromAppSettings);

        if (alreadyProcessed)
        {
          worker.upToDate = true;
        }
      }

      if (!alreadyProcessed)
      {
        InputStream stream = null;

        try
        {
          if (xml != null)
          {
            byte[] xmlAsBytes = xml.getBytes("UTF-8");
            stream = new ByteArrayInputStream(xmlAsBytes);
          }
          else
          {
            MspProtocol protocol = new MspProtocol(worker.application);
            String url = MspProtocol.appendParams(protocol.paramFactory.buildUrl(MspMessageType.mmtRemoteSettingsDownload),
                protocol.paramFactory.buildParams(MspMessageType.mmtRemoteSettingsDownload));
            HttpURLConnection conn = MspRequest.createConnection(new URL(url));
            conn.connect();
            stream = protocol.getResponseStream(conn);
          }

          if (stream != null)
          {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            BufferedInputStream bufferedStream = new BufferedInputStream(stream);

            // The header probe rewinds the buffered stream, so the parser still reads from the
            // first byte.
            if (RemoteSettingsWorker.hasXmlHeader(bufferedStream))
            {
              Document doc = builder.parse(bufferedStream);

              if (worker.verifyParams(doc))
              {
                // Cleared before applying so that only a handler reporting itself up to date can
                // set it back to true.
                worker.upToDate = false;
                worker.changed = worker.applySettings(doc);

                if (worker.changed && worker.showNotification)
                {
                  NotificationHandler nh = new NotificationHandler(worker.application);
                  nh.show(-30);
                }
              }
            }
          }
        }
        catch (MalformedURLException e)
        {
        }
        catch (ParserConfigurationException e)
        {
        }
        catch (SAXException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
          // Closing in finally runs whether parsing succeeded or threw.
          if (stream != null)
          {
            try
            {
              stream.close();
            }
            catch (IOException exc)
            {
            }
          }
        }
      }

    }

    boolean changesHappened = worker.changed;
    boolean settingsAlreadyUpToDate = worker.upToDate;

    // Stores the advertised file version as the status only after a download run that changed
    // something, so the next run's version check treats this file as processed.
    if (changesHappened && !settingsAlreadyUpToDate && !local)
    {
      String fileIdFromInfoXml = FsmsUpdateInformation.getInstance(this).getRemoteSettingsFileVersion();
      ApplicationSettings.getInstance().setStatus(fileIdFromInfoXml);
    }

    String action = local ? "com.telteno.ms.rss.bc_remote_settings_handled" : "rss.bc_remote_settings_handled";
    Intent newIntent = new Intent(action);
    newIntent.putExtra("rss.bc_extra_changes_happened", changesHappened);

    if (!local)
      LocalBroadcastManager.getInstance(this.application).sendBroadcast(newIntent);
    else
    {
      // Local callers get a differently named action with their request id echoed back, so they
      // can match the reply to their request; the id defaults to 0 when absent.
      newIntent.putExtra("rss.bc_extra_request_id", intent.getIntExtra("rss.extra.request_id", 0));
      sendBroadcast(newIntent);
    }

    boolean needToAcknowledgeTheChanges = false;

    if (!local)
    {
      ApplicationSettings app = ApplicationSettings.getInstance();
      // A status still at "0" means no version was recorded on this download run, so it is reset
      // to "IDLE" and the acknowledgement is skipped.
      needToAcknowledgeTheChanges = "0".equals(app.getStatus());

      if (needToAcknowledgeTheChanges)
      {
        app.setStatus("IDLE");
      }
    }

    // The acknowledgement goes out only for download runs that passed validation, were not
    // reported up to date, and have a status other than "0".
    if (!needToAcknowledgeTheChanges && !settingsAlreadyUpToDate)
    {
      if (!local)
      {
        try
        {
          MspProtocol protocol = new MspProtocol(application);

          String url = protocol.paramFactory.buildUrl(MspMessageType.mmtRemoteSettingsResponse);
          Hashtable<String, String> params = new Hashtable<String, String>();

          FsmsUpdateInformation fui = FsmsUpdateInformation.getInstance(protocol.paramFactory.context);
          // The acknowledgement names the general download URL as KEY and the processed file
          // version as FILE_ID, with APPLY_STATUS fixed at 1. The parameters are encoded before
          // being appended to the URL.
          params.put("KEY", fui.getDownloadUrl());
          params.put("FILE_ID", fui.getRemoteSettingsFileVersion());
          params.put("APPLY_STATUS", "1");

          Hashtable<String, String> enc = MspParamFactory.encodeParams(params);
          String fullUrl = MspProtocol.appendParams(url, enc);
          URL responseUrl = new URL(fullUrl);

          // The response body is opened only to be closed, and the connection is disconnected in
          // finally even if reading fails.
          HttpURLConnection conn = protocol.request.openPost(responseUrl);
          try
          {
            InputStream responseStream = protocol.getResponseStream(conn);
            if (responseStream != null)
            {
              responseStream.close();
            }
          }
          finally
          {
            conn.disconnect();
          }
        }
        catch (Exception exc)
        {
        }
      }
    }
  }
}
