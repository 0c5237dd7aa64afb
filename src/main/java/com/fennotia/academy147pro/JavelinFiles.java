package com.fennotia.academy147pro;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers on paths, the document home folder and the .drmz header.
 */
public class JavelinFiles
{
	private static final String DRMZ_MAGIC = "DRMZ";
	private static File m_specialFolder = null;

	public static String drmz()
	{
		return "drmz";
	}

	public static String drmx()
	{
		return "drmx";
	}

	/**
	 * Name of the product, which is also the name of the document home folder.
	 */
	public static String getProductName()
	{
		return "Academy 147";
	}

	/**
	 * Preference key of the device ID check.
	 */
	public static String names()
	{
		return "jid_check";
	}

	/**
	 * Internal file of the device ID check.
	 */
	public static String namey()
	{
		return "jid_check.bin";
	}

	public static String copyright()
	{
		return "Copyright \u00a9 Fennotia. All rights reserved.";
	}

	public static String getDocumentHomeDirectoryName()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getProductName();
	}

	public static File getDocumentHomeDirectory()
	{
		File f = new File(getDocumentHomeDirectoryName());
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	/**
	 * The public Download folder, offered beside the home folder's own ones; null when there is
	 * none. Looked up again when bRefresh is set.
	 */
	public static File getSpecialFolder(boolean bRefresh)
	{
		if (m_specialFolder == null || bRefresh)
		{
			File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			m_specialFolder = (f != null && f.isDirectory()) ? f : null;
		}
		return m_specialFolder;
	}

	/**
	 * Folders the browser does not show: hidden ones, such as the temp folder.
	 */
	public static boolean is_sys_path(String sName)
	{
		return sName.startsWith(".");
	}

	public static File getTempDirectory()
	{
		File f = new File(getDocumentHomeDirectoryName() + "/.temp");
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	public static void deleteTempFiles()
	{
		File[] files = getTempDirectory().listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	/**
	 * Where an unscrambled document is written.
	 */
	public static String getInternalFile()
	{
		return getTempDirectory().getAbsolutePath() + "/document.pdf";
	}

	public static String getFileName(String sPath)
	{
		return sPath.substring(sPath.lastIndexOf('/') + 1);
	}

	public static String getFilePath(String sPath)
	{
		int n = sPath.lastIndexOf('/');
		return n < 0 ? "" : sPath.substring(0, n);
	}

	/**
	 * Extension without the dot, "" when the name has none.
	 */
	public static String getFileExtension(String sPath)
	{
		String sName = getFileName(sPath);
		int n = sName.lastIndexOf('.');
		return n < 0 ? "" : sName.substring(n + 1);
	}

	public static String getFullFileNameWithoutExtension(String sPath)
	{
		int nExt = getFileExtension(sPath).length();
		return getFileName(sPath).lastIndexOf('.') < 0 ? sPath : sPath.substring(0, sPath.length() - nExt - 1);
	}

	public static String getFileNameWithoutPathAndExtension(String sPath)
	{
		return getFileName(getFullFileNameWithoutExtension(sPath));
	}

	public static boolean fileExists(String sPath)
	{
		return new File(sPath).exists();
	}

	/**
	 * Copies the stream into the file and closes it. An existing file is kept unless bReplace is set.
	 */
	public static boolean copy(InputStream in, String sDest, boolean bReplace) throws IOException
	{
		try
		{
			if (!bReplace && fileExists(sDest))
				return false;

			OutputStream out = new FileOutputStream(sDest);
			try
			{
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
			return true;
		}
		finally
		{
			in.close();
		}
	}

	public static boolean copyFile(File src, File dest)
	{
		try
		{
			return copy(new FileInputStream(src), dest.getAbsolutePath(), true);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Renames a file when it exists, replacing the target.
	 */
	public static boolean rename(String sFrom, String sTo)
	{
		File f = new File(sFrom);
		if (!f.exists())
			return false;
		File to = new File(sTo);
		if (to.exists() && !to.equals(f))
			to.delete();
		return f.renameTo(to);
	}

	/**
	 * A catalog is its folder and the XML beside it: both take the new name.
	 */
	public static boolean renameCatalog(File dir, String sNewName)
	{
		String sParent = dir.getParent();
		rename(dir.getAbsolutePath() + ".xml", sParent + "/" + sNewName + ".xml");
		return dir.renameTo(new File(sParent, sNewName));
	}

	public static boolean write(byte[] data, String sPath)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(sPath);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * The whole file, or null with the reason in sError.
	 */
	public static byte[] readBinary(String sPath, StringBuilder sError)
	{
		File f = new File(sPath);
		return readBinary(sPath, (int)f.length(), sError);
	}

	/**
	 * The first nLength bytes of the file, or null.
	 */
	public static byte[] readBinary(String sPath, int nLength)
	{
		return readBinary(sPath, nLength, new StringBuilder());
	}

	private static byte[] readBinary(String sPath, int nLength, StringBuilder sError)
	{
		try
		{
			DataInputStream in = new DataInputStream(new FileInputStream(sPath));
			try
			{
				byte[] data = new byte[nLength];
				in.readFully(data);
				return data;
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			sError.append(e.getLocalizedMessage());
			return null;
		}
	}

	public static void deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
			{
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		dir.delete();
	}

	public static void deleteCatalog(File dir)
	{
		deleteDirectory(dir);
		new File(dir.getAbsolutePath() + ".xml").delete();
	}

	/**
	 * A catalog is a folder with a same-named XML file beside it.
	 */
	public static boolean isDirectoryACatalog(String sDir)
	{
		return new File(sDir).isDirectory() && fileExists(sDir + ".xml");
	}

	/**
	 * Whether a downloaded file is an HTML page (an error page served instead of the document).
	 */
	public static boolean isHTML(String sPath)
	{
		byte[] head = readBinary(sPath, (int)Math.min(512, new File(sPath).length()));
		if (head == null)
			return false;
		String s = new String(head).trim().toLowerCase();
		return s.startsWith("<!doctype html") || s.contains("<html");
	}

	public static boolean isDRMZ(File file)
	{
		return getFileExtension(file.getName()).toLowerCase().equals(drmz());
	}

	/**
	 * Reads the header of a .drmz file; null when the file is not one.
	 *
	 * The format, big-endian: the magic "DRMZ"; int header length (nOffset); int document ID;
	 * int start date and int expiry date (yyyyMMdd); int days valid after authorisation (0: the
	 * expiry date applies); int opening count (-1: unlimited); int pages to print; int printing
	 * count; the document name and the watermark text (each a 2-byte length and modified UTF-8,
	 * as DataOutputStream.writeUTF writes them). From nOffset on comes the PDF in 16 KB blocks,
	 * each scrambled by Encryption.scrambleData(block, 0), the last one only as long as what is
	 * left.
	 */
	public static DocInfo getHeader(String sPath)
	{
		File f = new File(sPath);
		try
		{
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try
			{
				byte[] magic = new byte[4];
				in.readFully(magic);
				if (!DRMZ_MAGIC.equals(new String(magic, "US-ASCII")))
					return null;

				DocInfo info = new DocInfo();
				info.nOffset         = in.readInt();
				info.dwDocID         = in.readInt();
				info.dwStartDate     = in.readInt();
				info.dwExpiryDate    = in.readInt();
				info.nExpiresAfter   = in.readInt();
				info.dwOpeningCount  = in.readInt();
				info.dwPagesToPrint  = in.readInt();
				info.dwPrintingCount = in.readInt();
				info.szDocName       = in.readUTF();
				info.szWatermark     = in.readUTF();
				info.szFullFileName  = sPath;

				int nRead = 36 + 4 + info.szDocName.getBytes("UTF-8").length + info.szWatermark.getBytes("UTF-8").length;
				if (info.nOffset < nRead || info.nOffset > f.length())
					return null;
				return info;
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
