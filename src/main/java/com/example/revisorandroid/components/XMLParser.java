package com.example.revisorandroid.components;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads the server's XML answers. */
public class XMLParser {

	public String getXmlFromUrl(String url, String login, String password) throws Exception {
		HttpURLConnection connection = new HttpBasicAuthentication(url, login, password).Connect();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		connection.disconnect();
		return out.toString("UTF-8");
	}

	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/** The text of the first child element of item with that tag, "" when there is none. */
	public String getValue(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return "";
		Node child = nodes.item(0).getFirstChild();
		return child == null ? "" : child.getNodeValue();
	}
}
