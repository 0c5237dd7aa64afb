// Stand-in for the ksoap2 library's SoapEnvelope: written for this app, holds only what the app uses.
package org.ksoap2;

/**
 * A SOAP envelope: the object sent in the request body and the one read from the response body.
 */
public class SoapEnvelope {

	/** SOAP version 1.1, the only one supported. */
	public static final int VER11 = 110;

	/** Namespace of the SOAP 1.1 Envelope, Body and Fault elements. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Response body: a SoapObject, or a SoapFault when the server answered with a fault. */
	public Object bodyIn;

	/** Request body, normally a SoapObject naming the method and holding its parameters. */
	public Object bodyOut;

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
