/*
 * Listens for download-complete broadcasts and, for the download id given at construction, asks
 * DownloadManager for that download's status. When it succeeded, the local URI string goes to the
 * listener; failed or pending downloads produce no callback.
 */
package com.fennotia.academy147pro;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class JavelinBroadcastReceiver extends BroadcastReceiver
{
	private long m_lDownloadID = 0;
	private DownloadManager m_dm = null;
	private FileDownloadListener m_listener = null;

	public JavelinBroadcastReceiver(FileDownloadListener listener, DownloadManager dm, long lDownloadID)
	{
		m_lDownloadID = lDownloadID;
		m_dm = dm;
		m_listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
		{
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager.Query query = new DownloadManager.Query();
			// The lookup uses the id stored at construction, not the one read from the intent.
			query.setFilterById(m_lDownloadID);
			Cursor c = m_dm.query(query);
			
			if(c.moveToFirst()) 
			{
				int nStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if(DownloadManager.STATUS_SUCCESSFUL == nStatus) 
				{
					String sFileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

					if(m_listener != null)
					{
						m_listener.FileDownloaded(sFileName);
					}					
				}
			}			
			// Closed whether or not a row was found.
			c.close();
		}
	}
}
