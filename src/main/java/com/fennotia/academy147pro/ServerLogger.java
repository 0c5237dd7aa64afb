/*
 * Reads the reply to a web-service call from the socket held by its base class and pulls the
 * AuthRemovedResponse and sError values out of the XML text. processResponse reads in 10 KB chunks
 * and uses the first chunk to get header and XML lengths through getXML_length. It reports length
 * and progress to an optional listener and stops at the expected size, end of stream, cancellation
 * or timeout. Raw bytes are gathered and decoded as UTF-8 only at the end. The error text is kept
 * in m_sError and returned, and the parsed result is kept in m_sResult for getResult.
 */
package com.fennotia.academy147pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ServerLogger extends WebServiceCaller
    {
        private String m_sResult = "";
        private String m_sError = "";

    public String getResult()
        {
        return m_sResult;
        }

    public String getError()
        {
        return m_sError;
        }

        protected String processResponse( int nTimeout )
            {
            String sResult = "";

            int bufferSize = 1024*10;
            byte[] buffer = new byte[bufferSize];

            InputStream is;

            Lengths lens = new Lengths();
            boolean bReturningResponse;
            boolean bTimedOut;
            boolean bCanceled = false;

            long lStartMS = System.currentTimeMillis();
            int nReadBytes = 0;
            StringBuilder sb = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try
                {
                is = m_socket.getInputStream();

                long lTotalReceived = 0;
                bReturningResponse = false;
                bTimedOut = false;

                while (true)
                    {
                    nReadBytes = is.read(buffer, 0, bufferSize);

                    // At end of stream nReadBytes stays -1, which the checks after the loop report
                    // as a socket reading error even if some data had already arrived.
                    if (nReadBytes == -1) break;

                    if (!bReturningResponse)
                        {
                        bReturningResponse = getXML_length( buffer, lens );
                        // If the first chunk yields no lengths, reading stops and the branch for a
                        // failed length parse is taken after the loop.
                        if (!bReturningResponse) break;

                        if (m_listener != null)
                            m_listener.Length( lens.m_HeaderLen, lens.m_nXML_Len );
                        }

                    // decoded once all has arrived, so a character split between reads stays whole
                    bytes.write(buffer, 0, nReadBytes);
                    lTotalReceived += nReadBytes;

                    if (m_listener != null)
                        {
                        // Progress is bytes received over header plus XML length; for example,
                        // 5120 of 20480 gives 0.25. The listener returns true to cancel.
                        float f = (float)lTotalReceived / (lens.m_HeaderLen + lens.m_nXML_Len);
                        bCanceled = m_listener.Progress( f );
                        if (bCanceled) break;
                        }

                    // Reading stops once the expected total has arrived, so the server need not
                    // close the connection.
                    if (lTotalReceived >= (lens.m_HeaderLen + lens.m_nXML_Len)) break;
                    // nTimeout is in seconds and is checked only after a read returns, so a read
                    // that blocks is not cut short by this test.
                    if ( (System.currentTimeMillis() - lStartMS) > nTimeout*1000)
                        { bTimedOut = true; break; }
                    }

                sb.append(bytes.toString("UTF8"));
                m_socket.close();
                }
            catch( Exception e )
                {
                // On any exception the listener gets a completion carrying the error text, and the
                // bare exception message is returned without setting m_sError.
                closeSocket("processResponse");
                if (m_listener != null)
                    m_listener.DownloadComplete("", "", "Error: " + e.getLocalizedMessage() );

                return e.getLocalizedMessage();
                }

            // The order decides which message wins when several flags are set: timeout first, then
            // end of stream, then a failed length parse, then cancellation.
            if (bTimedOut)
                sResult = "\nError: response timed out.";
            else if (nReadBytes == -1)
                sResult = "\nError: Socket reading error.";
            else if (!bReturningResponse)
                sResult = "\nError: Unable to decrypt song";
            else if (bCanceled)
                sResult = "\nError: Interrupted by user.";
            else
                {
                sResult = getResponse( sb.toString(), lens);
                }

            m_sError = sResult;
            return sResult;
            }

        private String getResponse(String strResponse, Lengths lens )
            {
            String sError = "";

            try
                {
                // m_sResult takes the inner text of AuthRemovedResponse, including any nested
                // tags, and the sError text becomes the return value; "" means the tag is absent
                // or empty.
                m_sResult = getString(strResponse, "AuthRemovedResponse");
                sError = getString( strResponse, "sError" );
                }
            catch(Exception e){ sError = "ERROR white getting response: " + e.getLocalizedMessage(); }

            return sError;
            }

        // returns the text between <sToken> and </sToken>, or "" if not found
        private String getString( String sXML, String sToken )
            {
            int nIndex, nEnd;

            String sStart = "<" + sToken + ">";
            String sEnd = "</" + sToken + ">";

            nIndex = sXML.indexOf( sStart );
            if (nIndex < 0) return "";

            // The end tag is searched from the start tag onward, so the first closing tag ends the
            // value; for example, "<a><b>x</b></a>" with token "b" gives "x".
            nEnd = sXML.indexOf( sEnd, nIndex );
            if (nEnd < 0) return "";

            return sXML.substring( nIndex + sStart.length(), nEnd );
            }

    }// class
