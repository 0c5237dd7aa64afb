/*
 * Shows the app's document home directory as a grid and lets the user browse, open, download and
 * manage documents in it, either as a plain folder listing or, when the application reports
 * catalog mode, as a catalog drawn by CatalogAdapter. Startup waits for external-storage write
 * permission: doInitialize runs only once it is granted, then prepares files, receivers, the grid
 * and a background check whose negative answer ends the process. Navigation goes through browseTo,
 * which stores mCurrentDir in both the activity and the application, rebuilds mFiles or the
 * catalog adapter, and adjusts the toolbar. PDFs go straight to the reader, while protected files
 * open only after their stored counters, start date and expiry date pass and their content is
 * decrypted into memory. Downloads run in DownloadTask; the saved file is renamed, handled by
 * extension, and may be followed by a queued thumbnail download.
 */
package com.fennotia.academy147pro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Acts as its own listener for toolbar clicks, grid taps, long presses and selection, download
 * completion callbacks, preference changes, the directory chooser and the startup check, so most
 * callbacks land in methods of this class.
 */
public class FileBrowserActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, FileDownloadListener, SharedPreferences.OnSharedPreferenceChangeListener, ChosenDirectoryListener, CheckListener, NewDownloadInterface
{
	private GridView mGrid;

	/**
	 * The IconView currently highlighted; onItemSelected deselects it before marking the new one,
	 * and onNothingSelected clears it.
	 */
	private IconView mLastSelected;
	/**
	 * Directory on screen, assigned only in browseTo; it is also the base for catalog file paths,
	 * the containment check and the download destination.
	 */
	private File mCurrentDir;
	private String[]  mFilters;
	/**
	 * Backing list for IconAdapter, rebuilt by populateWithFiles; when the current directory has a
	 * parent, entry 0 is that parent, which back navigation and the ".." icon rely on.
	 */
	private ArrayList<File> mFiles;
	private boolean mStandAlone;
	private ImageButton m_btnDownload  = null;
    private ImageButton m_btnRefresh   = null;
    private ImageButton m_btnInfo      = null;
    private boolean     m_bFirstTimeApp= true;

    private TextView m_txTitle = null;

    private JavelinBroadcastReceiver m_jbr      = null;
    /**
     * Shutdown receiver registered in doInitialize and unregistered in onDestroy.
     */
    BroadcastReceiver                m_receiver = null;
	private static final int SELECT_DOWNLOAD_FILE = 1;
	/**
	 * Matched in onRequestPermissionsResult to tell the storage permission answer apart from other
	 * requests.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private static final int MENU_PREFERENCES = Menu.FIRST + 1;
	private static final int MENU_UPDATE      = Menu.FIRST + 2;
	/**
	 * Directory that sits beside the bundled catalog XML; deleteFile refuses to delete this exact
	 * path.
	 */
	private String m_sInitialCatalogDir       = null;

