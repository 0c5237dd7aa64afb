/*
 * Static helpers that build preconfigured kSOAP2 objects: a direct-connection HTTP transport for a
 * given URL and timeout, and a SOAP 1.1 envelope set up for .NET-style services that wraps a given
 * request object.
 */
package com.fennotia.academy147pro;

import java.net.Proxy;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public final class KsoapUtils {
	
	public static final HttpTransportSE getHttpTransportSE(String url, int timeout) {
		HttpTransportSE httpTransportSE = new HttpTransportSE(Proxy.NO_PROXY, url , timeout);
		// With debug on, the transport keeps the raw request and response text for inspection.
		httpTransportSE.debug = true;
		httpTransportSE.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
		return httpTransportSE;
	}
	
    public static final SoapSerializationEnvelope getSoapSerializationEnvelope(SoapObject soapObj) {
    	// Create the envelope
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

    	envelope.dotNet = true;
    	envelope.implicitTypes = true;
    	envelope.setAddAdornments(false);
    	envelope.setOutputSoapObject(soapObj);
    	return envelope;
    }

}
