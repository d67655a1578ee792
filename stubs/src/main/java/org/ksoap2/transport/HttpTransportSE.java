/*
 * Stand-in for org.ksoap2 (not served by any registry): posts a SOAP 1.1 envelope over HTTP and
 * reads the value out of the response body.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
	private final String url;
	private final int timeout;
	/** Set by the caller; this client keeps no dumps. */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		byte[] body = env.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		byte[] reply = readAll(in);
		conn.disconnect();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(reply));
		Element bodyEl = firstChild(doc.getDocumentElement(), "Body");
		Element response = bodyEl == null ? null : firstChild(bodyEl, null);
		// A fault becomes a plain IOException holding the fault's text, whereas ksoap2 throws a
		// SoapFault, an IOException subclass with faultcode and faultstring.
		if (response == null || "Fault".equals(response.getLocalName())) {
			throw new IOException("SOAP fault (HTTP " + code + "): " + (response == null ? "" : response.getTextContent()));
		}
		Element result = firstChild(response, null);
		// Only the first result element's text is kept, whereas ksoap2 parses the whole response
		// into objects.
		env.setResponse(result == null ? "" : result.getTextContent());
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
		}
		return bos.toByteArray();
	}
}