	/**
	 * Request codes handled in onActivityResult: a reader result triggers temp-file cleanup and an
	 * auth-code result stores counters and retries the open.
	 */
	private static final int READER_ACTIVITY   = 111;
	private static final int ENTER_AUTH_CODE   = 11;
	private final boolean WRITE_LOG            = true;
    /**
     * Last non-empty title, kept so the orientation listener can clear the visible title and later
     * restore it.
     */
    private String        m_sTitle             = "";

    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Starts at -1, which no sensor reading equals, so the first valid orientation reading is
     * always processed.
     */
    private int                      m_curOrientation          = -1;

 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All setup is deferred to the permission check, so nothing touches storage before write
		// access is known.
		this.initialisationWrapper();
	}


	private boolean hasWritePermission()
	{
		// Below API 23 storage permission is granted at install time, so no runtime check is
		// needed; onResume and onDestroy use this to skip storage work when initialisation never
		// ran.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			return false;
		
		return true;
	}


	private void initialisationWrapper()
	{
		// Both inner branches end in a permission request and return; they differ only in whether
		// an OK/Cancel dialog comes first, with the request made from its OK button and Cancel
		// leaving the activity uninitialised.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showMessageOKCancel("You need to allow access to your local file system", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ActivityCompat.requestPermissions(FileBrowserActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
					}
				});
				
				// Returning here leaves doInitialize to onRequestPermissionsResult once the user
				// answers.
				return;
			}

            ActivityCompat.requestPermissions(FileBrowserActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);

			return;
		}
		
		this.doInitialize();
	}
	
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
	{
		// The Cancel button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(FileBrowserActivity.this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS)
		{
			// An empty result array, which a cancelled request produces, counts as denial just
			// like an explicit refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.doInitialize();
			}
			else
			{
				// On denial no layout, grid or receiver is set up; only this toast appears.
				Toast.makeText(this, "WRITE_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	protected void initSingletons()
	{
		// Hands the application object to JavelinGlobal; initMovedFromApp runs this before the
		// file checks.
		JavelinGlobal.setApp((JavelinApp)getApplication());
	}


	private void checkFileStructure()
	{
		File f = JavelinFiles.getDocumentHomeDirectory();
		// A missing home directory only produces a toast; initialisation carries on regardless.
		if (f == null || !f.exists())
			 Toast.makeText(getApplicationContext(), "Unable to create document home directory!", Toast.LENGTH_SHORT).show();
		
		// Its return value is discarded; the call is made only for what fetching the temp
		// directory does.
		JavelinFiles.getTempDirectory();
	}
	
	
	private void copyInitialCatalog()
	{
		// The bundled catalog XML lives directly in the home directory and its items live in a
		// sibling directory named after the XML without its extension.
		String sCurrentDir =  JavelinFiles.getDocumentHomeDirectoryName();
		String s = sCurrentDir + "/" + "Academy 147 Courses.xml";
		if (m_sInitialCatalogDir == null)
			m_sInitialCatalogDir = JavelinFiles.getFullFileNameWithoutExtension(s);
		
		// An existing catalog XML is never overwritten, so a later download or edit of it survives
		// restarts.
		if (new File(s).exists())
			return;
																 
		try
		{
			InputStream in = getAssets().open("Documents/Academy 147 Courses.xml");
			// The third argument is false here, whereas copyGettingStartedDoc passes true when it
			// wants a forced refresh.
			JavelinFiles.copy(in, s, false);
			
			// The catalog directory is created only after a successful copy; an IOException skips
			// it and is just printed.
			File f = new File(m_sInitialCatalogDir);
			if (!f.exists())
				f.mkdir();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	private void writeLog(String sFileName, String sLog)
	{
		// Prefixes each log line with a timestamp in year/month/day hour:minute:second form before
		// JavelinGlobal writes it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date     date  = new Date();
		String   sTime = sdf.format(date) + " ";
		
		JavelinGlobal.writeLog(sFileName, sTime + sLog);
	}


	private void copyGettingStartedDoc()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String  sLastVer= prefs.getString("last_ver", "");
		String  sCurVer = JavelinGlobal.getCurrentVersionName(this);
		writeLog("TST.txt", "last: " + sLastVer);
		writeLog("TST.txt", "curr: " + sCurVer);

		// True on the first run, when the stored value is the default empty string, and whenever
		// the version name differs from the one recorded after the last copy.
		boolean bNew = sLastVer.equals(sCurVer) ? false : true;
		writeLog("TST.txt", "new : " + bNew);


		String sCurrentDir = JavelinFiles.getDocumentHomeDirectoryName();
		String sGS         = sCurrentDir + "/" + "Getting Started.pdf";
		// The guide is copied when missing or when the app version changed, so an updated bundled
		// guide replaces the old one.
		if (! (new File(sGS)).exists() || bNew)
		{
			try 
			{
				InputStream in = null;
				
				in = getAssets().open("Documents/Getting Started.pdf");
				boolean bSuccess = JavelinFiles.copy(in, sGS, true);
				writeLog("TST.txt", "Copied: " + bSuccess);

	            SharedPreferences.Editor editor = prefs.edit();
	            // The version is recorded whenever copy returns, even with false; only an
	            // IOException leaves it unrecorded so the next launch tries again.
	            editor.putString("last_ver", sCurVer);
		        editor.commit();
	        }
			catch (IOException e)
			{
				e.printStackTrace();
				writeLog("TST.txt", "GS Error: " + e.toString());
			}
		}
	}


	/**
	 * Order matters: the application is registered first, then the home and temp directories are
	 * checked, then the bundled catalog is placed in the home directory.
	 */
	private void  initMovedFromApp()
	{
		this.initSingletons();
		this.checkFileStructure();
		this.copyInitialCatalog();
	}


	private boolean isFirstTime()
	{
	   boolean bRet = true;
	   
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
       SharedPreferences.Editor editor = prefs.edit();
        
       // Defaults to true, so the first call after install or after preferences are cleared
       // reports true and then stores false; every later call reports false.
       bRet = prefs.getBoolean("first_time", true);
       if (bRet)
       {
           editor.putBoolean("first_time", false);
           editor.commit(); 
       }
       
       return bRet;
    }
    
    
    /**
     * An empty string blanks the visible title but keeps m_sTitle, so getMyTitle can bring the old
     * text back; nothing is stored while the title view is not yet bound.
     */
    public void setMyTitle(String sTitle)
    {
        if (m_txTitle != null)
        {
            m_txTitle.setText(sTitle);
            if (sTitle.length() > 0)
                 m_sTitle = sTitle;
        }
    }

    
    public String getMyTitle()
    {
        return m_sTitle;
    }


	private void doInitialize()
	{
		// Initialises the PDF library before any Document is opened here or in the reader.
		Global.Init(this);

		JavelinApp app = (JavelinApp)getApplication();
		this.initMovedFromApp();

		// A ShutdownReceiver listens for device shutdown for as long as the activity lives.
		IntentFilter f = new IntentFilter( Intent.ACTION_SHUTDOWN);
		m_receiver     = new ShutdownReceiver();
		registerReceiver(m_receiver, f);
		
   	 	
   	 	String sIUD = JavelinGlobal.getUniquePsuedoID(this);
		Log.d("JID", "ID: " +sIUD);
		
		// Consumes the one-time first-run flag on every initialisation.
		m_bFirstTimeApp = isFirstTime();
		mFiles = new ArrayList<File>();
		Intent intent = getIntent();
		String action   = intent.getAction();

		// The activity counts as standalone when launched with no action or with the MAIN action,
		// and as embedded for any other action.
		if (action != null && action.compareTo("android.intent.action.MAIN") != 0)
			mStandAlone = false;
		else
			mStandAlone = true;

        mFilters = intent.getStringArrayExtra("FileFilter");      
        // A VIEW intent opens the given document: a file URI is opened in place and its folder
        // browsed, while a content URI is copied into the home directory first.
        if (intent.getAction() != null &&  intent.getAction().equals(Intent.ACTION_VIEW))
		{
		    String scheme;
			Uri    uri = intent.getData();
			
			if (uri != null)
			{
			    scheme = uri.getScheme().toLowerCase();
			    if (scheme.equals("file"))
			    {
			        File   file = new File(uri.getPath());
			        if (file.exists())
			        {
			            // The reader is started only if the file exists, but the browser still
			            // moves to the file's folder either way.
			            openFile(uri.getPath(), null);
			        }
					writeLog("LOG.txt", "1");
			        browseTo(file.getParentFile());
			    }
			    else if (scheme.equals("content"))
			    {
			    	openFromContent(uri);
			    }
			}
		}
		else if (intent.getData() == null)
		{
			// Without intent data the browser resumes at the directory the application remembers
			// from the last browseTo.
			String sCurrent = app.getCurrentDirectory();
			writeLog("LOG.txt", "2");
			browseTo(new File(sCurrent));
		}
		else 
		{
			writeLog("LOG.txt", "3");
			// Any other intent with data treats the data string as a directory path.
			browseTo(new File(intent.getDataString()));
		}
		
		// browseTo above ran before any layout existed, so it only filled mCurrentDir and mFiles;
		// setupGrid now sets the layout and builds the adapter from them, and the toolbar is
		// configured by the browseTo that onResume triggers through refreshGrid.
		this.setupGrid();
		this.setupToolbarButtons();
		this.dmReceiverSetup();	
        // Completion and notification-click broadcasts from the system DownloadManager are routed
        // to onComplete and onNotificationClick.
        this.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
     
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Lets onSharedPreferenceChanged see preference edits made in the settings screen.
        prefs.registerOnSharedPreferenceChangeListener(this);
		// The action bar is hidden because the layout carries its own title view and toolbar
		// buttons.
		getActionBar().hide();

		// Starts the background check and the orientation listener last, after the grid and
		// buttons exist.
		this.setupActivity(); 
	}

	

	private void openFromContent(Uri uri)
	{
		Cursor          c  = null;
		InputStream     is = null;
		FileOutputStream fos = null;

		try
		{
    		String szAttFileName  = "";
    		String[]	projection = { MediaStore.MediaColumns.DISPLAY_NAME };

    		// Only the display name column is requested; it becomes the name of the local copy.
    		c  = getContentResolver().query(uri, projection, null, null, null);
    		if (c == null || !c.moveToFirst())
    		{
    		    Toast.makeText(this, "ERROR: Unable to get attachment file name.", Toast.LENGTH_LONG).show();
    		    return;
    		}

    		// A provider returning no display name aborts the import with a toast.
    		szAttFileName = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
    		if (szAttFileName == null)
    		{
    		    Toast.makeText(this, "ERROR: Unable to get attachment file.", Toast.LENGTH_LONG).show();
    		    return;
    		}

    		// keep only the name part, the provider may send a path
    		szAttFileName = new File(szAttFileName).getName();

    		is = getContentResolver().openInputStream(getIntent().getData());
    		if (is == null)
    		{
    		    Toast.makeText(this, "ERROR: Attachment error.", Toast.LENGTH_LONG).show();
    		    return;
    		}

    		// The copy goes into the document home directory regardless of where the browser
    		// currently is.
    		String sCurrentDir = JavelinFiles.getDocumentHomeDirectoryName();
    		String szFileName  = sCurrentDir + "/" + szAttFileName;
    		String szExt       = JavelinFiles.getFileExtension(szFileName);
    		String szBase      = JavelinFiles.getFullFileNameWithoutExtension(szFileName);
    		int  iCtr = 1;
    		// Avoids overwriting: if "notes.pdf" exists the loop tries "notes_1.pdf", then
    		// "notes_2.pdf", built from the base and extension helpers, until a free name is
    		// found.
    		while (new File(szFileName).exists())
    		{
    		    szFileName = String.format("%s_%d.%s", szBase, iCtr, szExt);
    		    iCtr++;
    		}

    		fos = new FileOutputStream(szFileName);
    		byte[] b = new byte[1024];
    		int iRead;
    		// Copies in 1 KB chunks; the loop stops when read returns -1 at end of stream, and
    		// also on a zero-length read.
    		while ((iRead = is.read(b)) > 0)
    		    fos.write(b, 0, iRead);
    		      
    		fos.close();
    		is.close();
    		
    		// The reader is launched on the copy, then the grid moves to the folder holding it.
    		openFile(szFileName, null);
    		writeLog("LOG.txt", "4");
    		browseTo(new File(szFileName).getParentFile());
		}
		catch (Exception e)
		{
		    // Any failure, including a missing column or an I/O error, ends in a toast with the
		    // exception's message; the finally block still closes the cursor and streams.
		    Toast.makeText(this, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		finally
		{
		    if (c != null)
		        c.close();
		    try
		    {
		        if (is != null)
		            is.close();
		        if (fos != null)
		            fos.close();
		    }
		    catch (IOException e)
		    {
		    }
		}
	    	
	}


    private void setupActivity()
    {
        // CheckTask reports back through onCheck; a negative answer ends the app.
        CheckTask mCheckTask = new CheckTask();
        mCheckTask.setContext(this);
        mCheckTask.setListener(this);         
        // From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool lets this
        // check run alongside download tasks started with plain execute.
        if  (Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.HONEYCOMB)
             mCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""); 
        else 
             mCheckTask.execute("");


        // init orientation listener
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
            Log.d("xcx", "Or: " + orientation);
                // Negative readings mean the orientation is unknown, for example when the device
                // lies flat, and are ignored.
                if (orientation < 0)
                	return;
                
                // On tablets the title is never hidden by rotation.
                if (JavelinGlobal.isTablet(FileBrowserActivity.this))
                	return;

                if (m_curOrientation != orientation)
                {
                    // Readings of 41 to 139 and 221 to 319 degrees restore the saved title, while
                    // 320 to 40 and 140 to 220 clear it; for example 90 restores it, and 10 or 180
                    // blank it.
                    if (orientation < 320 && orientation > 40)
                    {
                    	if (orientation >= 140 && orientation <= 220)
                            setMyTitle("");
                        else 
                            setMyTitle(getMyTitle());
                    }
                    else 
                        setMyTitle("");

                    
                    // Remembering the reading means repeated identical values skip the title
                    // update.
                    m_curOrientation = orientation;
                }
            }
        };


        // The listener is enabled only when the device has a sensor that can report orientation.
        if (mOrientationEventListener.canDetectOrientation())
        {
        	Log.d("xcx", "Can detect orientation");
            mOrientationEventListener.enable();
        }
        else
        {
        	Log.d("xcx", "Cannot detect orientation");
            mOrientationEventListener.disable();
        }
    }
    
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) 
    {  
        super.onCreateOptionsMenu(menu);  
        // Only the settings entry is added; selecting it opens the preferences screen.
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.settings);
        
        return true;  
    }  


    @Override  
    public boolean onOptionsItemSelected(MenuItem item) 
    {  
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) 
        {
        case  MENU_PREFERENCES:
           openSettings();
           return true;
        }  
        
        // Any item other than settings is reported as not handled.
        return false;  
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // setupGrid calls setContentView, which replaces every view, so the toolbar buttons must
        // be looked up and bound again afterwards.
        this.setupGrid();
        this.setupToolbarButtons();
        this.dmReceiverSetup();      
        this.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        JavelinApp app = (JavelinApp)getApplication();
        
        // Browsing to the remembered directory repopulates the new grid and sets button visibility
        // on the freshly inflated views.
        String sCurrent = app.getCurrentDirectory();
       	writeLog("LOG.txt", "5");
        browseTo(new File(sCurrent));

    }
    
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // Skipped until permission exists, since initialisation has not run; otherwise it clears
        // the application's current document, closes any open document and relists the directory
        // so files changed in the reader or by downloads show up.
        if (hasWritePermission())
        {
            JavelinApp app = (JavelinApp)getApplication();
            app.setCurrentDocMeta(null);
            JavelinDocument.close();
            this.refreshGrid();
        }
    }
    
    
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The path-to-document-ID map is persisted only when storage is writable.
        if (hasWritePermission())
            JavelinGlobal.saveDocIDMap();
        if (mOrientationEventListener != null)
            mOrientationEventListener.disable();
        
        // unregisterReceiver throws for a receiver that was never registered, as happens when
        // permission was refused; such exceptions are swallowed.
        try
        {
            unregisterReceiver(onComplete);
            unregisterReceiver(onNotificationClick);
            unregisterReceiver(m_receiver);
        }
        catch (Exception ex) { };
    }
	
	
	private void setupGrid()
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		// Each call replaces the whole layout, which is why onConfigurationChanged rebinds the
		// toolbar after calling this.
		setContentView(R.layout.fb_layout);
		mGrid = (GridView) findViewById(R.id.gridView1);
		// Columns are roughly 260 pixels wide with a floor of two: a 1080-pixel-wide display gives
		// 4 columns, a 480-pixel one gives 1, which is raised to 2.
		int columns = display.getWidth() / 260;
		if (columns < 2)
			columns = 2;

		mGrid.setNumColumns(columns);
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
		mGrid.setOnItemSelectedListener(this);
		mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		//Added spacing between items
		mGrid.setVerticalSpacing(50);

		JavelinApp app = (JavelinApp)getApplication(); 
		if (app != null)
		{
			try 
			{
				// The adapter follows the application's mode: catalog items for the current
				// directory, or the icon list built from mFiles.
				if (app.isCatalog()) 
			    {
				    // A failure here, such as mCurrentDir still being null, is swallowed and
				    // leaves the grid without an adapter.
				    mGrid.setAdapter(new CatalogAdapter(mCurrentDir.getAbsolutePath(), this.getApplicationContext()));
				}
			    else
				    mGrid.setAdapter(new IconAdapter());
		    }
			catch (Exception e)
			{
			    
			}
		}

	}



	private void setupToolbarButtons()
	{
		// These lookups must follow setContentView; every button routes its taps to onClick.
		m_btnDownload = (ImageButton)findViewById(R.id.btnDownload);
		m_btnDownload.setOnClickListener(this);
		
		m_btnRefresh  = (ImageButton)findViewById(R.id.imageButton_refresh);
		m_btnRefresh.setOnClickListener(this);
		
		m_btnInfo = (ImageButton)findViewById(R.id.imageButton_info);
		m_btnInfo.setOnClickListener(this);	    
		
		((ImageButton)findViewById(R.id.imageButton_home)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.imageButton_settings)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.imageButton_multidoc)).setOnClickListener(this);
        
        m_txTitle = (TextView)findViewById(R.id.tx_title);
	}
	


	/**
	 * Synchronized so concurrent callers cannot interleave directory changes; a null root leaves
	 * everything as it was.
	 */
	private synchronized void browseTo(final File root)
	{
		ImageButton btnSettings;

		if (root != null)
		{
			writeLog("Log.txt", "CurrentDir set to: " + mCurrentDir);
			mCurrentDir = root;
			writeLog("Log.txt", "CurrentDir changed to: " + mCurrentDir);
			JavelinApp app = (JavelinApp)getApplication(); 			
			// The application keeps the path too, so onCreate, onConfigurationChanged and refresh
			// can resume here.
			app.setCurrentDirectory(root.getAbsolutePath());
			btnSettings = (ImageButton)findViewById(R.id.imageButton_settings);
			// Catalog mode hides the download and info buttons and shows settings, since downloads
			// there come from catalog items.
			if (app.isCatalog())
			{
				populateWithCatalogItems();
				if (m_btnDownload != null)
				{
    			    m_btnDownload.setVisibility(View.INVISIBLE);
    			    m_btnDownload.setEnabled(false);
				}
				Log.d("koko", "1");
				if (m_btnRefresh != null)
				    m_btnRefresh.setEnabled(true);
				Log.d("koko", "2");
                if (m_btnInfo != null)
                {
                    m_btnInfo.setVisibility(View.INVISIBLE);
                    m_btnInfo.setEnabled(false);
                }
				Log.d("koko", "3");
                if (btnSettings != null)
                {
                    btnSettings.setVisibility(View.VISIBLE);
                    btnSettings.setEnabled(true);
                }
				Log.d("koko", "4");
				// A root directory has an empty name, so "Catalog" is shown instead.
				setMyTitle(mCurrentDir.getName().compareTo("") == 0 ? "Catalog" : mCurrentDir.getName());
				if (m_txTitle != null)
				{
				    // Both LEFT_OF and START_OF are set so the title stops at the refresh button
				    // in left-to-right and right-to-left layouts alike.
				    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)m_txTitle.getLayoutParams();
				    param.addRule(RelativeLayout.LEFT_OF, R.id.imageButton_refresh);
				    param.addRule(RelativeLayout.START_OF, R.id.imageButton_refresh);
				}
				Log.d("koko", "5");
			}
			else
			{
				// Compares paths, so info and settings appear only when the exact home directory
				// is shown.
				boolean is_home = mCurrentDir.compareTo(JavelinFiles.getDocumentHomeDirectory()) == 0;

				populateWithFiles();
				if (m_btnDownload != null)
				{
    			    m_btnDownload.setEnabled(true);
    			    m_btnDownload.setVisibility(View.VISIBLE);
				}
				 
				if (m_btnRefresh != null)
				    m_btnRefresh.setEnabled(true);

				// Outside the home directory the info and settings buttons are hidden and
				// disabled.
				if (is_home)
		        {
                    if (m_btnInfo != null)
                    {
                        m_btnInfo.setVisibility(View.VISIBLE);
                        m_btnInfo.setEnabled(true);
                    }
                    
                    if (btnSettings != null)
                    {
                        btnSettings.setVisibility(View.VISIBLE);
                        btnSettings.setEnabled(true);
                    }
		        }
				else 
				{
				    if (m_btnInfo != null)
                    {
                        m_btnInfo.setVisibility(View.INVISIBLE);
                        m_btnInfo.setEnabled(false);
                    }
				    
				    if (btnSettings != null)
		            {
		                btnSettings.setVisibility(View.INVISIBLE);
		                btnSettings.setEnabled(false);
		            }
				}
				
				if (m_txTitle != null)
				{
		            // The home directory shows the app name as its title; other folders show their
		            // own name.
		            if (is_home)
		                 setMyTitle(getResources().getString(R.string.app_name));
		            else
		                 setMyTitle(mCurrentDir.getName().compareTo("") == 0 ? "Catalog" : mCurrentDir.getName());

				    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)m_txTitle.getLayoutParams();
				    // In file mode the title stops at the info button rather than the refresh
				    // button.
				    param.addRule(RelativeLayout.LEFT_OF, R.id.imageButton_info);
				    param.addRule(RelativeLayout.START_OF, R.id.imageButton_info);
				}
			}
		}
	}
	
	
	private void populateWithFiles()
	{
		// The list is emptied first, because the recursive restart below rebuilds it from scratch.
		mFiles.clear();

		boolean is_home = mCurrentDir.compareTo(JavelinFiles.getDocumentHomeDirectory()) == 0;
		
		// Sets the activity title, which differs from the custom title view handled by setMyTitle;
		// a root directory falls back to its full path.
		setTitle(mCurrentDir.getName().compareTo("") == 0 ? mCurrentDir.getPath() : mCurrentDir.getName());
		// The parent goes first so it becomes entry 0, which the adapter shows as ".." and
		// onBackPressed browses to.
		if (mCurrentDir.getParentFile() != null)
			mFiles.add(mCurrentDir.getParentFile()); //Add the up directory
		try
		{
			// If listFiles returns null, Arrays.sort throws and the catch below leaves the list
			// with only the parent entry.
			File[] files = mCurrentDir.listFiles();
			Arrays.sort(files);
			// At the home directory the special folder is listed right after the parent entry when
			// JavelinFiles provides one.
			if (is_home)
			{
				File f = JavelinFiles.getSpecialFolder(false);
				if (f != null)
					mFiles.add(f);
			}
	
			for (File file : files)
			{
				if (file.isDirectory())
				{
					// Directories whose lowercase names is_sys_path accepts are hidden from the
					// listing.
					if (!JavelinFiles.is_sys_path(file.getName().toLowerCase()))
						mFiles.add(file);
				}
				else
				{
					String szName = file.getName().toLowerCase();
					String szDRMZ = "." + JavelinFiles.drmz();
					String szDRMX = "." + JavelinFiles.drmx();
					// Only PDFs and files ending in the drmz or drmx suffix are listed; other file
					// types never appear.
					if (szName.endsWith(".pdf") || szName.endsWith(szDRMZ) || szName.endsWith(szDRMX))
						mFiles.add(file); //Populate the files
					else if (szName.endsWith(".xml"))
					{
						// An XML file stands for a catalog, whose items live in a directory of the
						// same name without extension beside it.
						String sDir = mCurrentDir + "/" + JavelinFiles.getFullFileNameWithoutExtension(file.getName());
						File f = new File(sDir);
						// When that directory is missing and mkdir succeeds, the listing restarts
						// so the new folder is included; the directory then exists, so the restart
						// cannot recurse again for the same file.
						if (!f.exists() && f.mkdir())
						{
							populateWithFiles();
							return;
						}
					}

				}
			}
		} 
		catch (Exception e)
		{

		}
		
		// The grid is null during the first browse in doInitialize, so the adapter is set later by
		// setupGrid.
		if (mGrid != null)
		    mGrid.setAdapter(new IconAdapter());
	}
	
	
	private void populateWithCatalogItems()
	{
		// mFiles is cleared so no stale file entries remain while the catalog adapter drives the
		// grid.
		mFiles.clear();

		String sTitle = getResources().getString(R.string.catalog);
        // The activity title becomes the catalog label, followed by the directory name when it has
        // one.
        setTitle(mCurrentDir.getName().compareTo("") == 0 ? sTitle : sTitle + ": " + mCurrentDir.getName());

		if (mGrid != null)
		    mGrid.setAdapter(new CatalogAdapter(mCurrentDir.getAbsolutePath(), this.getApplicationContext()));
	}
	


    @Override
	public void onCheck(boolean yes)
	{
		// A negative check moves the task to the back, finishes the activity and terminates the
		// process.
		if (!yes) 
		{
			moveTaskToBack(true);
			finish();
			System.exit(0);
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		JavelinApp app = (JavelinApp)getApplication(); 
		// The id is used as the position; IconAdapter's getItemId makes the two equal.
		if (app.isCatalog())
		{
			openCatalogItem((int)id);
		}
		else 
			openFileItem((int)id);
	}
	
	
	private void openCatalogItem(int index)
	{
		// Assumes the grid holds a CatalogAdapter, which is the case whenever the application is
		// in catalog mode.
		CatalogItem item = ((CatalogAdapter)mGrid.getAdapter()).getCatalog().getItems().get(index);
		openCatalogItem(item);
	}
	

	private void openCatalogItem(CatalogItem item)
	{
		String szFileName;
		JavelinApp app = (JavelinApp)getApplication(); 
		// The tapped item is stored on the application first, so later screens know which catalog
		// entry is open.
		app.setCurrentCatalogItem(item);

		// type 0 is the link back to the parent catalog
		if (item.getType() == CatalogItem.TYPE_PARENT_DIR)
		{
			// Parent links with no parent directory are ignored.
			String szParent = item.getParentDir();
			if (szParent != null)
			{
				File f = new File(szParent);
				writeLog("LOG.txt", "6");
				browseTo(f);
			}
			return;
		}
		
		// A zip item stands for a catalog package that is unpacked after download.
		boolean bZip = false;
		szFileName = item.getFileName();
		if (JavelinFiles.getFileExtension(szFileName).toLowerCase().equals("zip"))
		    bZip = true;
		
		// Anything after '?' is dropped and "%20" becomes a space, so "My%20Doc.pdf?x=1" maps to
		// the local name "My Doc.pdf", matching how DownloadTask decodes names.
		int iQuery = szFileName.indexOf('?');
		if (iQuery > 0)
		    szFileName = szFileName.substring(0, iQuery);
		if (szFileName.contains("%20"))
		    szFileName = szFileName.replace("%20", " ");
		
		// Names that would resolve outside the current directory, such as ones containing "../",
		// are refused with the missing-file alert.
		if (!isInsideCurrentDir(mCurrentDir.getAbsolutePath() + "/" + szFileName))
		{
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.no_file_err);
			return;
		}
		
		// An item not yet on disk is downloaded, except a zip whose catalog XML already exists
		// from an earlier unpack.
		if (!JavelinFiles.fileExists(mCurrentDir.getAbsolutePath() + "/" + szFileName))
		{
		    if (bZip)
		    {
		        // For a URL ending in "pack.zip" this looks for "pack.xml" in the current
		        // directory and, if found, opens the "pack" catalog directory instead of
		        // downloading again.
		        String sDir = mCurrentDir.getAbsolutePath() + "/" + JavelinFiles.getFileNameWithoutPathAndExtension(item.getURL()) + ".xml";
                File f = new File(sDir);
                if (f.exists())
                {
                    f = new File(JavelinFiles.getFullFileNameWithoutExtension(sDir));
                    writeLog("LOG.txt", "7");
                    browseTo(f);
                    return;
                }
		    }
		    
		    downloadCatalogItem(item);
		    return;
		}

		// PDFs open directly in the reader together with the item's thumbnail name.
		if (JavelinFiles.getFileExtension(szFileName).toLowerCase().equals("pdf"))
		{
			openFile(mCurrentDir.getAbsolutePath() + "/" + szFileName, item.getThumbFileName());
		}
		else if (JavelinFiles.getFileExtension(szFileName).toLowerCase().equals("xml"))
		{
			// A catalog XML item opens as the directory named after it, created on first use.
			if (!JavelinFiles.fileExists(mCurrentDir.getAbsolutePath() + "/" + szFileName))
			{
				downloadCatalogItem(item);
				return;
			}

			szFileName = mCurrentDir.getAbsolutePath() + "/" + JavelinFiles.getFileNameWithoutPathAndExtension(szFileName);
			File f = new File(szFileName);
			if (!f.exists())
				f.mkdir();
			
			writeLog("LOG.txt", "8");
			browseTo(f);
		}
		else
			openDRMZ(item);
	}

	
	private void downloadCatalogItem(final CatalogItem ci)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
			builder.setTitle(ci.getName());
		    builder.setMessage(R.string.wish_to_download)
		         .setCancelable(false)
		         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		         {
		             public void onClick(DialogInterface dialog, int id) 
		             {
		            	 // Only URLs starting with "http" are downloaded; otherwise the dialog
		            	 // closes without effect.
		            	 if (ci.getURL().startsWith("http"))
		            	 {
		            		 downloadFile(ci.getURL());
		            		 // The thumbnail is not fetched now but queued in m_sDownloadNext,
		            		 // which newDownloadComplete starts after the main file finishes.
		            		 if (ci.getThumbURL().startsWith("http"))
		            			 m_sDownloadNext = ci.getThumbURL();
		            	 }
		             }
		         })
		         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
		         {
		             public void onClick(DialogInterface dialog, int id) 
		             {
		                  dialog.cancel();
		             }
		         });
		 
		    AlertDialog alert = builder.create();
		    alert.show();
	}
	

	private void openFileItem(int index)
	{
		File file = mFiles.get(index);
        
        JavelinApp app = (JavelinApp)getApplication();
        // File mode has no current catalog item.
        app.setCurrentCatalogItem(null);
        
		if (file.isDirectory())
		{
			File f = file;
			// While inside the special folder, tapping any directory, including "..", goes back to
			// the home directory instead of the tapped one.
			if (JavelinFiles.getSpecialFolder(false) != null)
				if (mCurrentDir.compareTo(JavelinFiles.getSpecialFolder(false)) == 0)
					f = JavelinFiles.getDocumentHomeDirectory();
			
			writeLog("LOG.txt", "9");
			browseTo(f); 
		}
		else
		{
			// A local file's thumbnail is the PNG beside it with the same base name, so "a.pdf"
			// uses "a.png".
			String szThumbFile = JavelinFiles.getFullFileNameWithoutExtension(file.getAbsolutePath()) + ".png";
	        openFile(file.getAbsolutePath(), szThumbFile);
		}
	}
	

	private void openFile(String szFileName, String szThumbFile)
	{
		// A missing file shows an alert instead of launching anything.
		if (!(new File(szFileName)).exists())
		{
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.no_file_err);
			return;
		}

		// Only the "pdf" extension, compared case-insensitively, goes straight to the reader;
		// every other file is treated as protected.
		if (JavelinFiles.getFileExtension(szFileName).toLowerCase().equals("pdf"))
		{
			Intent i = new Intent();
			i.setClass(this, JavelinPDFActivity.class);
            i.putExtra("PDFPath", szFileName);
            startActivity(i);
		}
		else
		    openDRMZFromFile(szFileName, null);
	}
	

	private boolean openDRMZ(CatalogItem ci)
	{
		String szFileName = ci.getFileName();
		// Strips a query string as openCatalogItem does, then repeats the containment check before
		// opening.
		int    iQuery     = szFileName.indexOf('?');
		if (iQuery > 0)
			szFileName = szFileName.substring(0, iQuery);

		String szFullFileName = mCurrentDir.getAbsolutePath() + "/" + szFileName;
		if (!isInsideCurrentDir(szFullFileName))
		{
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.no_file_err);
			return false;
		}

		return openDRMZFromFile(szFullFileName, ci);
	}
	
	
	private boolean openDRMZFromFile(String szFullFileName, final CatalogItem ci)
	{
		DocInfo info = null;

		// The header supplies the document ID, counters, dates and data offset; an unreadable
		// header stops here.
		info = JavelinFiles.getHeader(szFullFileName);
		if (info == null)
		{
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.header_err);
			return false;
		}
		info.szFullFileName = szFullFileName;

	    // A loading message is shown, and each branch below hides it, immediately or after the
	    // delayed open.
	    JavelinGlobal.showProgress(this, getResources().getString(R.string.loading_msg));
	
		DocumentCounters dc = null;
		dc = DocumentDB_New.getCounters(this, info.dwDocID);
		// No stored counters means the document was never authorised on this device, so an
		// authorisation code is requested.
		if (dc == null)  //Not authorized
		{
			JavelinGlobal.hideProgress();
			getAuthCode(info);
		}
		else if (dc != null && dc.getOpenCounter() == 0)
		{
			JavelinGlobal.hideProgress();
			DocumentDB_New.removeItem(this, info.dwDocID);
			getAuthCode(info);
		}
		else
		{
		    final DocInfo di = info;
		    di.ci = ci;
            Handler handler = new Handler();

            // The open is posted 100 ms later so the loading message can appear before decryption
            // runs on the UI thread.
            handler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                    if (!openFromDocInfo(di))
                        Log.d("XXX", "Closed PRG");
                    JavelinGlobal.hideProgress();
                }
            }, 100);
		}

		// Returns true whenever the header was readable; the outcome of the delayed open is not
		// reported here.
		return true;
	}
	
	
	private boolean openFromDocInfo(DocInfo info)
	{	
		if (info == null)
			return false;

		final JavelinApp app = (JavelinApp)getApplication(); 
		// The counters are read again because they may have been created just now through the
		// auth-code flow.
		DocumentCounters dc = DocumentDB_New.getCounters(this, info.dwDocID);
		if (dc == null)
		{
		    JavelinGlobal.simpleAlert(this, R.string.error, R.string.doc_ctrs_err);
			return false;
		}
	
		if (dc.getOpenCounter() == 0)
		{	
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.anymore_err);
			return false;
		}

		// A document whose start date is still in the future is refused, with the start date in
		// the message.
		int   today = JavelinGlobal.getIntDate(Calendar.getInstance().getTime());
		if (today  <  info.dwStartDate)
		{
		    JavelinGlobal.simpleAlert(this, getResources().getString(R.string.error), getResources().getString(R.string.doc_2_early) + JavelinGlobal.getStringDate(info.dwStartDate));
			return false;
		}

		boolean isExpired = false;
		int iExpDate = info.dwExpiryDate;
		// With nExpiresAfter set, expiry counts from the date stored with the counters: stored on
		// day D with 30 days gives D+30, so opening on D+30 still works and on D+31 fails;
		// otherwise the fixed expiry date from the header applies.
		if (info.nExpiresAfter > 0)
		{
			Date  dStart   = dc.getDate();
			Calendar cal   = Calendar.getInstance();
			cal.setTime(dStart);
			cal.add(Calendar.DATE, info.nExpiresAfter);
			iExpDate = JavelinGlobal.getIntDate(cal.getTime());
		
			if (today  >  iExpDate)
				isExpired = true;
		}
		else
		{
			if (today  >  info.dwExpiryDate)
				isExpired = true;
		}
	
		if (isExpired)
		{
		    JavelinGlobal.simpleAlert(this, getResources().getString(R.string.error), getResources().getString(R.string.anymore_err) + "\n" + getResources().getString(R.string.doc_expired) + JavelinGlobal.getStringDate(iExpDate));
			return false;
		}
	
		try 
		{
			// Encrypted bytes are read from disk only when the DocInfo does not already carry
			// them.
			if (info.enc == null)
			{
				StringBuilder sError = new StringBuilder();
				byte[] dec = JavelinFiles.readBinary(info.szFullFileName, sError);
				if (dec == null)
				{
					JavelinGlobal.simpleAlert(this, info.szFullFileName, getResources().getString(R.string.error) + sError.toString());
					return false;
				}
			    info.enc = dec;
			}
		
			// Decryption yields an in-memory PDF stream; a null result means the content could not
			// be decrypted.
			MemoryStream  ms = Encryption.putDocumentToPDFStream(this, info.enc, info.nOffset);
			if (ms == null)
				{
				JavelinGlobal.simpleAlert(this, R.string.error, R.string.decrypt_err);
				return false;
			}
			// Drops the encrypted bytes once the decrypted stream exists.
			info.enc = null;
		
			// The reader gets the document info and stream through the application object rather
			// than intent extras.
			app.setDocInfo(info);
			app.setMs(ms);

			//Decrement opening counter
			if (dc.getOpenCounter() != -1) //If not unlimited
				dc.setOpenCounter(dc.getOpenCounter() - 1);
		    // The counters are written back every time: a counter of 3 becomes 2 and -1 stays -1.
		    DocumentDB_New.putCounters(this, info.dwDocID, dc);

		    Intent i = new Intent();
			i.setClass(this, JavelinPDFActivity.class);
            // Tells the reader to use the memory stream, with the internal file name, the
            // protected file's path and the thumbnail to show.
            i.putExtra("PDFMem",  "yes");
            i.putExtra("FILE_NAME", JavelinFiles.getInternalFile());
            i.putExtra("DRMZ_NAME", info.szFullFileName);
            if (info.ci != null)
                i.putExtra("THUMB_NAME", info.ci.getThumbFileName());
            else
                i.putExtra("THUMB_NAME", JavelinFiles.getFullFileNameWithoutExtension(info.szFullFileName) + ".png");
                
            // Records which document ID belongs to this path and persists the map immediately.
            Hashtable<String, Integer> hash = JavelinGlobal.getDocIDMap();
            if (hash != null)
            {
                hash.put(info.szFullFileName, info.dwDocID);
            }
            JavelinGlobal.saveDocIDMap();
			// Started for a result so that closing the reader triggers the temp-file cleanup in
			// onActivityResult.
			startActivityForResult(i, READER_ACTIVITY);
		}
		catch (Exception ex)
		{
		    // Any exception in the read, decrypt or launch steps shows an alert and hides the
		    // loading message.
		    JavelinGlobal.simpleAlert(this, "ERROR", ex.getLocalizedMessage());
            JavelinGlobal.hideProgress();

		    return false;
		}

		return true;
	}
	
	
	private void getAuthCode(DocInfo info)
	{
		Intent i = new Intent(this, AuthCodeActivity.class);

		JavelinApp app = (JavelinApp)getApplication(); 
		// The DocInfo is parked on the application so onActivityResult can finish the open once a
		// code arrives, and any previous decrypted data is cleared.
		app.setDocInfo(info);
		app.setDec(null);
		
        startActivityForResult(i, ENTER_AUTH_CODE);
	}


	private void deleteFile(final File file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The bundled catalog's directory can never be deleted; the attempt ends in a toast.
		if (m_sInitialCatalogDir != null && file.getAbsolutePath().equals(m_sInitialCatalogDir))
		{
			Toast.makeText(this, "ERROR: You cannot delete initial catalog", Toast.LENGTH_LONG).show();
			return;
		}
		
		builder.setTitle(file.getName()); 
	    builder.setMessage(R.string.wish_to_delete)
	         .setCancelable(false)
	         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {		            	
	            	 File parent = file.getParentFile();
	            	 // Directories are removed either as catalogs or as plain directory trees,
	            	 // then the grid moves to the parent.
	            	 if (file.isDirectory()) //catalog?
	            	 {
	            		 if (JavelinFiles.isDirectoryACatalog(file.getAbsolutePath()))
	            			 JavelinFiles.deleteCatalog(file);
	            		 else 
	            			 JavelinFiles.deleteDirectory(file);
	            		 
	            		 writeLog("LOG.txt", "10");
	            		 browseTo(parent);
	            		 return;
	            	 }
	            	 
	            	 // Side files go with the document: for "a.drmz" these are "a.png",
	            	 // "a.drmz.nfo" and "a.drmz.notes".
	            	 String sThumb = JavelinFiles.getFullFileNameWithoutExtension(file.getAbsolutePath()) + ".png";
	            	 if (JavelinFiles.fileExists(sThumb))
	            	 {
	            		 File f = new File(sThumb);
	            		 f.delete();
	            	 }
	            	 
	            	 String sNfo = file.getAbsolutePath() + ".nfo";
	            	 if (JavelinFiles.fileExists(sNfo))
	            	 {
	            		 File f = new File(sNfo);
	            		 f.delete();
	            	 }
	            	 
	            	 String sNotes = file.getAbsolutePath() + ".notes";
	            	 if (JavelinFiles.fileExists(sNotes))
	            	 {
	            		 File f = new File(sNotes);
	            		 f.delete();
	            	 }
	            	 
	            	 // For a drmz file, the stored counters and the path-to-ID entry are removed
	            	 // as well, so a reinstalled copy needs authorising again.
	            	 if (JavelinFiles.getFileExtension(file.getName()).toLowerCase().equals("drmz"))
	            	 {
	            		 DocInfo info = JavelinFiles.getHeader(file.getAbsolutePath());
	            		 if (info != null)
	            		 {
		            		 DocumentDB_New.removeItem(FileBrowserActivity.this, info.dwDocID);
	            		 }

	            		 JavelinGlobal.deleteFromDocidMap(file.getAbsolutePath());
	            	 }
	            	 
	            	 file.delete();
	            	 writeLog("LOG.txt", "11");
	            	 // Browsing the parent refreshes the listing without the deleted file.
	            	 browseTo(parent);
	            }
	         })
	         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	                  dialog.cancel();
	             }
	         });
	 
	    AlertDialog alert = builder.create();
	    alert.show();
	

	}


	private void rename(final File file, final File parent)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.rename));
    	builder.setMessage(file.getAbsolutePath());

    	final EditText input = new EditText(this);
    	// The field starts with the full path, but only the name part of what is entered is used.
    	input.setText(file.getAbsolutePath(), TextView.BufferType.EDITABLE);
    	builder.setView(input);

    	builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
    	{ 
    	    public void onClick(DialogInterface dialog, int whichButton) 
    	    {
    	    	String sNewName = JavelinFiles.getFileName(input.getText().toString());
    	    	String sExt     = JavelinFiles.getFileExtension(sNewName).toLowerCase();
    	    	// Catalog directories are renamed through renameCatalog, which handles their
    	    	// companion files.
    	    	if (JavelinFiles.isDirectoryACatalog(file.getAbsolutePath()))
    	    		 JavelinFiles.renameCatalog(file, sNewName);
    	    	else //check the name
    	    	{
        	    	// Typing a name without extension keeps the old one: renaming "/d/a.pdf" to
        	    	// "b" produces "b.pdf".
        	    	if (sExt.length() == 0 && JavelinFiles.getFileExtension(file.getName()).length() > 0)
        	    		sNewName += "." + JavelinFiles.getFileExtension(file.getName());
        	    	
        	    	// Side files are renamed first, so the same example moves "a.pdf.nfo" to
        	    	// "b.pdf.nfo", "a.pdf.notes" to "b.pdf.notes" and "a.png" to "b.png".
        	    	JavelinFiles.rename(file.getAbsolutePath() + ".nfo",   JavelinFiles.getFilePath(file.getAbsolutePath()) + "/" + sNewName + ".nfo");
        	    	JavelinFiles.rename(file.getAbsolutePath() + ".notes", JavelinFiles.getFilePath(file.getAbsolutePath()) + "/" + sNewName + ".notes");
        	    	JavelinFiles.rename( JavelinFiles.getFullFileNameWithoutExtension(file.getAbsolutePath()) + ".png", JavelinFiles.getFilePath(file.getAbsolutePath()) + "/" + JavelinFiles.getFullFileNameWithoutExtension(sNewName) + ".png");
        	    	file.renameTo(new File(parent, sNewName));
    	    	}
    	    	
    	    	writeLog("LOG.txt", "12");
	            browseTo(parent);
    	    }
    	});

    	builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			
    		}
    	});

    	builder.show();
	}
	
	
	/**
	 * Path of the file being moved; onChosenDir reads it when the chooser returns a folder.
	 */
	private String m_sMovingFile = null;
	
	private void moveFile(final File file)
	{
		m_sMovingFile = file.getAbsolutePath();
		// The chooser is rooted at the home directory, can create folders, hides catalogs and
		// opens at the file's current folder.
		DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(this, JavelinFiles.getDocumentHomeDirectoryName(), this);
		directoryChooserDialog.setNewFolderEnabled(true);
		directoryChooserDialog.setExcludeCatalogs();
		directoryChooserDialog.chooseDirectory(JavelinFiles.getFilePath(file.getAbsolutePath()));
	}
	

	private void longClickActions(final File file, final File parent, final CatalogItem ci)
	{
		int     rId;
		boolean drm = false;
		if (file == null)
			drm = false;
		else
		    drm = JavelinFiles.isDRMZ(file);
		// Catalog items pick a menu by whether a local file exists and whether it is protected; an
		// item with no file gets the info-only menu.
		if (ci != null)
			rId = (file != null ? (drm ? R.array.file_in_cat_drmz_options : R.array.file_options) : R.array.file_options_info);
		else 
		{
			if (JavelinFiles.getSpecialFolder(false) != null)
			{
				// The special folder gets no menu at all.
				if (file.compareTo(JavelinFiles.getSpecialFolder(false)) == 0)
					return;
			}

			
			// A directory with a same-named XML beside it, such as "Courses" next to
			// "Courses.xml", is a catalog and gets its own menu.
			if   (JavelinFiles.fileExists(file.getAbsolutePath() + ".xml"))
				rId = R.array.file_options_2;
			else if (drm)
				rId = R.array.file_options_drmz;
			else
			    rId = R.array.file_options_1;
		}
		
		final boolean bDRMZ = drm;
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.gallery_thumb)
		.setItems(rId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				   // Positions mean different actions per menu: 0 is info or delete for catalog
				   // items and rename for files, 1 is info or delete, 2 refreshes the cover or
				   // shares, 3 refreshes the file or shows info, 4 moves a file or removes
				   // authorisation, and 5 removes authorisation or refreshes the file.
				   switch (which)
				   {
				   		case 0:
				   		    if (ci != null)
				   		    {
				   		    	if (file == null) //catalog item info request
				   		    		showInfo(null, ci);
				   		    	else
				   		    		deleteFile(file);
				   		    }
				   		    else
				   		    	rename(file, parent);
				   		 break;
				   		 case 1:
					   		if (ci != null)
					   			 showInfo(file, ci);
						    else
						    	deleteFile(file);
				   		 break;
				   		 case 2:
			   		 		if (ci != null)
				   			    refreshCover(ci);
				   		 	else
				   		 	{
					        	// Sharing goes through the FileProvider authority built from the
					        	// package name, with the type taken from getMimeType.
					        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
					            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            shareIntent.setType(getMimeType(file));
					            
					            Uri uriToFile = FileProvider.getUriForFile						            
					            		         (FileBrowserActivity.this, 
					            		         FileBrowserActivity.this.getPackageName() + ".javelin3.package.name.provider", 
					            		         file);
					            
					            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
					            startActivity(Intent.createChooser(shareIntent, null));
				   		 	}
				   		 break;
				   		 case 3:
				   			 if (ci != null)
				   				  refreshFile(ci);
				   			 else
				   				 showInfo(file, ci);
				   		 break;
				   		case  4:
				   			if (ci == null)
	   							moveFile(file);
				   			else if (bDRMZ)
	            	      	     askToRemoveAuthorisation(file);
				        break;
				   		case 5:
				   			if (bDRMZ)
				   				askToRemoveAuthorisation(file);
				   			else
				   				refreshFile(ci);
				   			
				       break;
				   }
				   // The menu is dismissed after every choice, including positions that do nothing
				   // for the current menu.
				   dialog.dismiss();
			}
		}).create().show();
	}
	
	
	private void askToRemoveAuthorisation(final File file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(file.getName());
	    // Removal only happens after the user confirms.
	    builder.setMessage(R.string.remove_auth_confirmation)
	         .setCancelable(false)
	         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	            	 removeAuthorisation(file);
	             }
	         })
	         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	                  dialog.cancel();
	             }
	         });
	 
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	private void removeAuthorisation(final File file)
	{
	    if (file == null)
	        return;
	    
		final DocInfo info = JavelinFiles.getHeader(file.getAbsolutePath());
		if (info == null)
		{
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.header_err);
			return;
		}

		DocumentCounters dc = null;
		// Without counters there is nothing to remove, so the user is told the file is not
		// authorised.
		dc = DocumentDB_New.getCounters(this, info.dwDocID);
		if (dc == null) //Not authorized
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.not_authorised);
		else
		{
			// The log line sent to the server carries the stored code, the device ID and the
			// Android version.
			String s = "Removed code: " + dc.getCode() + " " +  JavelinGlobal.getUniquePsuedoID(this) + " " + JavelinGlobal.getAndroidVersion();
			// With the counters gone, the next open of this file finds none and asks for an
			// authorisation code again.
			DocumentDB_New.removeItem(this, info.dwDocID);
			ServerLogTask logTask = new ServerLogTask();
			logTask.execute(String.valueOf(info.dwDocID), s);
		}
	}
	
	
	private void showInfo(File fil, CatalogItem item)
	{
		DocumentCounters dc = null;
		PDFInfo        info = null;
		DocInfo       dInfo = null;
		
		// Without a file, only the catalog item is passed to the info screen and the other details
		// stay null.
		if (fil != null)
		{
		    String szFile = fil.getAbsolutePath();
		    long   nSize  = fil.length();
		    String szExt  = JavelinFiles.getFileExtension(fil.getAbsolutePath()).toLowerCase();
		    String szDrmz = JavelinFiles.drmz();
		    if (szExt.equals("pdf"))
		    {
			    Document  doc = new Document();
			    // The PDF library reports success as 0; any other value ends with an open error.
			    if (doc.Open(fil.getAbsolutePath(), "") != 0)
			    {
			    	JavelinGlobal.simpleAlert(this, R.string.error, R.string.open_err);
			    	return;
			    }
				
			    info = new PDFInfo();
			    info.populate(doc);
			    info.m_nPages = doc.GetPageCount();
			    doc.Close();
		    }
		    else if (szExt.equals(szDrmz))
		    {
			    dInfo = JavelinFiles.getHeader(fil.getAbsolutePath());
			    if (dInfo != null)
			    {
			    	dc     = DocumentDB_New.getCounters(this, dInfo.dwDocID);
					StringBuilder sError = new StringBuilder();
					byte[] dec = JavelinFiles.readBinary(fil.getAbsolutePath(), sError);
					if (dec != null)
					{
						// Protected files are decrypted to internal storage and opened as a stream
						// to read their PDF properties.
						MemoryStream  ms = Encryption.putDocumentToInternalStorage(this, dec, dInfo.nOffset);
						if (ms != null)
						{
							Document  doc = new Document();
							if (doc.OpenStream(ms, "") == 0)
							{
							    info = new PDFInfo();
							    info.populate(doc);
							    info.m_nPages = doc.GetPageCount();
							    doc.Close();
							    
					            // Temporary decrypted files are removed, then finalisation and
					            // garbage collection are requested once the decrypted data is no
					            // longer referenced.
					            JavelinFiles.deleteTempFiles();
							    
					            System.runFinalization();
					            Runtime.getRuntime().gc();
					            System.gc();                    
							}
						}
					}	
			    }
		    }
		    
		    // File name and size are attached only when PDF properties could be read.
		    if (info != null)
		    {
			    info.m_sFilename = szFile;
			    info.m_nSize     = nSize;
		    }
		}
   
	    openInfoActivity(info, dInfo, dc, item);
	}
	

	private void openInfoActivity(PDFInfo info, DocInfo dInfo, DocumentCounters dc, CatalogItem item)
	{
		Intent i = new Intent(this, DocumentInfoActivity.class);
		
	    JavelinApp app = (JavelinApp)getApplication();
		// All details travel to the info screen through the application object.
		app.putExtra(info, dInfo, dc, item);

		startActivity(i);
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) 
	{
		File          file;
		CatalogItem    ci = null;
		// The id doubles as the position, as for taps.
		int         iIndex = (int)id;

		JavelinApp app = (JavelinApp)getApplication();
		if (app.isCatalog())
		{	
			ci = ((CatalogAdapter)mGrid.getAdapter()).getCatalog().getItems().get(iIndex);
			String szFile = ci.getFullFileName();
			
			// For a zip item the relevant local file is the catalog XML it unpacks to.
			if (JavelinFiles.getFileExtension(szFile).toLowerCase().equals("zip"))
			    szFile = JavelinFiles.getFullFileNameWithoutExtension(szFile) + ".xml";
			
			// The file is offered only when it exists and resolves inside the current directory;
			// otherwise the menu works on the catalog item alone.
			if   (JavelinFiles.fileExists(szFile) && isInsideCurrentDir(szFile))
			{
			    file = new File(szFile);
			    longClickActions(file, file.getParentFile(), ci);
			}
			else
			    longClickActions(null, null, ci);
		}
		else
		{	
			// Guards against an id beyond the current file list.
			if (mFiles.size() > iIndex && iIndex >= 0)
			{
				file = mFiles.get(iIndex);
				longClickActions(file, file.getParentFile(), ci);
			}
		}

		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}
	
	
	private void refreshCover(final CatalogItem item)
	{
		if (JavelinGlobal.isOnline(this))
		{
			// Only an http or https thumbnail URL, matched in lower case, is downloaded; anything
			// else shows an error.
			if (item.getThumbURL().length() > 0 && item.getThumbURL().toLowerCase().matches("https?://.*"))
			{
			    downloadFile(item.getThumbURL());
			}
			else 
			{
			    JavelinGlobal.simpleAlert(this, R.string.error, R.string.wrong_url_err);
			}
		}
		else
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.offline_err);
	}
	

	private void refreshFile(final CatalogItem item)
	{
		// Called with a null item from the file-mode menu, this does nothing.
		if (item == null)
			return;
		
		if (JavelinGlobal.isOnline(this))
		{
			// Same rule as refreshCover, applied to the document URL.
			if (item.getURL().length() > 0 && item.getURL().toLowerCase().matches("https?://.*"))
			{
				downloadFile(item.getURL());
			}
			else 
			{
			    JavelinGlobal.simpleAlert(this, R.string.error, R.string.wrong_url_err);
			}
		}
		else
			JavelinGlobal.simpleAlert(this, R.string.error, R.string.offline_err);
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	{
		if (mLastSelected != null)
			mLastSelected.deselect();
		
		// Selection events can arrive without a view; the previous highlight is still removed
		// then.
		if (view != null)
		{
		    mLastSelected = (IconView)view;
		    mLastSelected.select();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
		if (mLastSelected != null)
		{
			mLastSelected.deselect();
			mLastSelected = null;
		}
	}

	
	private void refresh()
	{
	    JavelinFiles.getSpecialFolder(true);
		JavelinApp app = (JavelinApp)getApplication();
		// Only an online catalog is re-downloaded; otherwise the directory is just relisted.
		if (app.isCatalog() && JavelinGlobal.isOnline(this))
		{
		    if (!checkDownloadQueue())
		        return;
		    
		    CatalogAdapter a = (CatalogAdapter)mGrid.getAdapter();
			if (a != null)
			{
				Catalog c      = a.getCatalog();
				String szURL   = c.getCatalogURL();
				// "%20" is decoded and the URL re-encoded keeping ':' and '/', so
				// "My%20Courses.xml" ends up as "My%20Courses.xml" again with spaces and other
				// characters escaped consistently.
				if (szURL.contains("%20"))
				    szURL = szURL.replace("%20", " ");

				szURL = Uri.encode(szURL, ":/");
				
				if (szURL.length() > 0)
				{
				    // The catalog flag makes DownloadTask save to the current directory's path
				    // plus ".xml", overwriting the catalog file beside this directory.
				    if (!downloadFileEx(   Uri.parse(szURL), true   ))
				        JavelinGlobal.simpleAlert(this, R.string.error, R.string.dwnl1_err);
				    else
				    {
				        Vector <CatalogItem> vect = c.getItems();
				        for (int i = 0; i < vect.size(); i++)
				        {
				            CatalogItem ci = vect.elementAt(i);
				            if (ci.getThumbURL().length() > 0)
				            {
				                if (ci.getThumbURL().toLowerCase().matches("https?://.*"))
				                {
				                    String  sImage = ci.getThumbFileName();
				                    sImage = mCurrentDir.getAbsolutePath() + "/" + sImage;
				                    if (!JavelinFiles.fileExists(sImage))
				                    {
    				                    // Only thumbnails missing locally are fetched;
    				                    // downloadFile decodes "%20" and encodes again, so an
    				                    // encoded name like "a%20b.png" is requested unchanged.
    				                    downloadFile(Uri.encode(ci.getThumbURL(), ":/"));
				                    }
				                }
				            }
				        }
				    }
				}
			}
		}
		
		writeLog("LOG.txt", "13");
		// Downloads are asynchronous, so this listing shows the old state; newDownloadComplete
		// relists once each file arrives.
		browseTo(mCurrentDir);
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The download-manager and stop ids are handled here although setupToolbarButtons
			// binds no listener to them.
			case R.id.btnDM: showDownloadManager(); break;
		    case R.id.btnDownload: onDownload(); break;
		    case R.id.btnStop:     stopDownload(); break;
		    case R.id.imageButton_home: 
    	    	
		    	writeLog("LOG.txt", "14");
		    	browseTo(JavelinFiles.getDocumentHomeDirectory()); 
		    	break;
	    
		    case R.id.imageButton_info:
		    	{
	                onInfo();
		    	}
		    	break;

            case R.id.imageButton_refresh:
    	    	{
                   refresh();
    	    	}
    	    	break;
    	    	
			case R.id.imageButton_settings:
    			openSettings();
				break;

    	    case  R.id.imageButton_multidoc:    
	            {
    	        	onMultidoc();
    	    	}
    	    break;
		}
	}
	
	
    private static final int SHOW_RECENT_DOCS = 9929;

    private void onMultidoc()
    {
         Intent intent = new Intent(this, MultiDocActivity.class);
         // The recent-documents screen returns a file name that onActivityResult opens.
         startActivityForResult(intent, SHOW_RECENT_DOCS);
    }


	private static final int SHOW_PREFERENCES = 9919;
	
	
	private void openSettings()
	{
		Intent intent = new Intent(this, JavelinPreferencesActivity.class);
	    // Its result is not handled in onActivityResult; preference changes reach
	    // onSharedPreferenceChanged instead.
	    startActivityForResult(intent, SHOW_PREFERENCES);		
	}
	
	
    
    private void onInfo()
	{
		Intent intent = new Intent(this, AboutJavelinActivity.class);
	    startActivity(intent);
	}
	

	private void stopDownload()
	{
		DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		// Only running downloads this app enqueued, as isMine reports, are removed from the system
		// queue.
		Cursor c = dm.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING));

		if (c ==null)
			JavelinGlobal.closeDownloadWindow();
		else
		{
			while (c.moveToNext()) 
			{
				long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
				if (JavelinGlobal.isMine(id))
					dm.remove(id);
			}
			c.close();
		}
		
		// The download window is closed in every case, after any removals.
		JavelinGlobal.closeDownloadWindow();
	}
	
	
	private void  onDownloadSmall()
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
		{
			JavelinGlobal.simpleAlert(this, "Not supported", "This feature is not supported for: " + JavelinGlobal.getVersionString());
			return;
		}

		downloadFile("http://downloads.example/files/objc.pdf");
	}
	
	
	private void  onDownload()
	{
		// Gingerbread and earlier are refused; newer versions choose a file and the returned URI
		// goes to downloadFileEx.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
		{
			JavelinGlobal.simpleAlert(this, "Not supported", "This feature is not supported for: " + JavelinGlobal.getVersionString());
			return;
		}
		
		chooseFileToDownload();
	}
	
	
	private void chooseFileToDownload()
	{
		Intent intent = new Intent(this, DownloadFileActivity.class);
        startActivityForResult(intent, SELECT_DOWNLOAD_FILE);
	}
	
	
	@Override
	public void onBackPressed()
	{
		if (mCurrentDir == null)
		{
			super.onBackPressed();
			return;
		}
		
		// At the home directory back leaves the activity.
		if (mCurrentDir.getAbsolutePath().compareTo(JavelinFiles.getDocumentHomeDirectoryName()) == 0)
		{
			super.onBackPressed();
			return;
		}
		
		JavelinApp app = (JavelinApp)getApplication(); 		 
		if (app.isCatalog())
		{	
			// In catalog mode the first item's parent directory is used as the way up.
			CatalogAdapter a = (CatalogAdapter)mGrid.getAdapter();
			Vector <CatalogItem> items = a.getCatalog().getItems();
			CatalogItem  item = items.get(0);
			
			File f = null;
			String szDir = item.getParentDir();
			if (szDir != null)
			{
				f = new File(szDir);
				writeLog("LOG.txt", "15");
	            browseTo(f);
			}
		}
		else
		{
			// In file mode the first entry is the parent directory when there is one; an empty
			// list leaves the activity.
			if (mFiles != null && mFiles.size() > 0)
			{
				File f = mFiles.get(0);
				if (f.isDirectory())
				{
					writeLog("LOG.txt", "16");
					browseTo(f);
					return;
				}
			}	
			else
				super.onBackPressed();
		}
	}

	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
	
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK)
			return;

		switch (reqCode)
		{
			case READER_ACTIVITY: 
			    // Decrypted temp files are deleted once the reader returns.
			    JavelinFiles.deleteTempFiles();
			    break;
			    
			case ENTER_AUTH_CODE:
			{
				String szCode   = data.getStringExtra("authorisation_code");
				String szResult = data.getStringExtra("authorisation_result");
				String szError  = data.getStringExtra("authorisation_error");
				String szCheck  = data.getStringExtra("authorisation_check");
				String szHash   = data.getStringExtra("authorisation_hash");
				
				JavelinApp app = (JavelinApp)getApplication(); 
				DocInfo    info = app.getDocInfo();
				
				// The check string joins result, document ID, hash and error: result "OK", ID 42,
				// hash "h" and no error give "==OK++42++h++==", whose digest must equal the
				// returned check value.
				String sToEncrypt = String.format("==%s++%d++%s++%s==", szResult, info != null ? info.dwDocID : 0, szHash, szError);
				// Authorisation fails on a digest mismatch, an empty result or any error text.
				if ((JavelinGlobal.calcDigest(sToEncrypt).compareTo(szCheck) != 0) || szResult.length() == 0 || szError.length() > 0)
				{
				    if (szError.length() > 0)
				        JavelinGlobal.simpleAlert(this, "ERROR", szError);
				    else
				        JavelinGlobal.simpleAlert(this, "ERROR", "Unable to authorize");
			            
				    break;
				}
				

				// New counters start from the opening, page and printing limits in the document
				// header and are stored under its ID before the open is retried.
				DocumentCounters dc = new DocumentCounters();
				dc.setCode(szCode);
				dc.setOpenCounter(info.dwOpeningCount);
				dc.setPageCounter(info.dwPagesToPrint);
				dc.setPrintCounter(info.dwPrintingCount);
				DocumentDB_New.putCounters(this, info.dwDocID, dc);

				JavelinGlobal.showProgress(this, getResources().getString(R.string.loading_msg));
				if (!openFromDocInfo(info))
				    JavelinGlobal.hideProgress();
			}
			break;
			
			case  SHOW_RECENT_DOCS:
			    {
			        String sFileName = data.getStringExtra("document_file_name"); 
			        openFile(sFileName, null);
			    }
			    break;

		    case SELECT_DOWNLOAD_FILE:
		        // The URI chosen in the download screen is fetched into the current directory.
		        if (!this.downloadFileEx( data.getData(), false))
		            JavelinGlobal.simpleAlert(this, R.string.error, R.string.dwnl1_err);
		        break;
		}
	}

	
	private void onDownloadCatalog()
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
		{
			JavelinGlobal.simpleAlert(this, "Not supported", "This feature is not supported for: " + JavelinGlobal.getVersionString());
			return;
		}

		downloadFile("http://www.catalog-host.example/verlag/vsr.xml");
	}
	
	private void  showDownloadManager()
	{
		Intent i = new Intent();
		// Opens the system list of downloads; also used when a download notification is tapped.
		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		startActivity(i);
	}
	
	
	private boolean checkDownloadingFile(DownloadManager dm, Uri uri)
	{
        Cursor c     = dm.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING));
        String szURL = uri.toString();
        
        while (c.moveToNext()) 
        {
            long      id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            if (JavelinGlobal.isMine(id))
            {
                String sUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                if (sUri.compareTo(szURL) == 0)
                    return false;
            }
        }
        
        return true;
        
	}
	
	
	private String m_sDownloadNext = null;
	
	
	private boolean downloadFile(String szURL)
	{
		// A query string is replaced by "?dl=1"; a '?' at position 0 is left alone because the
		// check needs a positive index.
		int iQuery = szURL.indexOf('?');
	    if (iQuery > 0)
	        szURL = szURL.substring(0, iQuery) + "?dl=1";
	    
		// "%20" is turned back into a space before encoding, so "a%20b.pdf?x=1" becomes "a
		// b.pdf?dl=1" and then "a%20b.pdf?dl=1", without double-encoding the percent sign.
		if (szURL.contains("%20"))
		    szURL = szURL.replace("%20", " ");

		szURL = Uri.encode(szURL, ":/=?");
		
		
		// Plain downloads never use the catalog path.
		return downloadFileEx(Uri.parse(szURL), false);
	}
	
	
	private void showDownloadWindow(final long id)
	{
	}
	

	/**
	 * Handles completions from the system DownloadManager, looking at failed, successful and
	 * pending entries that isMine reports as this app's.
	 */
	private BroadcastReceiver onComplete = new BroadcastReceiver() 
	{
		public void onReceive(Context ctxt, Intent intent)
		{
		    Cursor c;
            DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            // A null cursor is treated as a failed download.
            c = dm.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_PENDING));

            if (c == null) 
            { 
                JavelinGlobal.closeDownloadWindow();
                JavelinGlobal.clearDownloadWindow();
                showCustomToast(getResources().getString(R.string.dwnl_err), R.drawable.error);
            }
            else
            {
                while (c.moveToNext()) 
                {
                    long lDownID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    if (JavelinGlobal.isMine(lDownID))
                    {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_FAILED)
                        {
                            // Reason codes map to readable text; the HTTP 401, 400 and 404 cases
                            // cover servers reporting HTTP status codes as the reason, and
                            // anything else shows the raw code.
                            int   reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            String sErr = null;
                            switch(reason)
                            {
                                case DownloadManager.ERROR_CANNOT_RESUME:     sErr = "Cannot resume"; break;
            
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:  sErr = "Device not found"; break;
            
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS: sErr = "File already exists"; break;
            
                                case DownloadManager.ERROR_FILE_ERROR: sErr = "File error"; break;
            
                                case DownloadManager.ERROR_HTTP_DATA_ERROR: sErr = "HTTP data error"; break;
            
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE: sErr = "Insufficient space"; break;
            
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS: sErr = "Too many redirects"; break;
            
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: sErr = "Unhabdled HTTP code"; break;
            
                                case DownloadManager.ERROR_UNKNOWN: sErr = "Unknown error"; break;
                                
                                case HttpURLConnection.HTTP_UNAUTHORIZED: sErr = "Unauthorized (err: 401)"; break;
                                case HttpURLConnection.HTTP_BAD_REQUEST: sErr = "Bad request (err: 400)"; break;
                                case HttpURLConnection.HTTP_NOT_FOUND: sErr = "Not found (err: 404)"; break;

                                default: sErr = String.format("Code %d", reason);
                            }
                            JavelinGlobal.closeDownloadWindow();
                            JavelinGlobal.clearDownloadWindow();
                            JavelinGlobal.removeDownloadRef(lDownID);
                            showCustomToast("ERROR: " + sErr, R.drawable.error);
                            // A failed catalog download restores the backup: "X.xml.bkp" is
                            // renamed to "X.xml" and the grid moves to "X".
                            if (m_sBackupFile != null)
                            {
                                File fil = new File(m_sBackupFile);
                                if (fil.exists())
                                {
                                    try
                                    {
                                        String s = JavelinFiles.getFullFileNameWithoutExtension(m_sBackupFile);
                                        fil.renameTo(new File(s));
                                        s = JavelinFiles.getFullFileNameWithoutExtension(s);
                                        File f = new File(s);
                                        browseTo(f);
                                    }
                                    catch (Exception ex)
                                    {
                                        writeLog("LOG.txt", "Umable to retrieve backup file");
                                        writeLog("LOG.txt", ex.getLocalizedMessage());
                                    }
                                }
                            }
                            
                            // Handling stops at the first failed entry; later entries wait for the
                            // next broadcast.
                            return;
                        }                
                  
                        String sOpen = null;
                        // The local URI is preferred; when it is missing or unparsable the local
                        // file name column is tried.
                        String sUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        try
                        {
                            if (sUri != null)
                                sOpen = Uri.parse(sUri).getPath();
                        }
                        catch (Exception ex)
                        { }
                        
                        if (sOpen == null)
                            try
                            {
                                sOpen = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            }
                            catch (Exception ex)
                            { }
                        
                        if (sOpen == null)
                        {
                             showCustomToast("ERROR: Unable to download file.", R.drawable.error);
                        }
                        else 
                        {
                            // Only a successful entry is processed; a pending one produces a
                            // status toast.
                            if (status == DownloadManager.STATUS_SUCCESSFUL)
                            {
                                JavelinGlobal.closeDownloadWindow();
                                JavelinGlobal.clearDownloadWindow();
                                JavelinGlobal.removeDownloadRef(lDownID);
                                processDownloadedFile(sOpen);
                            }
                            else
                            {
                            	showCustomToast("Download status: " + statusMessage(c), R.drawable.error);
                            }
                        }
                    }
                }
            
                // The cursor is closed after all entries are handled, but not on the early return
                // after a failure.
                c.close();
            }
		}
	};
	
	
	private String  m_sBackupFile        = null;

	
	private boolean replaceExistingFile(String sFileName)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(JavelinFiles.getFileName(sFileName));
	    builder.setMessage(R.string.file_replace)
	         .setCancelable(false)
	         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	                 m_bReplace       = true;
	             }
	         })
	         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	            	m_bReplace       = false;
	                dialog.cancel();
	             }
	         });
	 
	    AlertDialog alert = builder.create();
	    alert.show();
	    
	
		return m_bReplace;
	}
	
	
	private BroadcastReceiver onNotificationClick = new BroadcastReceiver() 
	{
	    public void onReceive(Context ctxt, Intent intent) 
	    {
	    	// Tapping a download notification opens the system download list.
	    	showDownloadManager();
	    }
	};
	
	
	private void confirmToOpenFile(String sFile)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(getResources().getString(R.string.open_file));
	    builder.setMessage(sFile)
	         .setCancelable(false)
	         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	                 
	             }
	         })
	         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	                  dialog.cancel();
	             }
	         });
	 
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	
	private void dmReceiverSetup()
	{
	}


	@Override
	public void FileDownloaded(String fileName)
	{
		// Downloads completed through FileDownloadListener just relist the current directory.
		refreshGrid();
	}
	
	
	private void refreshGrid()
	{
		writeLog("LOG.txt", "17");
		// The common refresh path: relisting goes through browseTo with the current directory, so
		// buttons and title are reset too.
		browseTo(mCurrentDir);		
	}

	
	@Override
	public void FileDownloadError(String errMSG)
	{
		Log.d("ZZZ", errMSG);
	}
	
	
	private String statusMessage(Cursor c)
	{
	    String sMessage;
	    
	    // Failed and successful statuses also close and clear the download window while building
	    // the message.
	    int    status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	    switch(status)
	    {
	        case DownloadManager.STATUS_FAILED:
	            {
	              JavelinGlobal.closeDownloadWindow();
	              JavelinGlobal.clearDownloadWindow();
	              sMessage = "Download failed!" + "\n" +  c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)) + "\n";
	              int    reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)); 
	              // The failure text lists the URI and the HTTP error text for the reason code.
	              sMessage += JavelinGlobal.getHTTPError(reason);
	            }
	            break;
	    
	        case DownloadManager.STATUS_PAUSED:
	            sMessage = "Download paused!";
	            break;
	            
	        case DownloadManager.STATUS_PENDING:
	            sMessage = "Download pending!";
	            break;
	            
	        case DownloadManager.STATUS_RUNNING:
	            sMessage = "Download in progress!";
	            break;
	            
	        case DownloadManager.STATUS_SUCCESSFUL:
	            {
	            	JavelinGlobal.closeDownloadWindow();
	                JavelinGlobal.clearDownloadWindow();
	                sMessage = "Download complete!";
	            }
	            break;
	            
	        default:
	            sMessage = "Download is nowhere in sight";
	            break;
	    }
	    
	    return sMessage;
	}
	

	private void processDownloadedFile(String szFileName)
	{
        String szExt = JavelinFiles.getFileExtension(szFileName).toLowerCase();

        writeLog("LOG.txt", "DOWNLOADED TO: " + szFileName);
        String szRealName = "";
        
        // Plain downloads arrive with an added ".dwn" suffix, which must be removed before the
        // file is usable.
        if (szExt.equals("dwn"))    
        {
            // An HTML body in place of the file is treated as an error page: it is renamed to
            // ".html" and shown in a viewer, and processing stops.
            if (JavelinFiles.isHTML(szFileName))
            {
            	writeLog("LOG.txt", "DOWNLOADING ERROR");
                String  szNewName = JavelinFiles.getFullFileNameWithoutExtension(szFileName) + ".html";
                File         f = new File(szNewName);
                if (f.exists())
                    f.delete();
                
                f   = new File(szFileName);
        	    f.renameTo(new File(szNewName));
                
                File fNew = new File(szNewName);
                Uri uri = FileProvider.getUriForFile
                		(FileBrowserActivity.this, 
                		 FileBrowserActivity.this.getPackageName() + ".javelin3.package.name.provider", 
                		fNew);
                
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                
                return;
            }
            
            // Removing the suffix turns "a.pdf.dwn" into "a.pdf"; an older file with that name is
            // deleted first so the rename can succeed.
            String sRaw = JavelinFiles.getFullFileNameWithoutExtension(szFileName);
            writeLog("LOG.txt", "DOWNLOADED TO REAL FILE: " + sRaw);
            File         f = new File(sRaw);
            if (f.exists())
                f.delete();
            
    	    f   = new File(szFileName);
    		f.renameTo(new File(sRaw));
    		
    		f   = new File(szFileName);
    		f.delete();
            // The extension and display name are recomputed from the real name, so "a.pdf" is
            // dispatched as a PDF.
            szExt = JavelinFiles.getFileExtension(sRaw).toLowerCase();
            szRealName = JavelinFiles.getFileName(sRaw);
            szFileName = sRaw;
        }

        String drmz = JavelinFiles.drmz();
        if (szExt.equals("pdf"))
        {
            writeLog("LOG.txt", "PDF DOWNLOADED: " + szRealName);
            showCustomToast("SUCCESS:\r\n" + szRealName + " downloaded", -1);
            refreshGrid();
        }
        else if (szExt.equals(drmz))
        {
            writeLog("LOG.txt", "DRMZ DOWNLOADED: " + szRealName);
            showCustomToast("SUCCESS:\r\n" + szRealName + " downloaded", -1);
            refreshGrid();
        }
        else if (szExt.equals("xml"))
        {
            writeLog("LOG.txt", "XML CATALOG DOWNLOADED: " + szRealName);
            showCustomToast("SUCCESS:\r\nCatalog " + szRealName + " downloaded", -1);
            // A catalog XML gets its sibling directory created by processCatalogFile.
            processCatalogFile(szFileName);
        }
        else if (szExt.equals("zip"))
        {
            writeLog("LOG.txt", "ZIP DOWNLOADED: " + szRealName);
            showCustomToast("SUCCESS:\r\nCatalog " + szRealName + " downloaded" , -1);
            
            // Zip packages are unpacked in place before the archive is removed.
            processZipFile(szFileName);
        }
        else
        	refreshGrid();
    }
	

	private void processZipFile(String sZipPath)
	{
	    // Unpacks into the zip's own folder, so the catalog XML it carries lands beside the other
	    // files.
	    Decompress d = new Decompress(sZipPath, JavelinFiles.getFilePath(sZipPath) + "/");
	    d.unzip();
	    // Relisting lets populateWithFiles create a directory for each unpacked catalog XML.
	    this.refreshGrid();
	    
	    File f = new File(sZipPath);
	    // The archive is deleted only after unpacking and relisting.
	    f.delete();
	}
	
	
	private void showCustomToast(String sMessage, int iIconId)
	{
	    LayoutInflater     inflater = getLayoutInflater();

	    try
	    {
    	    View toastView = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root) );
    
    	    TextView    text = (TextView)toastView.findViewById(R.id.toastTextView);
    	    ImageView   icon = (ImageView)toastView.findViewById(R.id.toastImageView);
    
    		text.setText(sMessage);
    		// A non-positive icon id, such as the -1 success callers pass, shows the launcher
    		// icon.
    		icon.setImageResource(iIconId > 0 ? iIconId : R.drawable.ic_launcher);
    
    		Toast toast = new Toast(getApplicationContext());
    		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    		toast.setDuration(Toast.LENGTH_LONG);
    
    		toast.setView(toastView);
    		toast.show();
	    }
	    catch (Exception ex)
	    {
	        // If the custom layout cannot be built, a plain toast with the exception's message is
	        // shown instead.
	        Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	    }
	}	

	
	private void processCatalogFile(String szFileName)
	{
		writeLog("LOG.txt", "Processing catalog: " + szFileName);

		// The catalog directory is the XML path without its extension, matching what
		// copyInitialCatalog and populateWithFiles expect.
		String szPath = JavelinFiles.getFullFileNameWithoutExtension(szFileName);
		writeLog("LOG.txt", "CATALOG DIR: " + szPath);
		if (!JavelinFiles.fileExists(szPath))
		{
			writeLog("LOG.txt", "CREATING CATALOG DIR");
			if (!new File(szPath).mkdir())
			{
				writeLog("LOG.txt", "UNABLE TO CREATE CATALOG DIR");
                Toast.makeText(this, getResources().getString(R.string.cat_proc_err), Toast.LENGTH_LONG).show();
			}
			else
				writeLog("LOG.txt", "CATALOG DIR CREATED");
		}
	    
	    try
	    {
	        // Any exception from relisting is swallowed so catalog processing never ends in a
	        // crash.
	        refreshGrid();
	    }
	    catch (Exception ex)
	    {
	        
	    }
	}
	

	@Override
	public void onChosenDir(String chosenDir)
	{
		// Moves the chosen file into the selected folder under its own name.
		String   szNewName = chosenDir + "/" + JavelinFiles.getFileName(m_sMovingFile);
		JavelinFiles.rename(m_sMovingFile, szNewName);
		
		// The PNG thumbnail and the ".nfo" and ".notes" side files follow the file when they
		// exist, keeping their names.
		String s     = JavelinFiles.getFullFileNameWithoutExtension(m_sMovingFile) + ".png";
		String sPath = chosenDir + "/" + JavelinFiles.getFileName(s);
		if (JavelinFiles.fileExists(s))
			JavelinFiles.rename(s, sPath);
		
		s     = m_sMovingFile + ".nfo";
		sPath = chosenDir + "/" + JavelinFiles.getFileName(s);
		if (JavelinFiles.fileExists(s))
		{
			JavelinFiles.rename(s, sPath);
		}
		
		s     = m_sMovingFile + ".notes";
		sPath = chosenDir + "/" + JavelinFiles.getFileName(s);
		if (JavelinFiles.fileExists(s))
		{
			JavelinFiles.rename(s, sPath);
		}

		refreshGrid();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String sKey)
	{
		String sTest;
		try 
		{
		    // The value read is not used any further; exceptions are only logged.
		    sTest = prefs.getString("link_colour", "0");
		} 
		catch (Exception e) 
		{
			Log.d("XXX", e.getLocalizedMessage());
		}
	}


	@Override
	public void newDownloadComplete(String sResult)
	{
	    // inform user on complete
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			// The dialog shown for the finished task is dismissed and the field cleared.
			mProgressDialog.hide();
			mProgressDialog.dismiss();
			mProgressDialog = null;
			Log.d("pppp1", "progress hidden");
		}
	    // Results starting with "ERROR:" come from DownloadTask failures or cancellation; anything
	    // else is a saved file path.
	    if (sResult.startsWith("ERROR:"))
	    {
	        showCustomToast(sResult
	        			, R.drawable.error);
		}
		else
		    processDownloadedFile(sResult);
		
		if (m_sDownloadNext != null)
		{
			// The queued URL is cleared before starting it, so the next completion does not
			// download it again.
			String sNext = m_sDownloadNext;
			m_sDownloadNext = null;
			downloadFile(sNext);
			
		}
	}

	
	public  boolean             m_bReplace = false;
	private boolean downloadFileEx(Uri uri, boolean bCatalog)
	{
		// Each call makes a new task and dialog and overwrites the activity's fields; the Cancel
		// button keeps a handle on its own task.
		final DownloadTask task = new DownloadTask(this);
		downloadTask = task;
		downloadTask.setListener(this);

		// The shared cancel flag is reset so an earlier cancellation does not affect this
		// download.
		JavelinGlobal.setCancelDownload(false);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Only the Cancel button can stop the download; back and outside taps are ignored.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Downloading file, please wait.");
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean b = task.cancel(true);
				Log.d("pppp1", "Cancel button tapped: " + b);
			}
		});
		
		// execute this when the downloader must be fired
		downloadTask.execute(uri.toString(), bCatalog ? "TRUE" : "FALSE", mCurrentDir.getAbsolutePath());
		// Always true: failures are reported later through newDownloadComplete.
		return true;
	}


	// usually, subclasses of AsyncTask are declared inside the activity class.
	// that way, you can easily modify the UI thread from here
	public ProgressDialog mProgressDialog = null;
	/**
	 * Most recently started task; each downloadFileEx call replaces it.
	 */
	public DownloadTask downloadTask = null;
	
	/**
	 * Fetches one URL over HttpURLConnection into a file and reports the saved path, or an
	 * "ERROR:" message, to the listener on the UI thread.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String>
	{
	
	    private NewDownloadInterface mListener = null;
		// this task's own dialog: a refresh runs several tasks, each made with its own dialog
		private ProgressDialog mProgressDialog = null;
		
		/**
		 * Context passed in by downloadFileEx, which is this activity.
		 */
		private Context context;
	    private PowerManager.WakeLock mWakeLock;
	
		private boolean   mCancel = true;
		
		public DownloadTask(Context context)
		{
			this.context = context;
		}
	
		public void setListener(NewDownloadInterface nl)
		{
			mListener = nl;
		}
		
		public void doCancel()
		{
			mCancel = true;
			JavelinGlobal.setCancelDownload(true);
			Log.d("pppp1", "mCancel set to " + mCancel);
		}
		
	
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        mCancel = false;
			JavelinGlobal.setCancelDownload(false);
	        // execute calls onPreExecute on the calling thread, so the dialog captured here is the
	        // one downloadFileEx made just before starting this task.
	        mProgressDialog = FileBrowserActivity.this.mProgressDialog;
	        mProgressDialog.show();
	    }
	
	    @Override
	    protected void onPostExecute(String sMessage)
	    {
			super.onPostExecute(sMessage);
			Log.d("pppp1", "onPostExecute: " + sMessage);
			// The task's own dialog goes back into the activity field so newDownloadComplete
			// dismisses this task's dialog even if a later task replaced it.
			FileBrowserActivity.this.mProgressDialog = mProgressDialog;
			if (mListener != null)
		        mListener.newDownloadComplete(sMessage);
	    }
		@Override
		protected void onCancelled(String sCancelled)
		{
			// A cancelled task ends here instead of onPostExecute; a null result becomes "ERROR:
			// Cancelled!" so the listener still sees an error.
			super.onCancelled();
			String s = sCancelled;
			if (s == null)
				s = "ERROR: Cancelled!";
			Log.d("pppp1", "onCancelled: " + s);
			FileBrowserActivity.this.mProgressDialog = mProgressDialog;
			if (mListener != null)
				mListener.newDownloadComplete(s);
		}

	    @Override
	    protected void onProgressUpdate(Integer... progress)
	    {
	        super.onProgressUpdate(progress);
			if (mProgressDialog != null)
			{
	            mProgressDialog.setProgress(progress[0]);
			}
	    }
	
	    @Override
	    protected String doInBackground(String... arg0)
	    {
	    	InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        URL url = null;
	        Uri          uri = null;
	        String szFullPath = null;

            // Arguments are the URL, "TRUE" or "FALSE" for catalog mode, and the destination
            // directory.
            boolean bCatalog = arg0[1].equals("TRUE");
            String szDownloadsDir = arg0[2];
            try
	    	{
	            url = new URL(arg0[0]);
	            // The URL path is wrapped in a file URI just to take its last path segment as the
	            // file name.
	            uri = Uri.fromFile(new File(url.getPath()));
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	
	            // expect HTTP 200 OK, so we don't mistakenly save error report 
	            // instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	            {
	            	// A non-200 reply is reported as an error and nothing is written.
	            	return "ERROR: Server returned HTTP " + connection.getResponseCode()
	                        + " " + connection.getResponseMessage();
	            }
	            
	            // Percent escapes are decoded, so "My%20Doc.pdf" is saved as "My Doc.pdf".
	            String sFileName = URLDecoder.decode(uri.getLastPathSegment(), "UTF-8");
	            if (sFileName == null)
	            	return "ERROR: Wrong URI";

	            // keep only the name part, the decoded segment may hold a path
	            sFileName = new File(sFileName).getName();
	        	
	        	// A catalog overwrites the XML beside the current directory, "/d/Courses" giving
	        	// "/d/Courses.xml"; other files get ".dwn" appended until processDownloadedFile
	        	// renames them.
	        	if (bCatalog)
	        		szFullPath = FileBrowserActivity.this.mCurrentDir.getAbsolutePath() + ".xml";
	        	else
	        		szFullPath = szDownloadsDir + "/" + sFileName + ".dwn";

	            Map<String,List<String>> map = connection.getHeaderFields();
	            
	            // Only a parsable positive length switches the dialog to a 0-100 progress bar;
	            // otherwise it keeps its default style.
	            List<String> head = map.get("content-Length");
	            long nLen = 0;
	            if (head != null && !head.isEmpty())
	            {
		            if (head.get(0) != null && head.get(0).length() > 0)
		            {
		            	try
		            	{
		            		nLen = Long.parseLong((head.get(0)));
		            	}
		            	catch (Exception e)
		            	{
		            		nLen = 0;
		            	}
		            }
	            }
	            
	            if (nLen > 0)
	            {
		            if (mProgressDialog != null)
		            {
			            mProgressDialog.setIndeterminate(false);
			            mProgressDialog.setMax(100);
			            mProgressDialog.setProgress(0);
		            }
	            }

	            input = connection.getInputStream();
	
	            output = new FileOutputStream(szFullPath);
	
	            byte data[] = new byte[4096];
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) 
	            {
	                // allow canceling
	            	if (isCancelled())
	                {
	            	    // On cancellation the streams and connection are closed and an error
	            	    // result is returned; the partial file is left on disk.
	            	    Log.d("pppp1", "Cancelled");
	                    output.close();
	                    input.close();
	                    if (connection != null)
	                    	connection.disconnect();
	                    Thread.sleep(100);
	            		return "ERROR: Cancelled";
	            	}
	            	
	                total += count;
	                // publishing the progress....
	                if (nLen > 0) // only if total length is known
	                {
	                    // Progress is a percentage: 512000 bytes of 2048000 give 25.
	                    publishProgress((int) ((double)total / nLen * 100));
	                }
	                
	                output.write(data, 0, count);
	            }
	        } 
	    	catch (Exception e)
	    	{
	            // Every exception becomes an "ERROR: " result so newDownloadComplete shows a toast
	            // instead of processing a file.
	            return "ERROR: " + e.toString();
	        } 
	    	finally 
	    	{
	            try 
	            {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            } 
	            catch (IOException ignored)
	            {
	            }
	
	            // The finally block closes the streams and connection on every path.
	            if (connection != null)
	            	connection.disconnect();
	        }
	        
	        // On success the result is the full path of the written file.
	        return szFullPath;
	    }
	}
	

	
