/*
 * Reads and parses the reply to an authorisation web-service call made through WebServiceCaller.
 * processResponse reads bytes from the inherited socket until one of these happens: the header
 * plus XML length announced in the first block has arrived, the timeout passes, the stream ends or
 * the listener asks to stop. It then decodes the bytes as UTF-8. For a complete reply it extracts
 * the Auth_OResult, nHash and sError elements and stores them in the three fields the getters
 * expose. The listener receives them through DownloadComplete.
 */
package com.fennotia.academy147pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Authorisator extends WebServiceCaller {
	private String m_sResult = "";
	private String m_sHash = "";
	private String m_sError = "";

	public String getResult() {
		return m_sResult;
	}

	public String getHash() {
		return m_sHash;
	}

	public String getError() {
		return m_sError;
	}

	@Override
	protected String processResponse(int nTimeoutSeconds) {
		long tstart = System.currentTimeMillis();
		final int nBUF_SIZE = 10 * 1024; // 10k
		String sErr = null;
		byte[] buf = new byte[nBUF_SIZE];
		boolean bStop = false;
		boolean bTimeout = false;
		boolean bSocketError = false;
		boolean bIntr = false;
		boolean bLenOK = false;

		int nBytesReaded = 0;
		InputStream istream = null;
		StringBuilder sbBuf = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		long totalBytesRead = 0;
		Lengths lengths = new Lengths();

		try {
			istream = m_socket.getInputStream();

			while (!bStop && !bTimeout) {
				nBytesReaded = istream.read(buf, 0, nBUF_SIZE);

				if (-1 == nBytesReaded) {
					bSocketError = true;
					break;
				}

				// the first block must carry the response lengths
				if (!bLenOK) {
					// Lengths are parsed only once, from the first read; if that block does not
					// yield them, the loop stops and the reply is rejected.
					bLenOK = getXML_length(buf, lengths);
					if (!bLenOK)
						break;
					if (m_listener != null)
						m_listener.Length(lengths.m_HeaderLen,
								lengths.m_nXML_Len);
				}

				// decoded once all has arrived, so a character split between reads stays whole
				bytes.write(buf, 0, nBytesReaded);

				totalBytesRead += nBytesReaded;

				if (null != m_listener)
					bIntr = m_listener.Progress((float) totalBytesRead
							/ (lengths.m_HeaderLen + lengths.m_nXML_Len));
				if (bIntr)
					break;

				if (totalBytesRead >= (lengths.m_HeaderLen + lengths.m_nXML_Len))
					bStop = true;
				else if ((System.currentTimeMillis() - tstart) > (nTimeoutSeconds * 1000))
					bTimeout = true;
			}
			sbBuf.append(bytes.toString("UTF8"));
			m_socket.close();
		} catch (Exception e) {
			closeSocket("processResponse");
			sErr = "Error: " + e.getLocalizedMessage();
			if (m_listener != null) {
				m_listener.DownloadComplete("", "", sErr);
			}
			return e.getLocalizedMessage();
		}

		// On any failure the result and hash keep their earlier values and the message goes to
		// m_sError; the listener is still told.
		if (bTimeout) {
			sErr = "\nError: response timed out.";
		} else if (bSocketError) {
			sErr = "\nError: Socket reading error.";
		} else if (!bLenOK) {
			sErr = "\nError: Unable to decrypt song";
		} else if (bIntr) {
			sErr = "\nError: Interrupted by user.";
		} else {
			sErr = getResponse(sbBuf.toString(), lengths);
		}
		m_sError = sErr;

		if (m_listener != null) {
			m_listener.DownloadComplete(m_sResult, m_sHash, m_sError);
		}

		return sErr;
	}

	private String getResponse(String s, Lengths ln) {
		try {
			m_sResult = getString(s, "Auth_OResult");
			m_sHash = getString(s, "nHash");
			m_sError = getString(s, "sError");

			return m_sError;
		} catch (Exception ex) {
			m_sError = "ERROR white getting response: " + ex.getLocalizedMessage();

			return m_sError;
		}
	}

	/**
	 * Returns the text between the first <tag> and the next </tag> after it, or an empty string if
	 * either is missing; e.g. tag nHash in ...<nHash>7</nHash>... gives 7. Tags that carry
	 * attributes or a namespace prefix are not matched.
	 */
	private String getString(String s, String szTag) {
		String szStartTag = "<" + szTag + ">";
		String szEndTag = "</" + szTag + ">";
		int nStartTagID = s.indexOf(szStartTag);
		if (nStartTagID < 0)
			return ""; // start tag not found in response

		int nEndTagID = s.indexOf(szEndTag, nStartTagID);
		if (nEndTagID < 0)
			return ""; // end tag not found

		int nStartIErr = nStartTagID + szStartTag.length();
		String szRet = s.substring(nStartIErr, nEndTagID);
		return szRet;
	}

}
