/*
 * Screen that lets the user pick a document, either from the recent-files list or from a scan of
 * external storage for PDF and DRMZ files, and returns the chosen path to its caller in the result
 * intent under document_file_name. Two toggle buttons switch m_nActive between RECENT and ALL, and
 * the shared bottom button clears the recent list or rescans depending on that mode. The scan runs
 * in a FileScanner task whose result is cached in m_files; setting m_files to null makes the next
 * populateWithAllFiles scan again. Per-row actions delete, remove or rename files and then refresh
 * the list for the current mode.
 */
package com.fennotia.academy147pro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiDocActivity extends Activity implements View.OnClickListener, FileActionsInterface {

    /**
     * Values of m_nActive; the mode is also handed to the row dialog through setAction.
     */
    public static final int RECENT = 0;
    public static final int ALL = 1;

    private RecentDocsAdapter m_adapter = null;
    private AllFilesAdapter m_adapterAllFiles = null;
    private ToggleButton m_btnRecent = null;
    private ToggleButton m_btnAll = null;
    private int m_nColorON = 0;
    private int m_nColorOFF = 0xff;
    private List<String> m_list = null;
    /**
     * Cached result of the last finished scan; null means there is none, and populateWithAllFiles
     * then starts a new scan.
     */
    private List<MyFile> m_files = null;
    private int m_nActive = RECENT;
    private ImageButton m_btnHome = null;
    private Button m_btn = null;
    /**
     * Progress dialog shown while a scan runs; the scanner dismisses it when done.
     */
    public ProgressDialog m_dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_doc);
        setupWidgets();

    }

    private void setupWidgets() {
        ListView list = (ListView) findViewById(R.id.listView_docs);
        ActionBar bar = getActionBar();
        bar.hide();
        List<String> recentFiles = JavelinGlobal.getRecentFiles();
        m_adapter = new RecentDocsAdapter(this, R.id.textView_large, recentFiles);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // In RECENT mode the row item is a string; anything from the first "///" on is cut
                // off so only the file path is returned.
                if (m_nActive==RECENT)
                {
                    String path = (String) parent.getItemAtPosition(position);
                    int n = path.indexOf("///") ;
                    if (n>=0) 
                        path = path.substring(0, n);
                    Intent result = new Intent();
                    result.putExtra("document_file_name", path);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
                else {
                    MyFile file = (MyFile) parent.getItemAtPosition(position);
                    // Directory header rows in ALL mode do nothing; only a document row closes the
                    // screen with its path.
                    if (!file.isDir())
                    {
                        Intent result = new Intent();
                        result.putExtra("document_file_name", file.path());
                        setResult(Activity.RESULT_OK, result);
                        finish();                    
                    }
                    
                    }
            }
            });
          // Backgrounds for the selected and unselected toggle buttons, applied by setRecent and
          // setAll.
          m_nColorON = getResources().getColor(R.color.OldLace);
          m_nColorOFF = getResources().getColor(R.color.Gray);
          
          m_btnAll = (ToggleButton) this.findViewById(R.id.btnAll);
          m_btnRecent = (ToggleButton) this.findViewById(R.id.btnRecent);
          m_btnAll.setOnClickListener(this);
          m_btnRecent.setOnClickListener(this);
          m_btnHome = (ImageButton) this.findViewById(R.id.btnHome);
          m_btnHome.setOnClickListener(this);
          m_btn = (Button) this.findViewById(R.id.btnMultiDoc);
          m_btn.setOnClickListener(this);
          
        // The recent adapter is already set above, so only the buttons and title need to match
        // RECENT here.
        setRecent();
    }

    /**
     * setRecent and setAll only change button colors, checked states, the mode and the labels;
     * callers load the matching list themselves.
     */
    private void setRecent()
    {
        m_btnAll.setBackgroundColor(m_nColorOFF);
        m_btnAll.setChecked(false);
        m_btnRecent.setBackgroundColor(m_nColorON);
        m_btnRecent.setChecked(true);
        m_nActive = RECENT;
        m_btn.setText(R.string.clear);
        TextView tx = (TextView) this.findViewById(R.id.txTitle);
        tx.setText(R.string.recent_files);
    }

    private void setAll()
    {
        m_btnAll.setBackgroundColor(m_nColorON);
        m_btnAll.setChecked(true);
        m_btnRecent.setBackgroundColor(m_nColorOFF);
        m_btnRecent.setChecked(false);
        m_nActive = ALL;
        m_btn.setText(R.string.refresh);
        TextView tx = (TextView) this.findViewById(R.id.txTitle);
        tx.setText(R.string.all_files);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_doc, menu);
        return true;
    }

    @Override
    public void onClick(View v) {

        // Switching mode restyles the buttons first so m_nActive is set before the list is filled;
        // the shared button acts on whichever mode is active.
        switch (v.getId())
        {
            case R.id.btnHome:
                gotoHome();
                break;
            case R.id.btnAll:
                setAll();
                populateWithAllFiles();
                break;
            case R.id.btnRecent:
                setRecent();
                populateWithRecent();
                break;
            case R.id.btnMultiDoc:
                if (m_nActive==RECENT)
                    deleteRecentList();
                else                
                    refreshAllFiles();
                break;
         }
        
    }

    private void gotoHome() {
        this.finish();
    }

    private void deleteRecentList() {
        final Activity activity = this;
        // Asks for confirmation; on OK the recent list is emptied, persisted with flush and shown
        // again, and any exception is reported in a toast.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.recent_files);
        alertDialog.setMessage(this.getResources().getString(R.string.clear_recent_list));
        alertDialog.setIcon(R.drawable.multidoc);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (m_nActive==RECENT)
                        {
                            RecentDocuments recent = JavelinGlobal.getRecentDocuments();
                            recent.removeAll();
                            recent.flush();
                            populateWithRecent();
                        }
                    } catch (Exception e)
                    {
                      Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}});
        alertDialog.show();
    }

    
    private void refreshAllFiles()
    {
        // Dropping the cache makes populateWithAllFiles start a fresh scan instead of reusing the
        // old result.
        m_files = null;
        populateWithAllFiles();
    }

    //----------------------------------------------------------------------------------------------------------
    public class FileScanner extends AsyncTask<String, String, String> {
        
        /**
         * FileScanner walks a directory tree in the background collecting PDF and DRMZ files; when
         * it finishes on the UI thread it stores the list in m_files, shows it and dismisses the
         * progress dialog.
         */
        private List<MyFile> m_allfiles = new ArrayList<MyFile>();

        public List<MyFile> getFiles() { return m_allfiles; }

        @Override
        protected String doInBackground(String... f) {
            // Only the first argument is used, as the root to scan.
            File root = new File(f[0]);
            walk(root);
            return "";
            }
        
        @Override
        protected void onPostExecute(String result) {            
            // Runs on the UI thread, so the adapter can be replaced here; because m_files is now
            // set, populateWithAllFiles shows the list instead of scanning again.
            m_files = m_allfiles;
            populateWithAllFiles();
            if (m_dialog!=null){
                try {m_dialog.dismiss();}catch(Exception e){}
            }
            
          //this is called on the main UI thread after processing
            //we must set the values to the visual elements here
        }
        
        
        /**
         * Depth-first walk that matches files by lower-cased extension, so folders without
         * documents get no directory entry. For a folder holding x.pdf and y.txt, the list gains
         * the folder's entry and then x.pdf. Subfolders reached before a folder's first document
         * are listed ahead of that folder's own entry.
         */
        public void walk(File root) {
            File[] list = root.listFiles();
            // listFiles gives null for a path that is not a readable directory, and such paths are
            // skipped.
            if (list == null)
                return;
            boolean first = true;//the directory entry is added only before its first document
            for (File f : list) 
            {

                if (f.isDirectory()) {
                    if (!f.getName().startsWith(".")) { //skipping
                        //hidden folders
                        walk(f);
                    }

                }
                else 
                {
                    String ext = JavelinFiles.getFileExtension(f.getAbsolutePath()).toLowerCase();
                    if ( ext.equals("pdf") || ext.equals("drmz") )
                    {
                        if(first){
                            first = false;

                            m_allfiles.add(new MyFile(JavelinFiles.getFilePath(f.getAbsolutePath()),true));            
                        }
                    m_allfiles.add(new MyFile(f.getAbsolutePath(),false));
                    }
                }
            }

        }

    }
    //----------------------------------------------------------------------------------------------------------
    private void populateWithAllFiles()
    {
        // A null cache starts a background scan of external storage behind a progress dialog; on
        // Honeycomb and later the task runs on the thread pool executor instead of the default
        // serial one.
        if (m_files==null)
        {
            m_dialog = ProgressDialog.show(MultiDocActivity.this, "Loading files", "Please wait...", true);
            MultiDocActivity.FileScanner fs = new MultiDocActivity.FileScanner();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                fs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Environment.getExternalStorageDirectory().getAbsolutePath());
            else
                fs.execute(Environment.getExternalStorageDirectory().getAbsolutePath());            
        }
        else
        {
            ListView list = (ListView) findViewById(R.id.listView_docs);
            m_adapterAllFiles = new AllFilesAdapter(this, R.id.textView_large, m_files);
            list.setAdapter(m_adapterAllFiles);    
        }
    }
    
    /**
     * Re-reads the recent list and replaces the adapter so that clears, removals and renames show
     * up.
     */
    private void populateWithRecent()
    {
        ListView list = (ListView) findViewById(R.id.listView_docs);
        List<String> recentFiles = JavelinGlobal.getRecentFiles();
        m_adapter = new RecentDocsAdapter(this, R.id.textView_large, recentFiles);
        list.setAdapter(m_adapter);
    }
    
    
    //-----------------------------------------------------------------------------------------------------
    
    public void myClickHandler(View view) {
        // Called from a button inside a row; the row's ConstraintLayout children at indexes 1, 2
        // and 3 are read as folder, name and path text views, so the row layout must keep that
        // order.
        ListView list = (ListView) findViewById(R.id.listView_docs);
        
        ConstraintLayout l = (ConstraintLayout)view.getParent();
        TextView txFolder = (TextView) l.getChildAt(1);
        TextView txName = (TextView) l.getChildAt(2);
        TextView txPath = (TextView) l.getChildAt(3);
        
        String path;
        // RECENT rows build the path from the name and folder views, while ALL rows carry it whole
        // in the path view.
        if (m_nActive == RECENT)
            path = txName.getText().toString() + "/" + txFolder.getText().toString();
        else
            path = txPath.getText().toString();
        
        final CustomDialogClass cdd = new CustomDialogClass(this, path, this);
        cdd.setAction(m_nActive);
        Window window = cdd.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The window is anchored at the top left and placed below the tapped row by adding twice
        // the toggle button height to the row's y.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        float f = l.getY();
        f += (m_btnRecent.getHeight()*2);
        wlp.x = l.getWidth()-300;
        wlp.y = (int)f;
        
        wlp.width = 800;
        wlp.height = 300;
        wlp.alpha = 0.5f;
        
        window.setAttributes(wlp);
 
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int h = displaymetrics.heightPixels;
        int w = displaymetrics.widthPixels;

        // setLayout sets the window to the full display width and a height of 30, replacing the
        // width and height put in the attributes above.
        window.setLayout(w, 30);
        cdd.setParentWidth(w);
        cdd.show();
    }    
    
    private void showRadioButtonDialog(Activity activity, String filePath){

        // custom dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.file_options);
        
        // list of RadioButtons
        List<String> stringList = new ArrayList<String>();  // here is list
        for(int i=0;i<5;i++){
            stringList.add("RadioButton " + (i+1));
        }

        TextView tx = (TextView) dialog.findViewById(R.id.tx_file);
        tx.setText(filePath);
        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radio_group);

        for(int i=0;i<stringList.size();i++){
            RadioButton rb=new RadioButton(activity); // dynamically creating RadioButton and adding to RadioGroup.
            rb.setText(stringList.get(i));
            rg.addView(rb);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                
                int count = group.getChildCount();
                for (int i=0;i<count;i++) {
                    RadioButton r = (RadioButton) group.getChildAt(i);
                    r.getId();
                }
                
            }
        });
        
        dialog.show();
    }    
    
    
    /**
     * Reloads whichever list matches the mode; in ALL mode a cached m_files is shown again without
     * rescanning.
     */
    public void refreshCurrentList()
    {
        if (m_nActive==ALL)
            populateWithAllFiles();
        else if (m_nActive==RECENT)
            populateWithRecent();
    }

    /**
     * Uses a PNG beside the document, with the extension replaced by .png, as the cover; without
     * one it falls back to the protected-book icon for DRMZ files and the plain book icon
     * otherwise.
     */
    private Bitmap getCoverImage(String filePath)
    {
        String cover = JavelinFiles.getFullFileNameWithoutExtension(filePath) + ".png";
        Bitmap hbitmap;
        File f = new File(cover);
        if (f.exists())
            hbitmap = BitmapFactory.decodeFile(cover);
        else
        {
            String ext = JavelinFiles.getFileExtension(filePath);
            if (ext.toLowerCase().equals("drmz"))
                hbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_protected);
            else
                hbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book);
        }
        return hbitmap;
    }    
    
    @Override
    public void onDeleteFile(String path) {
        final MultiDocActivity activity = this;

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Delete file");
        alertDialog.setMessage(path);
        
        Bitmap hbitmap = getCoverImage(path);
        
        alertDialog.setIcon(new BitmapDrawable(hbitmap));
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        boolean success = (new File(path)).delete();
                        if (success)
                        {
                            Toast.makeText(activity, "Deleted " + path, Toast.LENGTH_LONG).show();
                            if (m_nActive==ALL)
                            {
                               m_files = null;
                                activity.refreshCurrentList();
                            }
                        }
                        else
                            Toast.makeText(activity, "ERROR: Unable to delete the file", Toast.LENGTH_LONG).show();
                    } catch (Exception e)
                    {
                        Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    
                    if (m_nActive==RECENT)
                    {
                        JavelinGlobal.removeRecentFile(path);
                        activity.refreshCurrentList();
                    }
                    
                }});
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});
        alertDialog.show();
        
    }
    

    @Override
    public void onRemoveFile(String path) {
        if (m_nActive==RECENT)
        {
            JavelinGlobal.removeRecentFile(path);
            refreshCurrentList();
            Toast.makeText(this, "Removed " + path, Toast.LENGTH_LONG).show();            
        }
        else
            onDeleteFile(path);
        
    }

    @Override
    public void onRenameFile(String path) {
        final File file = new File(path);
        // The new name is placed in the file's current folder.
        final File parentDirectory = file.getParentFile();
        rename(file, parentDirectory);
    }

    private void rename(final File file, final File parentDirectory) 
    {
        // custom dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getResources().getString(R.string.rename));
        alert.setMessage(file.getAbsolutePath());
        final EditText input = new EditText(this);
        // The edit box starts with the bare name and the original lower-cased extension is
        // appended on OK, so typing report for a PDF gives report.pdf.
        input.setText(JavelinFiles.getFileNameWithoutPathAndExtension(file.getAbsolutePath()), TextView.BufferType.EDITABLE);
        alert.setView(input);
        final String ext = JavelinFiles.getFileExtension(file.getAbsolutePath()).toLowerCase();
        
        alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String value = input.getText().toString();
          value = value + "." + ext;
          String oldPath = file.getAbsolutePath();
          boolean bRenamed = false;
          
          // Catalog directories are not renamed on disk, and the recent list below keeps the
          // old name of a file that was not renamed.
          if (!JavelinFiles.isDirectoryACatalog(file.getAbsolutePath()))
          {
              // renameTo reports failure with false, and then none of the side files are moved.
              bRenamed = file.renameTo(new File(parentDirectory, value));
              if (bRenamed)
              {
                  //Renamed.
                  JavelinFiles.rename(oldPath+".nfo", JavelinFiles.getFilePath(oldPath) + "/" + value + ".nfo"); 
                  JavelinFiles.rename(oldPath+".notes", JavelinFiles.getFilePath(oldPath) + "/" + value + ".notes");
                  String oldCover = JavelinFiles.getFullFileNameWithoutExtension(oldPath) + ".png";
                  String newCover = JavelinFiles.getFilePath(oldPath) + "/" + JavelinFiles.getFullFileNameWithoutExtension(value) + ".png";
                  JavelinFiles.rename(oldCover, newCover);
              }
          }
          
          // After any attempt the visible list is refreshed: RECENT reloads the recent list, and
          // ALL clears the cache and rescans.
          if (m_nActive==RECENT)
          {
              RecentDocuments recentDoc = JavelinGlobal.getRecentDocuments();            
              if (bRenamed)
                  recentDoc.renameFile(oldPath, new File(parentDirectory, value).getAbsolutePath());
              populateWithRecent();
          }
          else
          {
              m_files = null;
              populateWithAllFiles();
          }
        }
        });

        alert.setNegativeButton(this.getResources().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });

        alert.show();        
        
      }
    
}
