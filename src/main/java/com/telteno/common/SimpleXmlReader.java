/*
 * Loads an XML file into a DOM once at construction and answers slash-separated path lookups
 * against it. A missing, non-regular or unparsable file leaves the document null, and
 * getTextByPath then returns "" for every path.
 */
package com.telteno.common;

import java.io.File;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SimpleXmlReader {
	Document document = null;

	public SimpleXmlReader(File xmlFile) {
		if (xmlFile != null && xmlFile.exists() && xmlFile.isFile()) {

			DocumentBuilder documentBuilder;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				documentBuilder = factory.newDocumentBuilder();
				this.document = documentBuilder.parse(xmlFile);
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			}
		}
	}

	final String getTextByPath(String path) {
		String result = "";

		if (this.document == null || path.length() == 0)
			return result;

		try {
			// "/" alone splits into an empty array, which the len check turns into "".
			String[] tags = path.split("/");
			final int len = tags.length;
			if (len == 0)
				return result;

			NodeList nodes = null;
			Element element = null;
			Node rawData = null;

			document.getDocumentElement().normalize();

			int i = 0;
			// Each step takes the first element with that tag among all descendants of the
			// previous match, not only direct children; "config/host" finds the first host
			// anywhere under the first config.
			nodes = document.getElementsByTagName(tags[i++]);
			// A tag with no match leaves an empty list and ends the loop, so the result stays "".
			while ((nodes != null) && (nodes.getLength() > 0)) {
				element = (Element) nodes.item(0);

				if (i == len) {
					// Text is returned only when the last element has exactly one child and that
					// child is a text node, so an empty element or mixed content gives "".
					if (element.getChildNodes().getLength() == 1) {
						rawData = element.getFirstChild();

						if (rawData.getNodeType() == Node.TEXT_NODE) {
							result = rawData.getNodeValue();
						}
					}
					break;
				}

				nodes = element.getElementsByTagName(tags[i++]);
			}
		} catch (PatternSyntaxException e) {
			result = "";
		}

		return result;
	}
}
