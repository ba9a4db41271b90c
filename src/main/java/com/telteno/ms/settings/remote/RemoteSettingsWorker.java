/*
 * Validates a parsed settings document and routes each of its Replace, Add and Delete commands to
 * a per-feature handler, chosen from the command's LocURI. The constructor builds the handler map
 * once; the password handler is always present and the others only for enabled features. The
 * service calls hasXmlHeader on the raw stream, then verifyParams on the parsed document, and only
 * then applySettings. applySettings feeds every command to its handler before asking each handler
 * to apply and report changes.
 */
package com.telteno.ms.settings.remote;

import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RemoteSettingsWorker
{
  private final int handlerCapacity = 5;
  private final String settingsPrefix = "./TelteNo/SafeAnyWhere/Settings/";
  private final HashMap<String, String> protocolParams = new HashMap<String, String>(4);
  private final LinkedHashMap<String, FeatureRemoteSettingHandler> handlers;

  final MobileSecurityApplication application;
  final boolean showNotification;
  /**
   * Starts true and is changed only by the service before applying and by applySettings; the
   * service reads it to decide whether to skip acknowledging.
   */
  boolean upToDate;
  boolean changed;

  RemoteSettingsWorker(boolean showNotification)
  {
    this.application = MobileSecurityApplication.getInstance();
    this.showNotification = showNotification;
    upToDate = true;

    // The values that every document must carry exactly once, checked by verifyParams.
    protocolParams.put("VerDTD", "1.2");
    protocolParams.put("VerProto", "DM/1.2");
    protocolParams.put("SessionID", "1");
    protocolParams.put("MsgID", "1");

    // Insertion order fixes the order in which handlers apply: password first, then whichever
    // feature handlers are enabled.
    LinkedHashMap<String, FeatureRemoteSettingHandler> hndls = new LinkedHashMap<String, FeatureRemoteSettingHandler>(5);

    hndls.put("Password", new MasterPwdRemoteHandler());

    if (Feature.ANTI_THEFT.isEnabled(application))
    {
      hndls.put("AntiTheft", new AntiTheftRemoteSettingsHandler());
    }

    if (Feature.BROWSING_PROTECTION.isEnabled(application))
    {
      hndls.put("SafeBrowsing", new SafeBrowsingRemoteSettingHandler());
    }

    if (Feature.ANTI_VIRUS.isEnabled(application))
    {
      hndls.put("AntiVirus", new AntiVirusRemoteSettingsHandler());
    }

    if (Feature.CALL_BLOCKER.isEnabled(application))
    {
      hndls.put("SafeContacts", new SafeContactsRemoteSettingsHandler());
    }

    if (Feature.PARENTAL_CONTROL.isEnabled(application))
    {
      hndls.put("ApplicationControl", new AppControlRemoteSettingsHandler());
    }

    handlers = hndls;
  }

  /**
   * Returns false for a null document, or as soon as any of the four parameters is missing,
   * repeated or carries a different trimmed value, such as a VerProto of "DM/1.1".
   */
  final boolean verifyParams(Document doc)
  {
    if (doc == null)
    {
      return false;
    }

    NodeList nodes;

    for (String key : protocolParams.keySet())
    {
      nodes = doc.getElementsByTagName(key);

      // each protocol parameter must appear exactly once with the expected value
      if (nodes == null || nodes.getLength() != 1
          || !nodes.item(0).getTextContent().trim().equals(protocolParams.get(key)))
        return false;
    }

    return true;
  }

  final static boolean hasXmlHeader(BufferedInputStream stream)
  {
    final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    byte[] buffer = new byte[xmlHeader.length()];

    try
    {
      // Marking with the header length lets the reset in finally rewind the stream after exactly
      // that many bytes, including on the early returns, so the parser later sees the header too.
      stream.mark(xmlHeader.length());

      int total = 0;

      // read may return fewer bytes than asked for, so the loop keeps filling until all 38 header
      // bytes are in.
      while (total < buffer.length)
      {
        int count = stream.read(buffer, total, buffer.length - total);

        // stream ended before the whole header was read
        if (count == -1)
        {
          return false;
        }

        total += count;
      }

      String read = new String(buffer, "UTF-8");

      // The comparison ignores case, so encoding="utf-8" also passes; any other spacing, other
      // quotes or a leading byte-order mark fails.
      return xmlHeader.equalsIgnoreCase(read);
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        stream.reset();
      }
      catch (IOException e)
      {
      }
    }

    return false;
  }

  final boolean applySettings(Document doc)
  {
    if (doc == null)
      return false;

    // Commands are dispatched by type in the order Replace, Add, Delete, and in document order
    // within each type, before any handler applies anything.
    processNodes(doc, NodeElement.NODE_REPLACE);
    processNodes(doc, NodeElement.NODE_ADD);
    processNodes(doc, NodeElement.NODE_DELETE);

    boolean someHandlerHasChanges = false;

    for (FeatureRemoteSettingHandler handler : handlers.values())
    {
      if (handler.apply())
      {
        someHandlerHasChanges = true;
      }

      // A single handler reporting itself up to date is enough to set the flag for the whole run.
      if (handler.isUpToDate())
      {
        upToDate = true;
      }
    }

    return someHandlerHasChanges;
  }

  private void processNodes(Document doc, NodeElement option)
  {
    NodeList nodes = doc.getElementsByTagName(option.tagName);

    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);

      if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        processElement((Element)node, option);
    }
  }

  private void processElement(Element element, NodeElement option)
  {
    NodeList locUri = element.getElementsByTagName(NodeElement.NODE_LOCURI.tagName);
    // A command with no LocURI, or with more than one, is ignored.
    Node uriNode = locUri != null && locUri.getLength() == 1 ? locUri.item(0) : null;

    if (uriNode == null)
    {
      return;
    }

    String uri = uriNode.getTextContent();

    if (uri == null)
    {
      return;
    }

    // Line breaks inside the LocURI text are dropped before the path is split.
    uri = uri.replaceAll("\\r|\\n", "");
    String key = extractHandlerKey(uri);

    if (key != null)
    {
      FeatureRemoteSettingHandler handler = handlers.get(key);

      if (handler != null)
      {
        uri = extractItemPath(uri);

        if (uri == null)
        {
          return;
        }

        NodeList data = element.getElementsByTagName(NodeElement.NODE_DATA.tagName);
        // A missing or repeated Data element reaches the handler as null.
        Node dataNode = data != null && data.getLength() == 1 ? data.item(0) : null;
        handler.applyRemoteNode(uri, dataNode, option);
      }
    }
  }

  /**
   * Returns the path segment right after the settings prefix:
   * "./TelteNo/SafeAnyWhere/Settings/SafeContacts/BlackList" gives "SafeContacts". Returns null
   * when the prefix is not at the start, or when no slash follows the segment, as in
   * ".../Settings/SafeContacts".
   */
  private static String extractHandlerKey(final String uri)
  {
    final StringBuilder builder = new StringBuilder(uri);
    final String settingsPrefix = "./TelteNo/SafeAnyWhere/Settings/";

    int index = builder.indexOf(settingsPrefix, 0);

    if (index == 0)
    {
      builder.delete(0, settingsPrefix.length());
      index = builder.indexOf("/");
      return (index > 0 && index < builder.length()) ? builder.substring(0, index) : null;
    }

    return null;
  }

  /**
   * Returns the rest of the path after the handler key, starting with its slash, so the example
   * above gives "/BlackList"; it returns null in the same cases as extractHandlerKey.
   */
  private static String extractItemPath(final String uri)
  {
    final StringBuilder builder = new StringBuilder(uri);
    final String settingsPrefix = "./TelteNo/SafeAnyWhere/Settings/";

    int index = builder.indexOf(settingsPrefix, 0);

    if (index == 0)
    {
      builder.delete(0,  settingsPrefix.length());
      index = builder.indexOf("/");
      return (index > 0 && index < builder.length()) ? builder.substring(index) : null;
    }

    return null;
  }

  /**
   * Tag names of the three command types that applySettings dispatches and of the two child
   * elements read from each command.
   */
  public enum NodeElement
  {
    NODE_REPLACE("Replace"),
    NODE_ADD("Add"),
    NODE_DELETE("Delete"),
    NODE_LOCURI("LocURI"),
    NODE_DATA("Data");

    final String tagName;

    private NodeElement(String tagName)
    {
      this.tagName = tagName;
    }
  }
}
