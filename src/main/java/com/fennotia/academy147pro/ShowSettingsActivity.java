/*
 * Shows three stored preferences in one text view: whether updates are performed, the update
 * interval and the welcome message. Missing values show as the defaults false, -1 and NULL.
 */
package com.fennotia.academy147pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

public class ShowSettingsActivity extends Activity
    {
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_settings);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each value is prefixed with a newline, so the text starts with a blank line and has one
        // value per line.
        String sPerformUpdates = "\n" + Boolean.toString( prefs.getBoolean("perform_updates", false) );
        String sInterval = "\n" + prefs.getString("updates_interval", "-1" );
        String sWelcome = "\n" + prefs.getString("welcome_message", "NULL" );

        TextView tv = (TextView)findViewById( R.id.settings_text_view );
        tv.setText( sPerformUpdates + sInterval + sWelcome );
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_show_settings, menu);
        return true;
        }
    }
