/*
 * Lets the user type or pick a file URL and returns it to the calling activity as the data of a
 * result Intent. Addresses used before are kept as a string set in the default SharedPreferences,
 * loaded into m_addresses on create, and listed so that tapping one copies it into the text field.
 * The keyboard action and the download button both lead to doDownload, which normalizes the URL,
 * records a new address, sets RESULT_OK and finishes.
 */
package com.fennotia.academy147pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class DownloadFileActivity extends Activity implements TextView.OnEditorActionListener,View.OnClickListener {
	
	/**
	 * Custom IME action ID, registered with the go label and matched in onEditorAction.
	 */
	private static final int IME_ACTION_DOWNLOAD = 5451;
	private final String ADDRESS_LIST="address_list_javelin";
	private Set<String>m_addresses=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_file);
		setTitle(R.string.download_activity_title);

		EditText edt=(EditText)findViewById(R.id.txUrl);
		edt.setImeActionLabel(getResources().getString(R.string.go), IME_ACTION_DOWNLOAD);
		edt.setOnEditorActionListener(this);

        Button btnDwn=(Button)findViewById(R.id.btnDownload);
        btnDwn.setOnClickListener(this);
        getActionBar().hide();


        // The set from getStringSet is copied because SharedPreferences returns an instance that
        // callers must not modify. Being a HashSet, the list order is unspecified.
        m_addresses=new HashSet<String>(getAddresses());
        String []addr=m_addresses.toArray(new String[0]);
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.simple_item,addr);
        ListView lv=(ListView)findViewById(R.id.listViewAddresses);
        try
        {
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String n=(String)parent.getAdapter().getItem(position);
                    EditText txt=(EditText)findViewById(R.id.txUrl);
                    txt.setText(n);
                }
            });
        }
        catch(Exception e)
        {
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_download_file, menu);
		return true;
	}


    /**
     * Returns true only for a new address, so the preferences are rewritten only when the set
     * changed.
     */
    private boolean addAddress(String addr)
    {
        if (m_addresses.contains(addr)==false)
        {
            m_addresses.add(addr);
            return true;
        }

        return false;
    }
    private Set<String>getAddresses()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getStringSet(ADDRESS_LIST,new HashSet<String>());
    }

    private void saveAddresses(Set<String>s)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(ADDRESS_LIST, s);
        // commit writes synchronously, so the address is stored before finish runs.
        editor.commit();
    }

    private void doDownload()
    {
        EditText et=(EditText)findViewById(R.id.txUrl);

        String res=et.getText().toString();
        if (et.getText().toString().toLowerCase().startsWith("http")==false)
            res="http://" + et.getText().toString();
        else
            res = et.getText().toString();

        // The address saved to history is this prefixed but unencoded form.
        String address=res;
        // Uri.encode escapes characters outside its unreserved set except the listed ones, so a
        // space becomes %20 while separators and existing % escapes stay as they are.
        res=Uri.encode(res,":/=?&%");

        // For text containing dropbox, dl=0 becomes dl=1. Otherwise dl=1 is appended after ? when
        // there is no query yet, or after & when there is one.
        if (res.contains("dropbox"))
        {
            if (res.contains("?dl=0") || res.contains("&dl=0"))
            {
                res=res.replace("?dl=0","?dl=1").replace("&dl=0","&dl=1");
            }
            else
                res+=(res.contains("?") ? "&" : "?") + "dl=1";
        }

        Uri uri=Uri.parse(res);

        // The caller reads the URL from the result Intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK,uri);
        setResult(Activity.RESULT_OK, intent);
        if (addAddress(address))
            saveAddresses(m_addresses);
        finish();


    }
    @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		 // && binds tighter than ||, so the key-event checks form a single alternative: any of the
		 // three action IDs, or an Enter key-down event.
		 if (actionId == IME_ACTION_DOWNLOAD ||
			        actionId == EditorInfo.IME_ACTION_SEARCH ||
			        actionId == EditorInfo.IME_ACTION_DONE ||
			        event != null &&
			        event.getAction() == KeyEvent.ACTION_DOWN &&
			        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

			 doDownload();

			 return true;
	    }
		return false;
	}

	@Override
	public void onClick(View v) {
		doDownload();
		
	}

}
