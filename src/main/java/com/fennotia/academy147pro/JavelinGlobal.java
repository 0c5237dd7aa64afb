/*
 * Static holder of the app's shared state. The device ID, the document ID map and the recent list
 * are each built on first use and cached in static fields until setApp sees a different app
 * instance and clears them. The document ID map is read from and written to a file in the document
 * home folder with Java serialization, and changes are persisted through saveDocIDMap. Alerts, the
 * single progress dialog, dates, versions, settings from the default shared preferences and the
 * service address are helpers around these caches. Download IDs are kept in a set so isMine can
 * tell this app's downloads from others.
 */
package com.fennotia.academy147pro;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * App-wide state and helpers: alerts and progress, the device ID and keys, dates and versions,
 * settings, the authorisation service, the document ID map, the recent documents and downloads.
 */
public class JavelinGlobal
{
	private static final String DOCID_MAP_FILE   = "docid.map";
	private static final String RECENT_FILE      = "recent.bin";
	private static final String DEFAULT_SERVER   = "auth.academy147.example";

	/**
	 * Compared by identity in setApp to decide whether the caches belong to the current instance.
	 */
	private static JavelinApp m_app = null;
	/**
	 * At most one progress dialog is tracked; showProgress closes the previous one first.
	 */
	private static ProgressDialog m_progress = null;
	private static JavelinID m_id = null;
	private static Hashtable<String, Integer> m_docIDMap = null;
	private static RecentDocuments m_recent = null;
	private static AuthorisationTask m_authTask = null;
	private static boolean m_bCancelDownload = false;
	/**
	 * Filled by addDownloadRef and emptied by removeDownloadRef; as a set, adding the same ID
	 * twice keeps one entry.
	 */
	private static Set<Long> m_downloads = new HashSet<Long>();
	private static DownloadWindow m_downloadWindow = null;

	/**
	 * A new app instance starts with its state read again from the files.
	 */
	public static void setApp(JavelinApp app)
	{
		// When the same instance is passed again, the caches are kept and no files are re-read.
		if (m_app != app)
		{
			m_id = null;
			m_docIDMap = null;
			m_recent = null;
		}
		m_app = app;
	}

	// Alerts and progress

	public static void simpleAlert(Context context, int nTitle, int nMessage)
	{
		simpleAlert(context, context.getResources().getString(nTitle), context.getResources().getString(nMessage));
	}

	public static void simpleAlert(Context context, String sTitle, String sMessage)
	{
		new AlertDialog.Builder(context).setTitle(sTitle).setMessage(sMessage).setPositiveButton(R.string.ok, null).show();
	}

	public static void showProgress(Context context, String sMessage)
	{
		hideProgress();
		// Indeterminate, with an empty title.
		m_progress = ProgressDialog.show(context, "", sMessage, true);
	}

	public static void hideProgress()
	{
		if (m_progress != null && m_progress.isShowing())
			m_progress.dismiss();
		// Cleared even when the dialog was no longer showing, so no stale reference is kept.
		m_progress = null;
	}

	/**
	 * Appends a line to the named log in the document home folder, in debug builds only.
	 */
	public static void writeLog(String sFileName, String sLine)
	{
		if (!BuildConfig.DEBUG)
			return;
		try
		{
			// The true argument opens the log in append mode; write failures are swallowed so
			// logging never throws to the caller.
			FileWriter out = new FileWriter(JavelinFiles.getDocumentHomeDirectoryName() + "/" + sFileName, true);
			out.append(sLine).append("\n");
			out.close();
		}
		catch (Exception e)
		{
		}
	}

	// Device ID, digests and keys

	public static String getUniquePsuedoID(Context context)
	{
		// Created once and reused until setApp resets the cache.
		if (m_id == null)
			m_id = new JavelinID(context);
		return m_id.getID(context);
	}

	public static String calcDigest(String s)
	{
		return digest("SHA-256", s);
	}

	public static String getMD(String s)
	{
		return digest("MD5", s);
	}

	private static String digest(String sAlgorithm, String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two lower-case hex digits, so SHA-256 gives 64 characters and MD5
			// gives 32.
			for (byte b : MessageDigest.getInstance(sAlgorithm).digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			// An unavailable algorithm or encoding yields an empty string instead of an exception.
			return "";
		}
	}

