// Stand-in for the ksoap2 library's SoapPrimitive: written for this app, holds only what the app uses.
package org.ksoap2.serialization;

/**
 * A response element that holds only text. toString() gives the text.
 */
public class SoapPrimitive {

	private final String m_sNamespace;
	private final String m_sName;
	private final String m_sValue;

	public SoapPrimitive(String namespace, String name, String value) {
		m_sNamespace = namespace;
		m_sName = name;
		m_sValue = value;
	}

	public String getNamespace() {
		return m_sNamespace;
	}

	public String getName() {
		return m_sName;
	}

	public String toString() {
		return m_sValue;
	}
}
