/*
 * Shows one of three lists for the open document (outline entries, bookmarks or notes) and reports
 * the user's choice to the calling activity through a result intent. The outline position is kept
 * in JavelinApp: the current sub-outline stored there decides which level onCreate lists, and
 * populateWithSubOutline updates it as the user drills down or goes back. The activity is the
 * click listener for the header buttons and, through the three adapters, for every row. onClick
 * dispatches first on view id and then on the row view's class. Choosing a page finishes the
 * activity with PAGE_NUMBER set, plus EDIT_BOOKMARK or EDIT_NOTE when a row's image button was
 * used.
 */
package com.fennotia.academy147pro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class OutlinesActivity extends Activity implements View.OnClickListener
{
    /**
     * Intent extra keys read by whoever started this activity for a result; PAGE_NUMBER carries
     * the chosen page.
     */
    public static final String PAGE_NUMBER       = "page_number";
    public static final String EDIT_BOOKMARK     = "edit_bookmark";
    public static final String EDIT_NOTE          = "edit_note";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_outlines);
        
        // JavelinApp holds the document's outlines, bookmarks, notes and current sub-outline; this
        // activity reads and changes them there and reads nothing from its intent.
        JavelinApp app = (JavelinApp)getApplication();
        
        ArrayList<JavelinOutline> alList = new ArrayList<JavelinOutline>();
        
        // Number of outline entries at the level being listed. It stays 0 when there are no
        // outlines, which makes onCreate open on bookmarks.
        int nChildrenCount = 0;
        
        if (app.getCurrentOutlines() != null)
        {
            // With no sub-outline selected, the root level comes from app.getChildren(0);
            // otherwise the sub-outline's children are listed, so reopening the activity returns
            // to the level last visited.
            if (app.getSubOutline() == null)
            {
                nChildrenCount = app.getCurrentOutlines().getChildrenCount();
                
                JavelinOutline[] outlines = app.getChildren(0);
                
                for (int i = 0; i < outlines.length; i++)
                {
                    alList.add(outlines[i]);
                }
            }
            else
            {
                nChildrenCount = app.getSubOutline().getChildrenCount();
                
                for (int i = 0; i < nChildrenCount; i++)
                {
                    alList.add(app.getSubOutline().getChild(i));
                }
            }
            
            OutlinesAdaptor adapter = new OutlinesAdaptor(this, R.id.textView_outline);
            
            adapter.addAll(alList);
            
            adapter.setOutlineClickListener(this);
           
            // The action bar is hidden only on this branch, that is, only when the document has
            // outlines.
            ActionBar aBar = getActionBar();
            aBar.hide();
            
            ListView lv = (ListView)findViewById(R.id.listView_outlines);
            lv.setAdapter(adapter);
            
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
                {
                    parent.getAdapter().getItem(position).toString();
                    
                    OutlinesAdaptor a = (OutlinesAdaptor)parent.getAdapter();
                    
                    a.getNextLevel();
                }
            });
        }

        // Bookmarks and notes are always bound, whether or not there are outlines, and their
        // adapters route row clicks to onClick as well.
        BookmarkAdaptor ba = new BookmarkAdaptor(this, R.id.textView_bookmark, app.getBookmarks());
        
        ba.setBookmarkClickListener(this);

        ListView lv_bookmarks = (ListView)findViewById(R.id.listView_bookmarks);
        lv_bookmarks.setAdapter(ba);
        
        NoteAdaptor na = new NoteAdaptor(this, R.id.textView_note, app.getNotes());
        
        na.setNoteClickListener(this);
        
        ListView lv_notes = (ListView)findViewById(R.id.listView_notes);
        lv_notes.setAdapter(na);

        ImageButton imageButton = (ImageButton)findViewById(R.id.imageButton_previous);
        
        // At the root level, or with no sub-outline chosen, the back button stays disabled and
        // gets no listener.
        if (app.getSubOutline() == null || app.getSubOutline().getParent() == null)
        {
            imageButton.setEnabled(false);
        }
        else
        {
            imageButton.setOnClickListener(this);
        }

        // The header buttons are looked up with null checks, so a layout that omits any of them is
        // tolerated.
        ImageButton imgbtnOutline = (ImageButton)findViewById(R.id.btnOutline);
        
        if (imgbtnOutline != null)
        {
            imgbtnOutline.setOnClickListener(this);
        }
        
        ImageButton imgbtnBookmarks = (ImageButton)findViewById(R.id.btnBookmarks);
        
        if (imgbtnBookmarks != null)
        {
            imgbtnBookmarks.setOnClickListener(this);
        }
        
        ImageButton imgbtnNotes = (ImageButton)findViewById(R.id.btnNotes);
        
        if (imgbtnNotes != null)
        {
            imgbtnNotes.setOnClickListener(this);
        }
        
        Button btn = (Button)findViewById(R.id.btnPrevOutline);
        
        if (btn != null)
        {
        	btn.setOnClickListener(this);
        }
        
        // Opens on bookmarks when the listed level has no outline entries, and on outlines
        // otherwise.
        if (nChildrenCount == 0)
        {
        	showBookmarks();
        }
        else
        {
        	showOutlines();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_outlines, menu);
        return true;
    }

    /**
     * Each show method sets the same five views: exactly one of the three lists is visible, the
     * title matches it, and the back button is visible only in the outline view.
     */
    private void showBookmarks()
    {
        ImageButton imgBtnPrevious = (ImageButton)findViewById(R.id.imageButton_previous);
    	imgBtnPrevious.setVisibility(View.INVISIBLE);
    	
        ListView listViewOutlines = (ListView)findViewById(R.id.listView_outlines);
        listViewOutlines.setVisibility(View.INVISIBLE);
        
        ListView listViewBookmarks = (ListView)findViewById(R.id.listView_bookmarks);
        listViewBookmarks.setVisibility(View.VISIBLE);
        
        ListView listViewNotes = (ListView)findViewById(R.id.listView_notes);
        listViewNotes.setVisibility(View.INVISIBLE);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.bookmarks);
    }
    
    private void showOutlines()
    {
        ListView listViewBookmarks = (ListView)findViewById(R.id.listView_bookmarks);
        listViewBookmarks.setVisibility(View.INVISIBLE);
        
        ImageButton imgBtnPrevious = (ImageButton)findViewById(R.id.imageButton_previous);
    	imgBtnPrevious.setVisibility(View.VISIBLE);
    	
        ListView listViewOutlines = (ListView)findViewById(R.id.listView_outlines);
        listViewOutlines.setVisibility(View.VISIBLE);
        
        ListView listViewNotes = (ListView)findViewById(R.id.listView_notes);
        listViewNotes.setVisibility(View.INVISIBLE);
        
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.outlines);
    }

    private void showNotes()
    {
        ListView listViewBookmarks = (ListView)findViewById(R.id.listView_bookmarks);
        listViewBookmarks.setVisibility(View.INVISIBLE);
        
        ImageButton imgBtnPrevious = (ImageButton)findViewById(R.id.imageButton_previous);
    	imgBtnPrevious.setVisibility(View.INVISIBLE);
    	
        ListView listViewOutlines = (ListView)findViewById(R.id.listView_outlines);
        listViewOutlines.setVisibility(View.INVISIBLE);
        
        ListView listViewNotes = (ListView)findViewById(R.id.listView_notes);
        listViewNotes.setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.notes);
    }
    
    @Override
    public void onClick(View view) 
    {
        // Header buttons are matched by id before any class check, then row views by class; each
        // branch returns, so at most one action runs per click.
        final int id = view.getId();
        
        // Going back lists the parent of the current sub-outline; without a sub-outline there is
        // nothing to go back from.
        if ( (id == R.id.imageButton_previous) || (id == R.id.btnPrevOutline) )
        {
            JavelinApp app = (JavelinApp)getApplication();
            
            JavelinOutline subOutline = app.getSubOutline();
            
            if (subOutline == null)
            {
                return;
            }
            else
            {
            	JavelinOutline parent = subOutline.getParent();
            	
                populateWithSubOutline(parent);
            }

            return;
        }
        
        if (id == R.id.btnBookmarks)
        {
            showBookmarks();
            
            return;
        }

        if (id == R.id.btnOutline)
        {
            showOutlines();
            
            return;
        }

        if (id == R.id.btnNotes)
        {
            showNotes();
            
            return;
        }
 
        if (view instanceof OutlineTextView)
        {
            OutlineTextView otv = (OutlineTextView)view;

            // A destination of -1 drills down into the sub-outline; otherwise jump to the page.

            int nDestination = otv.getOutline().getDestination();
            
            Log.d("OUT", "JUMP to: " + otv.getOutline().getTitle() + " --> " + nDestination);
            
            if (nDestination == -1)
            {
                JavelinOutline outline = otv.getOutline();
                
                if (outline != null)
                {
                    populateWithSubOutline(outline);
                }
            }
            else
            {
                Intent i = new Intent();
                i.putExtra(PAGE_NUMBER, otv.getOutline().getDestination());
                setResult(RESULT_OK, i);
                finish();
            }

            return;
        }
        
        // The row's arrow button always drills down, whatever the destination; OutlinesAdaptor
        // binds it only for entries that have children.
        if (view instanceof OutlineImageButton)
        {
            JavelinOutline outline = ((OutlineImageButton)view).getOutline();
            
            populateWithSubOutline(outline);
            
            return;
        }
        
        // Tapping a bookmark or note row returns only its page; the image-button branches below
        // also add an edit key, so the caller can tell an edit request from a jump.
        if (view instanceof BookmarkTextView)
        {
            Intent i = new Intent();
            i.putExtra(PAGE_NUMBER, ((BookmarkTextView)view).getBookmark().getPage());
            setResult(RESULT_OK, i);
            finish();
                        
            return;
        }

        if (view instanceof BookmarkImageButton)
        {
            Intent i = new Intent();
            BookmarkImageButton ibtn = (BookmarkImageButton)view;
            i.putExtra(PAGE_NUMBER,    ibtn.getBookmark().getPage());
            // EDIT_BOOKMARK carries the bookmark's page, while EDIT_NOTE below carries the note's
            // name.
            i.putExtra(EDIT_BOOKMARK, ibtn.getBookmark().getPage());
            setResult(RESULT_OK, i);
            finish();

            return;
        }
        
        if (view instanceof NoteTextView)
        {
            Intent i = new Intent();
            i.putExtra(PAGE_NUMBER,  ((NoteTextView)view).getNote().getPage());
            setResult(RESULT_OK, i);
            finish();

            return;
        }

        if (view instanceof NoteImageButton)
        {
            Intent i = new Intent();
            NoteImageButton ibtn = (NoteImageButton)view;
            i.putExtra(PAGE_NUMBER,   ibtn.getNote().getPage());
            i.putExtra(EDIT_NOTE,    ibtn.getNote().getName());
            setResult(RESULT_OK, i);
            finish();
            return;
        }        
    }
    
    /**
     * Makes outline the current level in JavelinApp and refills the OutlinesAdaptor attached in
     * onCreate with its direct children, so the level also persists into the next onCreate. The
     * count is read back from JavelinApp after it is set, so outline must be non-null.
     */
    private void populateWithSubOutline(JavelinOutline outline)
    {
        JavelinApp app = (JavelinApp)getApplication();

        app.setSubOutline(outline);
        
        final ListView listView = (ListView)findViewById(R.id.listView_outlines);

        final int nChildrenCount = app.getSubOutline().getChildrenCount();

        OutlinesAdaptor adapter = (OutlinesAdaptor)listView.getAdapter();
        adapter.clear();
        adapter.notifyDataSetChanged();

        ArrayList<JavelinOutline> alList = new ArrayList<JavelinOutline>();

        for (int i = 0; i < nChildrenCount; i++)
        {
            alList.add(app.getSubOutline().getChild(i));
        }

        adapter.addAll(alList);

        adapter.notifyDataSetChanged();
        
        listView.invalidate();
        listView.requestLayout();
   
        // For 400 ms the bookmarks view is shown with the outline list hidden; then the posted
        // runnable switches to the outline view with the new entries.
        listView.setVisibility(View.INVISIBLE);

        final OutlinesActivity activity = this;

        showBookmarks();
        
        // The Handler is created on the UI thread, so the runnable also runs there and may touch
        // views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() 
        {
          @Override
          public void run() 
          {
            activity.showOutlines();
          }
        }, 400);

        ImageButton ibtn = (ImageButton)findViewById(R.id.imageButton_previous);

        // The back button follows the new level: disabled for an entry with no parent, and
        // otherwise enabled and wired again.
        if (outline.getParent() == null)
        {
            ibtn.setEnabled(false);
        }
        else
        {
        	ibtn.setEnabled(true);
            ibtn.setOnClickListener(this);
        }
    }
}