	/**
	 * Key of the notes files, bound to this device's ID.
	 */
	public static String getKey(Context context)
	{
		// The "notes/" prefix makes this key differ from getKey_New's, which hashes the same ID.
		return calcDigest("notes/" + getUniquePsuedoID(context));
	}

	/**
	 * Key of the counters database, bound to this device's ID.
	 */
	public static String getKey_New(Context context)
	{
		return calcDigest("counters/" + getUniquePsuedoID(context));
	}

	// Dates

	public static int getIntDate(Date date)
	{
		// Gives year*10000 + month*100 + day, so a later day always compares greater.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(date));
	}

	public static String getStringDate(int nDate)
	{
		// Inverse of getIntDate: the year is nDate/10000, the month is the middle two digits and
		// the day the last two, each zero-padded and joined with '-'.
		return String.format("%04d-%02d-%02d", nDate / 10000, (nDate / 100) % 100, nDate % 100);
	}

	/**
	 * "D:20231015123000+02'00'" gives "2023-10-15 12:30:00"; text of another form is kept.
	 */
	public static String convertPDFDate(String sDate)
	{
		if (sDate == null)
			return "";
		String s = sDate.startsWith("D:") ? sDate.substring(2) : sDate;
		int n = 0;
		// Counts at most 14 leading digits, the length of yyyyMMddHHmmss; any timezone text after
		// them is ignored.
		while (n < s.length() && n < 14 && Character.isDigit(s.charAt(n)))
			n++;
		// Fewer than 8 digits cannot hold a full date, so the input is returned unchanged.
		if (n < 8)
			return sDate;
		try
		{
			// The pattern is cut to the number of digits found, so 10 digits parse as yyyyMMddHH.
			// Any count above 8 is printed with a time, and the missing fields become 0.
			String sFormat = "yyyyMMddHHmmss".substring(0, n);
			Date date = new SimpleDateFormat(sFormat).parse(s.substring(0, n));
			return new SimpleDateFormat(n > 8 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
		}
		catch (ParseException e)
		{
			return sDate;
		}
	}

	// Versions

	public static String getAndroidVersion()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getVersionString()
	{
		return getAndroidVersion() + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public static String getCurrentVersionName(Context context)
	{
		try
		{
			// Falls back to the build's own version name if the package manager does not know this
			// package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return BuildConfig.VERSION_NAME;
		}
	}

	public static String getJavelinVersion(Context context)
	{
		return JavelinFiles.getProductName() + " " + getCurrentVersionName(context);
	}

	public static String getBuildDate()
	{
		try
		{
			InputStream in = JavelinGlobal.class.getResourceAsStream("/build.properties");
			Properties p = new Properties();
			p.load(in);
			in.close();
			// A missing resource, a missing key or a read error all give an empty string.
			return p.getProperty("build.date", "");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String getDrumlinComSite()
	{
		return "http://www.academy147.example/";
	}

	// Device state and settings

	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isTablet(Context context)
	{
		int nSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The mask keeps only the size bits of screenLayout; large and extra-large layouts count
		// as tablets.
		return nSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Setting: the state markers on catalog covers.
	 */
	public static boolean displayCovers()
	{
		return PreferenceManager.getDefaultSharedPreferences(JavelinApp.getAppContext()).getBoolean("display_covers", true);
	}

	/**
	 * Setting: the SOAP library transport instead of the plain socket one.
	 */
	public static boolean advancedComms()
	{
		return PreferenceManager.getDefaultSharedPreferences(JavelinApp.getAppContext()).getBoolean("advanced_comms", false);
	}

	public static boolean checkApp(Context context)
	{
		// False when the running package name differs from the ID the app was built with.
		return BuildConfig.APPLICATION_ID.equals(context.getPackageName());
	}

	// The authorisation service

	/**
	 * Host of the authorisation service, from the setting "server".
	 */
	public static String getServer()
	{
		return PreferenceManager.getDefaultSharedPreferences(JavelinApp.getAppContext()).getString("server", DEFAULT_SERVER);
	}

	public static String getWebServicePath()
	{
		return "/javelin/auth.asmx";
	}

	public static String getXmlNamespace()
	{
		return "http://academy147.example/javelin/";
	}

	/**
	 * The service's URL for the SOAP library, on the port WebServiceCaller uses.
	 */
	public static String getFullWebServicePathKSOAP()
	{
		return "http://" + getServer() + ":80" + getWebServicePath();
	}

	public static AuthorisationTask getAuthorisationTask()
	{
		return m_authTask;
	}

	public static void setAuthorisationTask(AuthorisationTask task)
	{
		m_authTask = task;
	}

	/**
	 * Whether the .drmz file at the path has counters, that is an authorisation.
	 */
	public static boolean isAuthorised(String sPath)
	{
		DocInfo info = JavelinFiles.getHeader(sPath);
		// A file without a valid .drmz header yields null here and so counts as not authorised.
		return info != null && DocumentDB_New.getCounters(JavelinApp.getAppContext(), info.dwDocID) != null;
	}

	// Document ID map: path of a .drmz file to its document ID

	public static Hashtable<String, Integer> getDocIDMap()
	{
		if (m_docIDMap == null)
		{
			// Starts empty, so a missing or unreadable file leaves a usable map, and the read is
			// not retried while this map stays cached.
			m_docIDMap = new Hashtable<String, Integer>();
			try
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(JavelinFiles.getDocumentHomeDirectoryName() + "/" + DOCID_MAP_FILE));
				// Unchecked cast: the file holds whatever saveDocIDMap serialised.
				m_docIDMap = (Hashtable<String, Integer>)in.readObject();
				in.close();
			}
			catch (Exception e)
			{
			}
		}
		return m_docIDMap;
	}

	public static void saveDocIDMap()
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(JavelinFiles.getDocumentHomeDirectoryName() + "/" + DOCID_MAP_FILE));
			// Writes the whole map each time. Going through getDocIDMap loads the file first if
			// needed, so an unloaded cache cannot replace the file with an empty map.
			out.writeObject(getDocIDMap());
			out.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void deleteFromDocidMap(String sPath)
	{
		getDocIDMap().remove(sPath);
		// Saved straight away so the file matches the cached map.
		saveDocIDMap();
	}

	// Recent documents

	public static RecentDocuments getRecentDocuments()
	{
		if (m_recent == null)
			m_recent = new RecentDocuments(RECENT_FILE);
		return m_recent;
	}

	public static List<String> getRecentFiles()
	{
		return getRecentDocuments().getFilesList();
	}

	public static void removeRecentFile(String sPath)
	{
		getRecentDocuments().removeFile(sPath);
		// Written out after every single removal rather than in batches.
		getRecentDocuments().flush();
	}

	// Downloads

	public static void setCancelDownload(boolean bCancel)
	{
		m_bCancelDownload = bCancel;
	}

	public static void addDownloadRef(long lID)
	{
		m_downloads.add(lID);
	}

	public static void removeDownloadRef(long lID)
	{
		m_downloads.remove(lID);
	}

	/**
	 * Whether the download manager's download was started by this app.
	 */
	public static boolean isMine(long lID)
	{
		// Only IDs registered by addDownloadRef and not yet removed count.
		return m_downloads.contains(lID);
	}

	public static void closeDownloadWindow()
	{
		// Does nothing when no window is set or it is already hidden; the reference stays until
		// clearDownloadWindow.
		if (m_downloadWindow != null && m_downloadWindow.isShowing())
			m_downloadWindow.dismiss();
	}

	public static void clearDownloadWindow()
	{
		m_downloadWindow = null;
	}

	public static String getHTTPError(int nCode)
	{
		// HTTP status codes and DownloadManager error codes share one switch, which compiles only
		// because no two constants are equal. For example, 404 gives "Not found (404)", and an
		// unlisted code such as 418 gives "Error code 418".
		switch (nCode)
		{
			case HttpURLConnection.HTTP_BAD_REQUEST: return "Bad request (400)";
			case HttpURLConnection.HTTP_UNAUTHORIZED: return "Unauthorized (401)";
			case HttpURLConnection.HTTP_FORBIDDEN: return "Forbidden (403)";
			case HttpURLConnection.HTTP_NOT_FOUND: return "Not found (404)";
			case HttpURLConnection.HTTP_INTERNAL_ERROR: return "Server error (500)";
			case HttpURLConnection.HTTP_UNAVAILABLE: return "Service unavailable (503)";
			case DownloadManager.ERROR_CANNOT_RESUME: return "Cannot resume";
			case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "Device not found";
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "File already exists";
			case DownloadManager.ERROR_FILE_ERROR: return "File error";
			case DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP data error";
			case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "Insufficient space";
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "Too many redirects";
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "Unhandled HTTP code";
			default: return "Error code " + nCode;
		}
	}
}
