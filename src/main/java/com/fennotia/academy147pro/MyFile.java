/*
 * Captures a snapshot of one file-system entry when it is built: its path, a name taken from
 * JavelinFiles.getFileName, its modification time and, for anything that is not a directory, its
 * size in bytes. Nothing is read again afterwards, so every accessor reports the state at
 * construction time. lastModified, getLength and getDetails turn the stored numbers into display
 * text using the two shared static formatters.
 */
package com.fennotia.academy147pro;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class MyFile
{
	public static SimpleDateFormat m_sdf            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static NumberFormat    numberFormat     = new DecimalFormat("#,###.000");
    private static final long      MEGA_BYTE        = 1024L * 1024L;
	
	private String m_sPath         = null;
	private String m_sFileName     = null;
	private boolean m_bDir         = false;
	private long m_lastModified    = 0L;
	/**
	 * Stays 0 for directories, because neither constructor reads a length for them.
	 */
	private double m_length        = 0;
	
	public MyFile(String sPath)
	{
		m_sPath = sPath;
		m_sFileName = JavelinFiles.getFileName(sPath);
		
		File f = new File(sPath);
		
		m_lastModified = f.lastModified();
		m_bDir = f.isDirectory();
		
		if (!m_bDir)
		{
			m_length = f.length();
		}
	}
	
	/**
	 * Takes the directory flag from the caller instead of asking the file system, so passing true
	 * keeps the length at 0 even for a regular file.
	 */
	public MyFile(String sPath, boolean bDir)
	{
		m_sPath = sPath;
		m_sFileName = JavelinFiles.getFileName(sPath);

		m_bDir = bDir;
		
		File f = new File(sPath);
		m_lastModified = f.lastModified();
		
		if (!m_bDir)
		{
			m_length = f.length();
		}
	}
	
	public String path()
	{
		return m_sPath;
	}
	
	public String fileName()
	{
		return m_sFileName;
	}
	
	public boolean isDir()
	{
		return m_bDir;
	}
	
	public String lastModified()
	{
		// The long is formatted as epoch milliseconds with the shared pattern; File.lastModified
		// gives 0 for a missing path, which prints as the epoch instant in local time.
		return m_sdf.format(m_lastModified);
	}
	
	public String getLength()
	{
		String sLength = "";
		
        // Example: 1536 bytes is not below 1024 but is below MEGA_BYTE, so it is divided to 1.5
        // and printed as "1.500 kB"; 500 bytes prints as "500 bytes".
        if (m_length < 1024)
        {
            sLength = String.format("%d bytes", (long)m_length);
        }
        else if (m_length < MEGA_BYTE)
        {
        	sLength = numberFormat.format(m_length / 1024.0) + " kB"; 
        }
        else
        {
        	sLength = numberFormat.format(m_length / MEGA_BYTE) + " MB"; 
        }
		
		return sLength;
	}
	
	public long lastModified_long()
	{
		return m_lastModified;
	}
	
	public double fileLength()
	{
		return m_length;
	}
	
	public String getDetails()
	{
        StringBuilder sb = new StringBuilder();
       
		sb.append(lastModified());
		sb.append("    ");
		sb.append(getLength());
		
		return sb.toString();
	}
}