/* ----------- DOWNLOAD CODE (START) --------------------------------------------------------------- */	
	private boolean downloadFileWithDownloadManager(Uri uri, boolean bCatalog)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
		{
			JavelinGlobal.simpleAlert(this, "Not supported", "This feature is not supported for: " + JavelinGlobal.getVersionString());
			return false;
		}
		
		m_sBackupFile = null;
		
		DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

		if (!checkDownloadingFile(dm, uri))
		    return false;
		
		JavelinApp app = (JavelinApp)getApplication(); 

		String szFile = uri.getLastPathSegment();
		if (szFile == null)
			return false;

		boolean bIsPng = JavelinFiles.getFileExtension(szFile).toLowerCase().equals("png");

		String szFullPath = "";
		boolean bBackup   = false;
		if (bCatalog)
		{	
			bBackup        = true;
			szFullPath = mCurrentDir.getAbsolutePath() + ".xml";
		}
		else
			szFullPath = app.getCurrentDirectory() + "/" + uri.getLastPathSegment() + ".dwn";
		
		File f  = new File(szFullPath);
		if (f.exists())
		{
			if (bBackup)
			{
				m_sBackupFile = szFullPath + ".bkp"; 
				File fd = new File(m_sBackupFile);
				f.renameTo(fd);
			}
			else
			{
			    f.delete();
			    m_sBackupFile = null;
			}

			f = new File(szFullPath);
		}
		
	    
	    DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(getResources().getString(R.string.download_title) + ": " + szFile);
	    request.setDescription(uri.getLastPathSegment());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setDestinationUri(Uri.fromFile(f));
		long lID = dm.enqueue(request);
		JavelinGlobal.addDownloadRef(lID);
		
		if (!bIsPng)
		{
			this.showCustomToast(uri.getLastPathSegment () + "\r\nis added to download queue! \r\n\r\nPlease wait for the download to complete before opening the selected file.", -1);
		}
		
		return true;
	}
	
