package com.telteno.ms.settings.remote;

/** Test code only: a remote settings document as the server sends it. */
final class RemoteSettingsXml {
    private RemoteSettingsXml() {
    }

    /** Each item is "Operation|path under Settings/|data" (data may be left out). */
    static String of(String... items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncHdr>"
                + "<VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>1</SessionID><MsgID>1</MsgID>"
                + "</SyncHdr><SyncBody>");
        for (String item : items) {
            String[] parts = item.split("\\|", -1);
            xml.append('<').append(parts[0]).append("><Item><Target><LocURI>./TelteNo/SafeAnyWhere/Settings/")
                    .append(parts[1]).append("</LocURI></Target>");
            if (parts.length > 2) {
                xml.append("<Data>").append(parts[2]).append("</Data>");
            }
            xml.append("</Item></").append(parts[0]).append('>');
        }
        return xml.append("</SyncBody></SyncML>").toString();
    }
}
