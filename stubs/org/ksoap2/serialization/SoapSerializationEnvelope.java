// Stand-in for the ksoap2 library's SoapSerializationEnvelope: written for this app, holds only
// what the app uses.
package org.ksoap2.serialization;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

/**
 * Envelope whose bodies are SoapObjects. HttpTransportSE writes bodyOut and fills bodyIn.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/**
	 * .NET style request: the method element declares its namespace as the default xmlns and
	 * its parameters are plain child elements. Otherwise the method element is prefixed.
	 */
	public boolean dotNet;

	/** When false, String, Integer, Long and Boolean parameters carry an xsi:type attribute. */
	public boolean implicitTypes;

	/** Accepted for the callers; id/root adornments are never written either way. */
	private boolean m_bAddAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setAddAdornments(boolean addAdornments) {
		m_bAddAdornments = addAdornments;
	}

	/**
	 * The response element's values: null when it has none, the value itself when it has one,
	 * otherwise a Vector of them in document order. Each value is a SoapPrimitive or SoapObject.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		if (!(bodyIn instanceof SoapObject))
			return null;

		SoapObject so = (SoapObject) bodyIn;
		int n = so.getPropertyCount();
		if (n == 0)
			return null;
		if (n == 1)
			return so.getProperty(0);

		Vector<Object> v = new Vector<Object>();
		for (int i = 0; i < n; i++)
			v.add(so.getProperty(i));
		return v;
	}
}
