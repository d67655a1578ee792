/*
 * Stand-in for org.ksoap2 (not served by any registry): a small SOAP 1.1 client with only the
 * members that webservice.java calls.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	/** The text of the first element inside the response body's first element. */
	protected Object bodyIn;

	/**
	 * The version is ignored, and requests are always SOAP 1.1, unlike ksoap2.
	 */
	public SoapEnvelope(int version) {
	}
}