/* ----------- DOWNLOAD CODE (END) ----------------------------------------------------------------- */	
	
	private String getMimeType(File f)
	{
		return "text/plain";
	}


	/**
	 * Compares canonical paths so ".." and links are resolved first: with "/a/b" as current
	 * directory, "/a/b/../c/x" resolves to "/a/c/x" and fails.
	 */
	private boolean isInsideCurrentDir(String szPath)
	{
		try
		{
			String szBase = mCurrentDir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/bc" from passing as inside
			// "/a/b".
			if (!szBase.endsWith(File.separator))
				szBase += File.separator;
			return new File(szPath).getCanonicalPath().startsWith(szBase);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}


	private boolean checkDownloadQueue()
	{
	    return true;
	}


	/**
	 * Reads mFiles live, so populateWithFiles sets a new adapter after every rebuild of the list.
	 */
	public class IconAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mFiles.size();
		}

		@Override
		public Object getItem(int index)
		{
			return mFiles.get(index);
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			File   file = mFiles.get(index);
			int    iIcon;
			String szName;
			String szFullName;

			// first entry is the up directory unless it is a child of the current one
			if (index == 0 && (file.getParentFile() == null || file.getParentFile().getAbsolutePath().compareTo(mCurrentDir.getAbsolutePath()) != 0))
			{
				// In "/docs" entry 0 is "/", whose parent is null, so it shows as ".."; at "/" no
				// parent is added and entry 0 is a child such as "/docs", so it shows its real
				// name.
				iIcon      = R.drawable.updir;
				szName     = new String("..");
				szFullName = szName;
			}
			else
			{
				iIcon      = getIconId(index);
				szName     = file.getName();
				szFullName = file.getAbsolutePath();
			}

			IconView icon;
			// Recycled views get a fresh bitmap and name; new ones are built with them.
			if (convertView == null)
				icon = new IconView(FileBrowserActivity.this, iIcon, "", szName);
			else
			{
				icon = (IconView)convertView;
				icon.setBitmap(GlobalBitmaps.getBitmap(FileBrowserActivity.this, iIcon));
				icon.setFileName(szName);
			}

			icon.setFullFileName(szFullName);
			return icon;
		}

		private int getIconId(int index)
		{
			File file = mFiles.get(index);
			if (file.isDirectory())
			{
				// The index check keeps the parent entry at position 0 on a plain folder icon even
				// when it is the special folder.
				if (index != 0 && JavelinFiles.getSpecialFolder(false) != null && file.compareTo(JavelinFiles.getSpecialFolder(false)) == 0)
					return R.drawable.sdcard;

				return R.drawable.folder;
			}

			if (file.getName().toLowerCase().endsWith(".pdf"))
				return R.drawable.book;

			if (file.getName().toLowerCase().endsWith(".drmx"))
				return R.drawable.book_protected;

			String szDRMZ = "." + JavelinFiles.drmz();
			if (file.getName().toLowerCase().endsWith(szDRMZ))
				return R.drawable.book_protected;

			// Any other file falls back to the unknown icon; populateWithFiles only lists PDFs and
			// protected files anyway.
			return R.drawable.unknown;
		}

		@Override
		public long getItemId(int index)
		{
			// The id equals the position, which the click and long-click handlers use as an index
			// into mFiles.
			return index;
		}
	}
}
