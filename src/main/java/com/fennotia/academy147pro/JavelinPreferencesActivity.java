package com.fennotia.academy147pro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: cover markers, link colour, the SOAP library transport and the
 * authorisation server.
 */
public class JavelinPreferencesActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
