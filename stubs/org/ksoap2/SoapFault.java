// Stand-in for the ksoap2 library's SoapFault: written for this app, holds only what the app uses.
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault returned by the server. The message is the fault's faultstring.
 */
public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
