// Stand-in for the app's authorisation web service (the Auth_O and AuthRemoved SOAP methods),
// run on this machine for tests. Plain Java, not part of the app.
package authserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers the app's SOAP 1.1 calls: Auth_O is always refused (hash and error, no result),
 * AuthRemoved is acknowledged with "OK", any other method gets a SOAP fault with HTTP 500.
 * The method is the first element inside soap:Body; the request path is ignored. Every request
 * is printed on stdout (the code masked) and kept for received().
 */
public class AuthServer {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final int READ_TIMEOUT_MS = 30000;
	private static final int LINGER_TIMEOUT_MS = 2000;

	private final ServerSocket m_server;
	private final List<String> m_received = new ArrayList<String>();
	private volatile boolean m_bStopped = false;

	private AuthServer(ServerSocket server) {
		m_server = server;
	}

	/** Binds the port (0 picks a free one, see getPort) and serves on a background daemon thread. */
	public static AuthServer start(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port));
		final AuthServer server = new AuthServer(ss);
		Thread t = new Thread(new Runnable() {
			public void run() {
				server.acceptLoop();
			}
		}, "AuthServer-" + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
		return server;
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	public void stop() {
		m_bStopped = true;
		try {
			m_server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** One line per request, as printed on stdout. */
	public List<String> received() {
		synchronized (m_received) {
			return new ArrayList<String>(m_received);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		AuthServer server = start(port);
		System.out.println("AuthServer listening on port " + server.getPort());
		Thread.currentThread().join();
	}

	// ---- connections ----

	private void acceptLoop() {
		while (!m_bStopped) {
			try {
				Socket s = m_server.accept();
				try {
					handle(s);
				} catch (Exception e) {
					System.err.println("AuthServer: " + e);
				} finally {
					try {
						s.close();
					} catch (IOException e) {
						// ignore
					}
				}
			} catch (IOException e) {
				if (!m_bStopped)
					System.err.println("AuthServer: accept failed: " + e);
			}
		}
	}

	private void handle(Socket s) throws IOException {
		s.setSoTimeout(READ_TIMEOUT_MS);
		InputStream in = new BufferedInputStream(s.getInputStream());

		// Header lines end with "\r\n" or, from the app's raw-socket caller, with "\n" only.
		String sRequestLine = readLine(in);
		if (sRequestLine == null || sRequestLine.length() == 0)
			return;
		int nLength = -1;
		String sLine;
		while ((sLine = readLine(in)) != null && sLine.length() > 0) {
			int colon = sLine.indexOf(':');
			if (colon > 0 && sLine.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				try {
					nLength = Integer.parseInt(sLine.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					nLength = -1;
				}
			}
		}

		byte[] body = readBody(in, nLength);
		String[] reply = process(body);

		byte[] xml = reply[1].getBytes("UTF-8");
		String sHeader = "HTTP/1.1 " + reply[0] + "\r\n"
				+ "Content-Type: text/xml; charset=utf-8\r\n"
				+ "Content-Length: " + xml.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		byte[] head = sHeader.getBytes("US-ASCII");
		byte[] all = new byte[head.length + xml.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(xml, 0, all, head.length, xml.length);

		// One write: the raw-socket reader expects the whole header in its first read.
		OutputStream os = s.getOutputStream();
		os.write(all);
		os.flush();
		s.shutdownOutput();

		// The raw-socket caller sends newlines after the envelope. Read them until it closes, so
		// closing with unread input does not reset the connection before the reply is read.
		s.setSoTimeout(LINGER_TIMEOUT_MS);
		try {
			byte[] buf = new byte[1024];
			while (in.read(buf) != -1) {
				// discard
			}
		} catch (IOException e) {
			// timed out or reset by the peer
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			bos.write(b);
		if (b == -1 && bos.size() == 0)
			return null;
		String s = bos.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Reads Content-Length bytes, or what arrives before the caller stops sending. */
	private static byte[] readBody(InputStream in, int nLength) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (nLength > 0 && bos.size() < nLength) {
			int n = in.read(buf, 0, Math.min(buf.length, nLength - bos.size()));
			if (n == -1)
				break;
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	// ---- SOAP ----

	/** Returns { HTTP status, reply envelope }. */
	private String[] process(byte[] body) {
		Element method;
		try {
			method = methodElement(body);
		} catch (Exception e) {
			log("Malformed request: " + e.getMessage());
			return new String[] { "500 Internal Server Error", fault("soap:Client", "Malformed request: " + e.getMessage()) };
		}

		String sMethod = method.getLocalName();
		String sNs = method.getNamespaceURI() == null ? "" : method.getNamespaceURI();
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuilder sb = new StringBuilder(sMethod);
		for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String sName = n.getLocalName();
				String sValue = n.getTextContent();
				params.put(sName, sValue);
				String sShown = "sCode".equals(sName) ? "****" : sValue.replace('\r', ' ').replace('\n', ' ');
				sb.append(' ').append(sName).append('=').append(sShown);
			}
		}

		if ("Auth_O".equals(sMethod)) {
			log(sb.toString());
			String sDocID = value(params, "dw2");
			String sHash = digest(value(params, "sCode") + ":" + sDocID);
			String sError = "Authorisation refused: code not valid for document " + sDocID;
			return new String[] { "200 OK", envelope("<Auth_OResponse xmlns=\"" + escape(sNs) + "\">"
					+ "<nHash>" + sHash + "</nHash>"
					+ "<sError>" + escape(sError) + "</sError>"
					+ "</Auth_OResponse>") };
		}
		if ("AuthRemoved".equals(sMethod)) {
			log(sb.toString());
			return new String[] { "200 OK", envelope("<AuthRemovedResponse xmlns=\"" + escape(sNs) + "\">"
					+ "<AuthRemovedResult>OK</AuthRemovedResult>"
					+ "</AuthRemovedResponse>") };
		}
		log(sb.append(" (unknown method)").toString());
		return new String[] { "500 Internal Server Error", fault("soap:Client", "Unknown method: " + sMethod) };
	}

	private void log(String sLine) {
		synchronized (m_received) {
			m_received.add(sLine);
		}
		System.out.println(sLine);
	}

	private static Element methodElement(byte[] body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		Element root = doc.getDocumentElement();
		if (!ENV.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName()))
			throw new IOException("not a SOAP 1.1 Envelope");
		Element soapBody = childElement(root);
		while (soapBody != null && !(ENV.equals(soapBody.getNamespaceURI()) && "Body".equals(soapBody.getLocalName())))
			soapBody = nextElement(soapBody);
		if (soapBody == null)
			throw new IOException("no soap:Body");
		Element method = childElement(soapBody);
		if (method == null)
			throw new IOException("empty soap:Body");
		return method;
	}

	private static Element childElement(Element e) {
		Node n = e.getFirstChild();
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Element e) {
		Node n = e.getNextSibling();
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String value(Map<String, String> params, String sName) {
		String s = params.get(sName);
		return s == null ? "" : s;
	}

	private static String envelope(String sBody) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + sBody
				+ "</soap:Body></soap:Envelope>";
	}

	private static String fault(String sCode, String sMessage) {
		return envelope("<soap:Fault><faultcode>" + sCode + "</faultcode><faultstring>" + escape(sMessage)
				+ "</faultstring></soap:Fault>");
	}

	private static String digest(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
}
