/*
 * Runs one authorisation request off the UI thread, taking five string parameters in a fixed
 * order: document ID, OS ID, disk ID, code and version. doInBackground logs the inputs with the
 * code masked, then uses JavelinGlobal.advancedComms to pick one of two transports: an
 * Authorisator call or a ksoap2 SOAP call. Both call the Auth_O method with the same five
 * properties. Results reach the caller through the DownloadListener given to setDLListener, which
 * has to be set before execute because the background thread reads it.
 */
package com.fennotia.academy147pro;

import android.os.AsyncTask;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Handles the different tasks of authorisation
 * @category Security
 *
 */
public class AuthorisationTask extends AsyncTask< String, String, String>
{

	/**
	 * Called from the background thread by both transports; if it is left null, results are only
	 * logged.
	 */
	DownloadListener m_downloadListener = null;
	
	
	@Override
	protected String doInBackground(String... aParams)
	{
		String sRet = "";
		
		String sDocID = aParams[0];
		String sOSID  = aParams[1];
		String sDiskID = aParams[2];
		String sCode= aParams[3];
		String sVersion = aParams[4];

		JavelinLogger.writeLine("Authorization start");
		JavelinLogger.writeLine("DocID: "+sDocID);
		JavelinLogger.writeLine("OSID: "+sOSID);
		JavelinLogger.writeLine("DiskID: "+sDiskID);
		// the authorisation code itself is not written to the log
		JavelinLogger.writeLine("Code: ****");
		JavelinLogger.writeLine("Ver: "+sVersion);
		
		if (JavelinGlobal.advancedComms())
			sRet = authoriseKSOAP(sDocID,sOSID,sDiskID,sCode,sVersion);
		else
			sRet = authoriseStandard(sDocID,sOSID,sDiskID,sCode,sVersion);
		
		return sRet;
	}

	private String authoriseStandard(String sDocID,String sOSID,String sDiskID,String sCode,String sVersion)
	{
		String sRet ="";
		Authorisator au = new Authorisator();
		JavelinLogger.writeLine("Standard Comms");
		
		au.Server = JavelinGlobal.getServer(); 
		au.MethodName = "Auth_O";                   
		au.XmlNamespace = JavelinGlobal.getXmlNamespace();
		au.WebServicePath = JavelinGlobal.getWebServicePath();
		au.SoapAction = JavelinGlobal.getXmlNamespace()+"Auth_O";
		au.setListener(m_downloadListener);

		au.AddParameter("s1", sOSID);
	 	au.AddParameter("dw1", sDiskID);
	  	au.AddParameter("dw2", sDocID);
		au.AddParameter("sCode",sCode);
		au.AddParameter("sVersion", sVersion);

	   		    	 

		sRet = null;
		try
		{
			sRet = au.sendRequest();	
			JavelinLogger.writeLine("Response: "+sRet);
		}
		catch (Exception e) 
		{
			// An exception's localized message becomes the task's result and is logged.
			sRet = e.getLocalizedMessage();
			JavelinLogger.writeLine("ERROR: "+e.toString());
		}
		
		return sRet;
	}
	
	
	
	
	private String authoriseKSOAP(String sDocID,String sOSID,String sDiskID,String sCode,String sVersion)
	{
		String sRet ="";
		
		String sXmlNamespace = JavelinGlobal.getXmlNamespace();
		String sURL = JavelinGlobal.getFullWebServicePathKSOAP(); 

		JavelinLogger.writeLine("KSOAP authorization");
		// Timeout in milliseconds passed to the transport; 60000 ms is one minute.
		int DOC_TIMEOUT = 60000;
		
	    // Create request
		SoapObject rpc = new SoapObject(sXmlNamespace,"Auth_O");
		rpc.addProperty("s1", sOSID);
		rpc.addProperty("dw1", sDiskID);
		rpc.addProperty("dw2", sDocID);
		rpc.addProperty("sCode", sCode);
		rpc.addProperty("sVersion", sVersion);

		
		SoapSerializationEnvelope envelope = KsoapUtils.getSoapSerializationEnvelope(rpc);
        HttpTransportSE transportSE = KsoapUtils.getHttpTransportSE(sURL,DOC_TIMEOUT);
		
		//Make the call
		try
		{
			transportSE.call(sXmlNamespace+"Auth_O", envelope);
			Object objResponse = envelope.getResponse();
			// The shape of the response decides the outcome. Two primitives are passed on as the
			// hash and error with an empty result, three elements as the result and hash with an
			// empty error. Any other count, or a response that is not a Vector, falls through to
			// the error report below.
			if (objResponse instanceof Vector<?>)
			{
				Vector<?> vResponse = (Vector<?>) objResponse;
				if (vResponse.size() == 2)
				{
					
					SoapPrimitive sp1 = (SoapPrimitive) vResponse.get(0);
					SoapPrimitive sp2 = (SoapPrimitive) vResponse.get(1);

					sRet = "";
					JavelinLogger.writeLine("ERROR: "+sp1.toString()+"   "+sp2.toString());
					if (m_downloadListener != null)
						m_downloadListener.DownloadComplete("", sp1.toString(), sp2.toString());
					
					// Returns early because the listener has already been called, so the error
					// path below does not call it a second time.
					return "OK";
				}
				else if (vResponse.size() == 3)
				{
					JavelinLogger.writeLine("Authorisation successful");
					
					SoapPrimitive sp1 = (SoapPrimitive) vResponse.get(0);
					SoapPrimitive sp2 = (SoapPrimitive) vResponse.get(1);
					SoapObject soPages =  (SoapObject) vResponse.get(2);
						
					sRet = "";
					if (m_downloadListener != null)
					{
						m_downloadListener.DownloadComplete(sp1.toString(), sp2.toString(), "");
					}
					
					return "OK";
				}
				else
				{
					sRet = "ERROR: Unable to authorize document";
				}
			}
		}
		catch (Exception e)
		{
			sRet = "ERROR: "+e.getLocalizedMessage();
			JavelinLogger.writeLine("ERROR: "+e.toString());
		}
		
		// Reached on a wrong element count, a non-Vector response or an exception; the listener
		// gets an empty result and hash with sRet as the error, which is empty for a non-Vector
		// reply.
		if (m_downloadListener != null)
		{
			m_downloadListener.DownloadComplete("","",sRet);
		}

		JavelinLogger.writeLine("ERROR RESPONSE: "+sRet);
		 
		return sRet;
	}	
	
	
	public void setDLListener(DownloadListener dlListener)
    {
		m_downloadListener = dlListener;
    }

	
	
}
