// Stand-in for the ksoap2 library's SoapObject: written for this app, holds only what the app uses.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A named element with ordered, named properties: the method call sent to the server, or a
 * response element that has child elements.
 */
public class SoapObject {

	private final String m_sNamespace;
	private final String m_sName;
	private final ArrayList<String> m_names = new ArrayList<String>();
	private final ArrayList<Object> m_values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		m_sNamespace = namespace;
		m_sName = name;
	}

	public String getNamespace() {
		return m_sNamespace;
	}

	public String getName() {
		return m_sName;
	}

	/** Appends a property; the value is a String (written as its text), a SoapObject or null. */
	public SoapObject addProperty(String name, Object value) {
		m_names.add(name);
		m_values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return m_values.size();
	}

	/** Value of the index-th property: a SoapPrimitive or SoapObject in a response. */
	public Object getProperty(int index) {
		return m_values.get(index);
	}

	public String getPropertyName(int index) {
		return m_names.get(index);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(m_sName).append('{');
		for (int i = 0; i < m_values.size(); i++)
			sb.append(m_names.get(i)).append('=').append(m_values.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
