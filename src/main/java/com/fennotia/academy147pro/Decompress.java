/*
 * Streams each zip entry into a file below the target folder, creating parent folders as needed,
 * and reports the outcome as a boolean. Any exception while opening, reading or writing ends the
 * run and returns false, and files written up to that point stay on disk.
 */
package com.fennotia.academy147pro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded zip catalog into a folder. Entries whose names would leave the folder are
 * skipped.
 */
public class Decompress
{
	private String m_sZipFile;
	private String m_sLocation;

	public Decompress(String sZipFile, String sLocation)
	{
		m_sZipFile = sZipFile;
		m_sLocation = sLocation;
	}

	public boolean unzip()
	{
		try
		{
			// The trailing separator makes the prefix test accept only paths inside the folder, so
			// an entry resolving into a sibling such as "books2" beside "books" fails it.
			String sBase = new File(m_sLocation).getCanonicalPath() + File.separator;
			ZipInputStream zin = new ZipInputStream(new FileInputStream(m_sZipFile));
			try
			{
				byte[] buffer = new byte[16384];
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null)
				{
					File f = new File(m_sLocation, ze.getName());
					if (!f.getCanonicalPath().startsWith(sBase))
						continue;

					if (ze.isDirectory())
					{
						f.mkdirs();
						continue;
					}

					f.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(f);
					int n;
					while ((n = zin.read(buffer)) > 0)
						out.write(buffer, 0, n);
					out.close();
					zin.closeEntry();
				}
			}
			finally
			{
				zin.close();
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
