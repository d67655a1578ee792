/*
 * Stand-in for org.ksoap2 (not served by any registry): writes the SOAP 1.1 request envelope and
 * reads the response value.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET services expect the namespace on each property; this client always writes it so. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The returned value: the text of the response's first child, e.g. MobileActionStrResult. */
	public Object getResponse() {
		// A String here; for a simple result ksoap2 returns a SoapPrimitive, not a String.
		return bodyIn;
	}

	public String toXml() {
		SoapObject rpc = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\">");
		sb.append("<soap:Body><").append(rpc.getName()).append(" xmlns=\"").append(rpc.getNamespace()).append("\">");
		for (String[] p : rpc.getProperties()) {
			sb.append('<').append(p[0]).append('>');
			if (p[1] != null) {
				sb.append(escape(p[1]));
			}
			sb.append("</").append(p[0]).append('>');
		}
		sb.append("</").append(rpc.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	public void setResponse(Object value) {
		bodyIn = value;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
