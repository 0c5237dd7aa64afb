/*
 * Builds a SOAP 1.1 envelope from a method name, namespace and ordered name/value parameters,
 * sends it as an HTTP/1.1 POST over a plain socket, and leaves reading the reply to a subclass's
 * processResponse. Callers set the protected server fields and call AddParameter before
 * sendRequest. The socket stays open after a successful send so the subclass can read from it. An
 * optional debug file gets a copy of the request headers and body. getXML_length gives subclasses
 * the header size and Content-Length of a received buffer.
 */
package com.fennotia.academy147pro;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public abstract class WebServiceCaller {
	
	protected String Server          = "";
	protected int    Port            = 80;
	protected String WebServicePath  = "";
	protected String SoapAction      = "";
	protected String MethodName      = "";
	protected String XmlNamespace    = "";
	
	protected Socket m_socket        = null;
	
	protected DownloadListener m_listener       = null;

	/**
	 * Parallel lists: index i of each forms one parameter, and AddParameter is the only shown
	 * writer, so both always grow together.
	 */
	protected Vector<String> ParamNames = new Vector<String>();
	protected Vector<String> ParamData  = new Vector<String>();
	private boolean          m_bCancelled = false;
	private boolean          m_bCompressed = false;
	
	private String          m_sDebugFile = null;
	
	protected Context m_ctx = null;
		
	public WebServiceCaller ()
	{
		// do nothing
	}

	public void setContext (Context ctx)
	{
		m_ctx = ctx;
	}

	public boolean getCompressed()
	{
		return m_bCompressed;
	}

	public void setCompressed(boolean b)
	{
		m_bCompressed = b;
	}

	public void cancel(){
		
		m_bCancelled = true;
	}
	
	public boolean isCancelled(){
		
		return m_bCancelled;
	}
	
	public void setListener(DownloadListener listener){
		
		m_listener = listener;
	}
	
	public void AddParameter (String parameterName, String parameterValue)
	{				
		ParamNames.addElement(parameterName);
		ParamData.addElement(parameterValue);
	}
	
	public String sendRequest() {
		
		// Uses a default timeout of 180 seconds, which is passed on to processResponse.
		return this.sendRequest(180);
	} 
	
	
	protected void closeSocket(String function)
	{
		if(m_socket !=null){
			
			try {
				m_socket.close();
			} catch (Exception e) {
				if(m_listener !=null){
					m_listener.Message("ERROR: Unable to close socket [" + function + "]");
					m_listener.Message(e.getLocalizedMessage());
					}
			}
		}
	}
	
	/**
	 * A connect failure notifies the listener and returns "Error: ..." without a leading newline.
	 * A failure while writing closes the socket and returns the message prefixed by a newline.
	 * Otherwise it returns whatever processResponse returns.
	 */
	public String sendRequest(int nTimeoutSeconds) {
				
		String temp = "";
		
		try {
			m_socket = new Socket(Server, Port);
		} catch (Exception e) {
			String sErr = "Error: " + e.getLocalizedMessage();
			if(m_listener !=null)
				m_listener.DownloadComplete("", "", sErr);
			return sErr;
		}
		
		// The method element carries the namespace and is then prefixed with the XML declaration,
		// envelope and body tags. Parameter values are escaped, but parameter names are inserted
		// as given.
		String txdata = String.format("<%s xmlns=\"%s\">\n", MethodName, XmlNamespace);
		temp = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		temp += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
		temp += "<soap:Body>\n";
		txdata = temp + txdata;
		
		for (int i=0; i<ParamNames.size(); i++)
		{
			temp = ParamNames.elementAt(i);
			txdata = txdata + String.format("<%s>%s</%s>\n", temp, escapeXml(ParamData.elementAt(i)), temp);
		}
		txdata = txdata + String.format("</%s>\n", MethodName);				
		txdata = txdata + "</soap:Body>\n";
		txdata = txdata + "</soap:Envelope>\n";		
		// Content-Length is counted in UTF-8 bytes to match the writer's encoding; for example,
		// "é" is one char but two bytes.
		int xmllen = txdata.getBytes(StandardCharsets.UTF_8).length;
		
// writes debug file
		BufferedWriter bw = null; 
		FileWriter     fw = null; 
		
		// Any failure opening the debug file is swallowed, which leaves bw null, so the request is
		// still sent but without a log.
		if(m_sDebugFile !=null){

			try {
								
				File cfgFile   = new File(m_sDebugFile);
				if (!cfgFile.exists()) {
					cfgFile.createNewFile();
				}			
				fw = new FileWriter(cfgFile.getAbsoluteFile());
				bw = new BufferedWriter(fw);
			} catch (Exception e) {
				// do nothing
			}
		}
		
		try 
		{			
			// Autoflush is on, so each println pushes its line to the socket immediately.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(m_socket.getOutputStream(), StandardCharsets.UTF_8), true);
			
			temp = "POST " + this.WebServicePath + " HTTP/1.1";
			pw.println(temp);				
			if(bw !=null)bw.write(temp + "\n");;
			
			temp = "Host: " + this.Server + ":" + Port; 
			pw.println(temp);
			if(bw !=null)bw.write(temp + "\n");;
			
			if(getCompressed()){
				
				pw.println("Accept-Encoding: gzip");
				if(bw !=null)bw.write("Accept-Encoding: gzip" + "\n");;
			}
			
			pw.println("Content-Type: text/xml; charset=utf-8");
			if(bw !=null)bw.write("Content-Type: text/xml; charset=utf-8" + "\n");;
			
			temp = "Content-Length: " + Integer.toString(xmllen);
			pw.println(temp);
			if(bw !=null)bw.write(temp + "\n");;
			
			temp = "SOAPAction: " + "\"" + this.SoapAction + "\"";
			pw.println(temp);
			if(bw !=null)bw.write(temp + "\n");;
			
			// The empty line ends the HTTP header block before the body.
			pw.println();
			
			pw.println(txdata);
			if(bw !=null) bw.write("\n");;
			if(bw !=null) bw.write(txdata);

			pw.println();

			if(bw !=null) bw.close();
			
			return processResponse(nTimeoutSeconds);
			
		} catch (Exception e) {
			
			try {if(bw !=null) bw.close();} catch (Exception ee) {}
			closeSocket("sendRequest");
			return ("\nError: " + e.getLocalizedMessage());
		}		
	}
		
	
	/**
	 * Holds the outputs of getXML_length: the header size including the final CRLFCRLF, and the
	 * declared body length.
	 */
	protected class Lengths
	{
		public int m_HeaderLen = 0;
		public int m_nXML_Len  = 0;
	}
	

	protected abstract String processResponse(int nTimeout);	
	
	/**
	 * Finds the end of the HTTP header and reads its Content-Length value.
	 */
	protected boolean getXML_length(byte[] buffer, Lengths lengths)
	{
		lengths.m_HeaderLen = 0;
		lengths.m_nXML_Len = 0;
		
		// Looks for the first CR LF CR LF. If it starts at index 100, the header length is 104.
		// The i + 3 check keeps the lookahead inside the buffer.
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == 0x0D) {
				if ((i + 3 < buffer.length)
						&& (buffer[i + 1] == 0x0A) && (buffer[i + 2] == 0x0D)
						&& (buffer[i + 3] == 0x0A)) {
					lengths.m_HeaderLen = i + 4;
					break;
				}
			}
		}

		if (lengths.m_HeaderLen == 0) {
			return false;
		}

		String sHeader = new String(buffer, 0, lengths.m_HeaderLen);
		int pos = sHeader.indexOf("Content-Length: ");
		// The match is case-sensitive, and a match at index 0 is not accepted. The 16 skips the
		// label. For "Content-Length: 512\r\nServer: x", getLength keeps "512". If no digits
		// follow, parseInt throws and the method returns false.
		if (pos > 0) {
			pos += 16;
			String sLength = getLength(sHeader.substring(pos, lengths.m_HeaderLen - 4));
			try {
				lengths.m_nXML_Len = Integer.parseInt(sLength);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	

	/**
	 * Encodes the XML special characters of a text value.
	 */
	private static String escapeXml(String value)
	{
		// A null value stays null, so String.format writes the text "null" into the element.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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

	/**
	 * Returns the leading run of digits of the given string.
	 */
	private String getLength(String str)
	{		
		// If every character is a digit, the whole string is returned; an empty string returns an
		// empty string.
		int endPos = str.length();
		
		for(int i=0; i< str.length(); i++)
		{			
			char c = str.charAt(i);
			if(c < '0' || c > '9'){
				
				endPos = i;
				break;
			}
		}
		return str.substring(0, endPos);
	}

	
	public String toString(){
		
		// Lists the connection settings and each parameter as CRLF-separated lines, leaving out a
		// parameter named exactly "sPassword".
		String szBody = String.format("===\r\nServer:%s\r\nPort:%d\r\nWebPath:%s\r\nSoapAction:%s\r\nMethod:%s\r\n", Server, Port, WebServicePath, SoapAction, MethodName);
		for(int i=0; i<ParamNames.size(); i++){
			if(!ParamNames.elementAt(i).equals("sPassword")){
				szBody += String.format("%s = %s\r\n", ParamNames.elementAt(i), ParamData.elementAt(i));
			}			
		}
		return szBody + "===";
	}

	/**
	 * Passing null turns the request log off.
	 */
	public void setDebugFile(String sDebugFile){
	
		m_sDebugFile = sDebugFile;
	}
}
