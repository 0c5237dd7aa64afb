/*
 * A list preference whose summary shows the label of the selected entry: setSummary ignores its
 * argument and uses getEntry, and setValue calls it after each change.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceWithSummary extends ListPreference {
	public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public ListPreferenceWithSummary(Context context) {
        super(context);
    }

    public void setValue(String value) {
    	super.setValue(value);
    	setSummary(value);	    		
    }
       
    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(getEntry());        
    }
}
