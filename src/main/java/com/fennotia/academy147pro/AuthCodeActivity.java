/*
 * Collects an authorisation code for the document held by JavelinApp, hands it to a background
 * AuthorisationTask and returns the outcome to the caller as result extras. Pressing the button or
 * an accepted editor action runs doAuthorise, which needs a network connection and at least four
 * characters; shorter codes use up one of three tries before the activity gives up with an error
 * result. The running task is registered in JavelinGlobal, and a new screen only enables its
 * button when none is registered. The task reports back through the DownloadListener methods, and
 * only DownloadComplete acts on the report.
 */
package com.fennotia.academy147pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AuthCodeActivity extends Activity implements DownloadListener,View.OnClickListener,TextView.OnEditorActionListener
{
	/**
	 * Custom editor action ID attached to the Go label; onEditorAction accepts it alongside the
	 * standard search and done actions.
	 */
	private static final int 	IME_ACTION_AUTHORISE = 3456;
	
	private JavelinApp m_app = null;
	private DocInfo m_di=null;
	private String m_sCode="";
	/**
	 * Tries left for codes shorter than four characters; it counts down 3, 2, 1, 0, so the third
	 * short entry finishes the activity.
	 */
	private int m_nWrongCodeCounter = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_code);
		
		m_app = (JavelinApp)getApplication();
		m_di = m_app.getDocInfo();
		
		Button buttonAuth = (Button)findViewById(R.id.buttonAuthorise);
		// Enabled only when no authorisation task is registered globally, so reopening this screen
		// during a request cannot start a second one.
		buttonAuth.setEnabled(false);
		if (JavelinGlobal.getAuthorisationTask()==null) buttonAuth.setEnabled(true);
		
		setTitle(R.string.authorise);
		// Without document info no click or editor listener is attached, so the screen cannot
		// start an authorisation.
		if (m_di != null)
		{
			buttonAuth.setOnClickListener(this);
			
			TextView textFile = (TextView)findViewById(R.id.textFilename);
			if (textFile != null)
				textFile.setText(m_di.szDocName);

			TextView textDoc = (TextView)findViewById(R.id.textDocID);
			if (textDoc != null)
				textDoc.setText("Document ID: "+String.valueOf(m_di.dwDocID));
			
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
			if (pb != null)
				pb.setVisibility(View.INVISIBLE);
			
			EditText editText = (EditText)findViewById(R.id.editTextAuthCode);
			editText.setImeActionLabel(getResources().getString(R.string.go), IME_ACTION_AUTHORISE);
			editText.setOnEditorActionListener(this);
		}
	}

	public void Length(long lHeaderLen,long lDLLen) 
	{
		
	}
	public void Message(String sMessage) 
	{
		
	}

	/**
	 * Returning false lets the transfer continue; Authorisator stops reading when a listener
	 * returns true.
	 */
	public boolean Progress(float fl) 
	{
		return false;
	}


	@Override
	public void DownloadComplete(String sResult, String sHash, String sError) 
	{
		
		Intent intent = new Intent();
		   
        intent.putExtra("authorisation_code", m_sCode);
        intent.putExtra("authorisation_result", sResult);
        intent.putExtra("authorisation_hash", sHash);
        intent.putExtra("authorisation_error", sError);
	    // The check digest covers the result, document ID, hash and error in a fixed layout; e.g.
	    // result R, ID 42, hash H and error E give ==R++42++H++E==.
	    String s = String.format("==%s++%d++%s++%s==",sResult,m_di.dwDocID,sHash,sError);
	    String sCheck = JavelinGlobal.calcDigest(s);
	    intent.putExtra("authorisation_check", sCheck);

        setResult(RESULT_OK, intent);		
		
		// Clears the global task so that a later screen enables its button again.
		JavelinGlobal.setAuthorisationTask(null);
		finish();
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	private void doAuthorise()
	{
		if (!JavelinGlobal.isOnline(AuthCodeActivity.this))
    	{
			final AlertDialog alertDialog = new AlertDialog.Builder(AuthCodeActivity.this).create();
			alertDialog.setTitle(getResources().getString(R.string.error));
	    	alertDialog.setMessage(getResources().getString(R.string.internet_required));
	    	 
			// Setting OK Button
	    	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), 
	    		new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
	    			  alertDialog.dismiss();
	    			}
	    		});
	    	 
			// Showing Alert Message
	    	alertDialog.show();	
			return;
		}

		EditText editText = (EditText)findViewById(R.id.editTextAuthCode);
		// Lowercased so the code is sent in one case whatever case it was typed in.
		String sCode = editText.getText().toString().toLowerCase();

		if (sCode.length()>=4)
		{
			// start authorising the entered code
			m_sCode = sCode;
			AuthorisationTask task = new AuthorisationTask();
			String sAuthVer="Unknown ver";
		    try 
		    {
		          sAuthVer = "A147A v."+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" ";
		    } 
		    catch (Exception e) {}; 

			task.setDLListener((DownloadListener)this);
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
			if (pb != null)
				pb.setVisibility(View.VISIBLE);
			// On Honeycomb and later the thread-pool executor lets this task run alongside other
			// AsyncTasks instead of queuing behind them.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(m_di.dwDocID), JavelinGlobal.getUniquePsuedoID(this),"11",sCode,sAuthVer+JavelinGlobal.getAndroidVersion());
			else 
				task.execute(String.valueOf(m_di.dwDocID), sAuthVer,"11",sCode,sAuthVer+JavelinGlobal.getUniquePsuedoID(this)+JavelinGlobal.getAndroidVersion());
			
			JavelinGlobal.setAuthorisationTask(task);
			Button buttonAuth = (Button)findViewById(R.id.buttonAuthorise);
			buttonAuth.setEnabled(false);
		}
		else
		{
			// Only codes under four characters count against the tries; codes that are sent are
			// not counted here.
			m_nWrongCodeCounter--;
			if (m_nWrongCodeCounter<=0)
			{
				// Gives up with RESULT_OK and an empty code, hash and check, and puts the failure
				// text in both the result and error extras.
				Intent intent = new Intent();
				intent.putExtra("authorisation_code", "");
				intent.putExtra("authorisation_result", "ERROR: Too many attempts");
				intent.putExtra("authorisation_hash", "");
				intent.putExtra("authorisation_error", "ERROR: Too many attempts");
				intent.putExtra("authorisation_check", "");
				setResult(RESULT_OK, intent);		
				JavelinGlobal.setAuthorisationTask(null);
				finish();
			}
			else
			{
				final AlertDialog alertDialog = new AlertDialog.Builder(AuthCodeActivity.this).create();
				alertDialog.setTitle(getResources().getString(R.string.error));
				alertDialog.setMessage(getResources().getString(R.string.invalid_code));
		    	 
				// Setting OK Button
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), 
		    		new DialogInterface.OnClickListener() 
		    		{
		    			public void onClick(DialogInterface dialog, int which) 
		    			{
		    			  alertDialog.dismiss();
		    			}
		    		});
		    	 
				// Showing Alert Message
		    	alertDialog.show();			
			}
		}
		
	}

 
	@Override
	public void onClick(View v) 
	{
		doAuthorise();
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Accepts search, done, the custom Go action, or a hardware Enter key-down; Enter's key-up
		// returns false, so one press authorises once.
		if((actionId==EditorInfo.IME_ACTION_SEARCH) || (actionId==EditorInfo.IME_ACTION_DONE) || (actionId == IME_ACTION_AUTHORISE) || ((event != null) && (event.getAction()==KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
	    {
	        doAuthorise();	
	        return true;
	    }
	    return false;
	}
}
