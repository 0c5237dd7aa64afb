/*
 * Waits 20 seconds off the UI thread, runs JavelinGlobal.checkApp with the context given through
 * setContext, and passes the result to the listener in onPostExecute. setContext has to be called
 * before execute, or checkApp gets a null context.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.os.AsyncTask;

public class CheckTask extends AsyncTask<String, String, String>
{
	private Context m_ctx = null;
	private boolean m_bOK = false;
	private CheckListener m_listener = null;
	private boolean m_bRun = true;

	public void setListener(CheckListener listener)
	{
		this.m_listener = listener;
	}

	public void setContext(Context ctx)
	{
		this.m_ctx = ctx;
	}

	public void stop()
	{
		m_bRun = false;
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			Thread.sleep(20000);
		}
		catch(InterruptedException ie)
		{}

		// Runs even if the sleep was interrupted early.
		m_bOK = JavelinGlobal.checkApp(m_ctx);
		return "";
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (m_listener != null)
		{
			m_listener.onCheck(m_bOK);
		}
	}
}
