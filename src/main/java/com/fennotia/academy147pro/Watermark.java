/*
 * Builds watermark text from a template by replacing percent codes with live values. These are a
 * masked counter code for the document, the date, the time, a device ID, the build host, a line
 * break, the first Google account name, the document ID and name, and the Android and app
 * versions. expand must be called with a Context before getFullText returns anything but "", and
 * it also rewrites the stored template so its codes are upper case. The public placement,
 * page-range and colour fields are only initialised here, with colour defaulting to a translucent
 * grey.
 */
package com.fennotia.academy147pro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import java.util.Calendar;

public class Watermark
    {
    private String m_sWatermark;
    private int m_nDocID;
    private String m_sDocName;

    public int m_nType;
    public int m_nDirection;
    public int m_nHor;
    public int m_nVert;
    public int m_nStartPage;
    public int m_nEndPage;
    public int m_nColor;

    private String m_sFullText;

    private Watermark()
        {
        m_sWatermark = "";
        m_nDocID = 0;
        m_sDocName = "";

        m_nType = 0;
        m_nDirection = 0;
        m_nHor = 0;
        m_nVert = 0;
        m_nStartPage = 0;
        m_nEndPage = 0;
        // Alpha 70 of 255 makes the grey about 27% opaque.
        m_nColor = Color.argb(70, 128, 128, 128);

        m_sFullText = null;
        }

    public Watermark( String sWatermark, int nDocID, String sDocName )
        {
        m_sWatermark = sWatermark;
        m_nDocID = nDocID;
        m_sDocName = sDocName;

        m_nType = 0;
        m_nDirection = 0;
        m_nHor = 0;
        m_nVert = 0;
        m_nStartPage = 0;
        m_nEndPage = 0;
        m_nColor = Color.argb(70, 128, 128, 128);

        m_sFullText = null;
        }

    public void expand(Context context)
        {
        String sCode = "";
        int nStart = 0;
        int nPercentIndex;
        String s;

        // upper-case every "%x" placeholder code
        do
            {
            nPercentIndex = m_sWatermark.indexOf('%', nStart);
            if (nPercentIndex >= 0)
                {
                // Takes the "%" and the character after it and upper-cases them, so "%d" and "%D"
                // mean the same; for example, "Due %d%|by %u" becomes "Due %D%|by %U".
                s = m_sWatermark.substring(nPercentIndex, nPercentIndex + 2).toUpperCase();
                sCode += m_sWatermark.substring(nStart, nPercentIndex);
                sCode += s;
                nStart = nPercentIndex + 2;
                }
            }
        while (nPercentIndex >= 0);

        // Copies the text after the last code, which the loop alone would drop.
        if (nStart < m_sWatermark.length())
            sCode += m_sWatermark.substring(nStart);

        m_sWatermark = sCode;

        Calendar cal = Calendar.getInstance();

        // sTemp collects the replacements while sCode is reused as a scratch value; the presence
        // checks below test the upper-cased template.
        String sTemp = sCode;

        DocumentCounters counters;

        if (sCode.indexOf("%A") != -1)
            {
            counters = DocumentDB_New.getCounters (context, m_nDocID);

            // If no counters exist for the document, expand returns early and m_sFullText stays
            // null, so getFullText gives "".
            if (counters == null) return;

            sCode = counters.getCode();

            // partially mask the code
            if (sCode.length() > 3 && sCode.length() < 9)
                sCode = "***" + sCode.substring(3);
            else if (sCode.length() >= 9)
                sCode = sCode.substring(0, 3) + "***" + sCode.substring(6);

            sTemp = sTemp.replace("%A", sCode);
            }

        if (m_sWatermark.indexOf("%D") != -1)
            {
            // Calendar.MONTH counts from 0, so the +1 makes March print as 03.
            sCode = String.format("%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

            sTemp = sTemp.replace("%D", sCode);
            }

        if (m_sWatermark.indexOf("%T") != -1)
            {
            // Uses the 24-hour clock, zero-padded, for example 09:05:07.
            sCode = String.format("%02d:%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            sTemp = sTemp.replace("%T", sCode);
            }

        if (m_sWatermark.indexOf("%I") != -1)
            {
            sCode = JavelinGlobal.getUniquePsuedoID(context);
            sTemp = sTemp.replace("%I", sCode);
            }

        if (m_sWatermark.indexOf("%M") != -1) sTemp = sTemp.replace("%M", android.os.Build.HOST);

        // In "%|" the "|" has no case, so the upper-casing pass leaves this code unchanged.
        if (m_sWatermark.indexOf("%|") != -1) sTemp = sTemp.replace("%|", "\n");
        if (m_sWatermark.indexOf("%U") != -1)
            {
            try
                {
                AccountManager manager = AccountManager.get(context);
                if (manager != null)
                    {
                    Account[] accounts = manager.getAccountsByType("com.google");

                    // Only the first Google account is used; if there is none, or an exception is
                    // thrown, %U is replaced by an empty string.
                    if (accounts != null && accounts.length > 0)
                        sTemp = sTemp.replace("%U", accounts[0].name);
                    else
                        sTemp = sTemp.replace("%U", "");
                    }
                }
            catch (Exception e)
                {
                sTemp = sTemp.replace("%U", "");
                }

            }

        if (m_sWatermark.indexOf("%C") != -1)
            sTemp = sTemp.replace("%C", String.valueOf(m_nDocID));

        if (m_sWatermark.indexOf("%F") != -1) sTemp = sTemp.replace("%F", m_sDocName);
        if (m_sWatermark.indexOf("%V") != -1) sTemp = sTemp.replace("%V", JavelinGlobal.getAndroidVersion());

        if (m_sWatermark.indexOf("%J") != -1) sTemp = sTemp.replace("%J", JavelinGlobal.getJavelinVersion(context));

        m_sFullText = sTemp;
        }

    public String getFullText()
        {
        // Returns "" until expand has completed.
        if (m_sFullText == null) return "";

        return m_sFullText;
        }

    }
