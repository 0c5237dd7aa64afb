/*
 * Runs the authorisation-removed report off the main thread, taking a document ID and a
 * description as its first two arguments. JavelinGlobal.advancedComms picks between a KSOAP call
 * and a hand-built ServerLogger request. Both paths return failures as a message instead of
 * throwing, and onPostExecute ignores the result.
 */
package com.fennotia.academy147pro;

import android.os.AsyncTask;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Reports a removed authorisation (document ID and description) to the server
 * in the background.
 */
public class ServerLogTask extends AsyncTask<String, String, String>
    {
    @Override
    protected String doInBackground(String... arg0)
        {
        // Callers must pass at least two strings; fewer throws ArrayIndexOutOfBoundsException on
        // the background thread.
        String sDocID = arg0[0];
        String sDesc = arg0[1];

        String sResult = "";
        if (JavelinGlobal.advancedComms())
            sResult = doUnAuthoriseKSOAP( sDocID, sDesc );
        else
            sResult = doUnAuthoriseStandard( sDocID, sDesc );

        return sResult;
        }

    private String doUnAuthoriseStandard(String sDocID, String sDesc)
        {
        ServerLogger sl = new ServerLogger();

        sl.Server = JavelinGlobal.getServer();
        sl.MethodName = "AuthRemoved";
        sl.XmlNamespace = JavelinGlobal.getXmlNamespace();
        sl.WebServicePath = JavelinGlobal.getWebServicePath();
        // The SOAP action is the namespace and the method name joined with nothing between them,
        // so namespace "ns/" gives "ns/AuthRemoved".
        sl.SoapAction = JavelinGlobal.getXmlNamespace() + sl.MethodName;

        sl.AddParameter("nDocID", sDocID);
        sl.AddParameter("sDesc", sDesc);

        String sResult;

        try
            { sResult = sl.sendRequest(); } // send the request and get the response
        catch (Exception e)
            { sResult = e.getLocalizedMessage(); }

        return sResult;

        }

    private String doUnAuthoriseKSOAP( String sDocID, String sDesc )
        {
        String sNameSpace = JavelinGlobal.getXmlNamespace();
        String sFullWebServicePath = JavelinGlobal.getFullWebServicePathKSOAP();

        SoapObject request = new SoapObject(sNameSpace, "AuthRemoved");

        request.addProperty("nDocID", sDocID);
        request.addProperty("sDesc", sDesc);

        SoapSerializationEnvelope envelope = KsoapUtils.getSoapSerializationEnvelope(request);
        // The transport timeout argument is 1000*60 = 60000.
        HttpTransportSE ht = KsoapUtils.getHttpTransportSE(sFullWebServicePath, (1000*60));

        String sResult = "";

        try
            {
            ht.call(sNameSpace + "AuthRemoved", envelope);
            // The response is read so that a SOAP fault is raised as an exception; on success
            // sResult stays "", so an empty string means success on this path.
            envelope.getResponse();
            }
        catch(Exception e) {sResult = "ERROR: " + e.getLocalizedMessage(); }

        return sResult;
        }

    @Override
    protected void onPostExecute(final String result)
        {

        }

    }
