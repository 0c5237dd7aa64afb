// Stand-in for the ksoap2 library's HttpTransportSE: written for this app, holds only what the app
// uses.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts a SOAP 1.1 envelope over HttpURLConnection and reads the response envelope back into it.
 */
public class HttpTransportSE {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private final Proxy m_proxy;
	private final String m_sUrl;
	private final int m_nTimeout;
	private String m_sXmlVersionTag = "";

	/** When true, the last request and response texts are kept in requestDump and responseDump. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(Proxy proxy, String url, int timeout) {
		m_proxy = proxy;
		m_sUrl = url;
		m_nTimeout = timeout;
	}

	/** Text written before the envelope, for example an XML declaration. */
	public void setXmlVersionTag(String tag) {
		m_sXmlVersionTag = tag == null ? "" : tag;
	}

	/**
	 * Sends envelope.bodyOut and sets envelope.bodyIn to the response body's first element.
	 * Throws SoapFault when the response is a soap:Fault, IOException on transport or XML errors.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = createRequest(envelope).getBytes("UTF-8");
		if (debug)
			requestDump = new String(request, "UTF-8");
		else
			requestDump = null;
		responseDump = null;

		HttpURLConnection conn = (HttpURLConnection) new URL(m_sUrl)
				.openConnection(m_proxy == null ? Proxy.NO_PROXY : m_proxy);
		byte[] response;
		int nCode;
		try {
			conn.setConnectTimeout(m_nTimeout);
			conn.setReadTimeout(m_nTimeout);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conn.setFixedLengthStreamingMode(request.length);

			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();

			// Faults come with HTTP 500, their envelope is on the error stream.
			nCode = conn.getResponseCode();
			InputStream is = nCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is == null)
				throw new IOException("HTTP " + nCode + " " + conn.getResponseMessage());
			response = readAll(is);
		} finally {
			conn.disconnect();
		}
		if (debug)
			responseDump = new String(response, "UTF-8");

		Element body;
		try {
			body = parseBody(response);
		} catch (Exception e) {
			if (nCode != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + nCode + ": no SOAP envelope in the response");
			throw new IOException("Unable to parse the SOAP response: " + e.getMessage());
		}

		Element first = firstChildElement(body);
		if (first == null)
			throw new IOException("Empty SOAP Body in the response (HTTP " + nCode + ")");
		if (SoapEnvelope.ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
			// The fault carries only faultstring, while ksoap2's SoapFault also keeps faultcode
			// and detail.
			SoapFault fault = new SoapFault(childText(first, "faultstring"));
			envelope.bodyIn = fault;
			throw fault;
		}
		envelope.bodyIn = toSoapObject(first);
	}

	// ---- request ----

	private String createRequest(SoapEnvelope envelope) {
		boolean bDotNet = false;
		boolean bImplicitTypes = true;
		if (envelope instanceof SoapSerializationEnvelope) {
			bDotNet = ((SoapSerializationEnvelope) envelope).dotNet;
			bImplicitTypes = ((SoapSerializationEnvelope) envelope).implicitTypes;
		}
		if (!(envelope.bodyOut instanceof SoapObject))
			throw new IllegalArgumentException("bodyOut must be a SoapObject");

		StringBuilder sb = new StringBuilder(m_sXmlVersionTag);
		// ksoap2 writes the envelope with its own short prefixes and also declares the SOAP
		// encoding namespace; this stub uses soap, xsi and xsd prefixes and leaves the encoding
		// namespace out.
		sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD)
				.append("\" xmlns:soap=\"").append(SoapEnvelope.ENV).append("\">");
		sb.append("<soap:Body>");
		SoapObject method = (SoapObject) envelope.bodyOut;
		String sNs = method.getNamespace() == null ? "" : method.getNamespace();
		if (bDotNet) {
			sb.append('<').append(method.getName()).append(" xmlns=\"").append(escape(sNs)).append("\">");
			writeProperties(sb, method, bImplicitTypes);
			sb.append("</").append(method.getName()).append('>');
		} else {
			sb.append("<n0:").append(method.getName()).append(" xmlns:n0=\"").append(escape(sNs)).append("\">");
			writeProperties(sb, method, bImplicitTypes);
			sb.append("</n0:").append(method.getName()).append('>');
		}
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static void writeProperties(StringBuilder sb, SoapObject so, boolean bImplicitTypes) {
		for (int i = 0; i < so.getPropertyCount(); i++) {
			String sName = so.getPropertyName(i);
			Object value = so.getProperty(i);
			sb.append('<').append(sName);
			if (value == null) {
				sb.append(" xsi:nil=\"true\" />");
				continue;
			}
			// The stub writes xsi:type only for String, Integer, Long and Boolean, and silently
			// gives other values none. ksoap2 looks each value's type up in its class mappings
			// instead.
			if (!bImplicitTypes) {
				String sType = xsdType(value);
				if (sType != null)
					sb.append(" xsi:type=\"xsd:").append(sType).append('"');
			}
			sb.append('>');
			if (value instanceof SoapObject)
				writeProperties(sb, (SoapObject) value, bImplicitTypes);
			else
				sb.append(escape(value.toString()));
			sb.append("</").append(sName).append('>');
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof String)
			return "string";
		if (value instanceof Integer)
			return "int";
		if (value instanceof Long)
			return "long";
		if (value instanceof Boolean)
			return "boolean";
		return null;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---- response ----

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	private static Element parseBody(byte[] response) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);
		try {
			// A SOAP response never needs a DTD.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// parser without this feature
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new ByteArrayInputStream(response));
		Element root = doc.getDocumentElement();
		if (!SoapEnvelope.ENV.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName()))
			throw new IOException("not a SOAP 1.1 envelope");
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && SoapEnvelope.ENV.equals(n.getNamespaceURI())
					&& "Body".equals(n.getLocalName()))
				return (Element) n;
		}
		throw new IOException("no SOAP Body");
	}

	/** An element with child elements becomes a SoapObject, one with only text a SoapPrimitive. */
	private static Object toValue(Element e) {
		if (firstChildElement(e) != null)
			return toSoapObject(e);
		return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
	}

	private static SoapObject toSoapObject(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				so.addProperty(n.getLocalName(), toValue((Element) n));
		}
		return so;
	}

	private static Element firstChildElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}

	private static String childText(Element e, String sLocalName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && sLocalName.equals(n.getLocalName()))
				return n.getTextContent();
		}
		return "";
	}
}
