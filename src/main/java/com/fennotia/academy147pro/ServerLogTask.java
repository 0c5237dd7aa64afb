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
    /**
     * arg0 must hold at least two values: the document ID, then the description.
     */
    @Override
    protected String doInBackground(String... arg0)
        {
        String s1 = arg0[0];
        String s2 = arg0[1];

        String sResult = "";
        // advancedComms picks the ksoap2 transport over the ServerLogger socket call.
        boolean bAdvancedComms = JavelinGlobal.advancedComms();

        if (bAdvancedComms)
            sResult = doUnAuthoriseKSOAP( s1, s2 );
        else
            sResult = doUnAuthoriseStandard( s1, s2 );

        return sResult;
        }

    private String doUnAuthoriseStandard(String s1, String s2)
        {
        ServerLogger sl = new ServerLogger();

        sl.Server = JavelinGlobal.getServer();
        sl.MethodName = "AuthRemoved";
        sl.XmlNamespace = JavelinGlobal.getXmlNamespace();
        sl.WebServicePath = JavelinGlobal.getWebServicePath();
        sl.SoapAction = JavelinGlobal.getXmlNamespace() + sl.MethodName;

        sl.AddParameter("nDocID", s1);
        sl.AddParameter("sDesc", s2);

        String sResult;

        try
            { sResult = sl.sendRequest(); } // send the request and get the response
        catch (Exception e)
            { sResult = e.getLocalizedMessage(); }

        return sResult;

        }

    private String doUnAuthoriseKSOAP( String s1, String s2 )
        {
        String sNameSpace = JavelinGlobal.getXmlNamespace();
        String sFullWebServicePath = JavelinGlobal.getFullWebServicePathKSOAP();

        SoapObject request = new SoapObject(sNameSpace, "AuthRemoved");

        request.addProperty("nDocID", s1);
        request.addProperty("sDesc", s2);

        SoapSerializationEnvelope envelope = KsoapUtils.getSoapSerializationEnvelope(request);
        // The timeout argument is 1000*60 = 60000.
        HttpTransportSE ht = KsoapUtils.getHttpTransportSE(sFullWebServicePath, (1000*60));

        String sResult = "";

        try
            {
            ht.call(sNameSpace + "AuthRemoved", envelope);
            // The response value is discarded. Success returns "", and only failures return text
            // starting "ERROR: ".
            envelope.getResponse();
            }
        catch(Exception e) {sResult = "ERROR: " + e.getLocalizedMessage(); }

        return sResult;
        }

    /**
     * The result is not used.
     */
    @Override
    protected void onPostExecute(final String result)
        {

        }

    }
