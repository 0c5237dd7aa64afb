/*
 * Builds a title-less dialog holding one horizontal row of equally wide buttons. setAction and
 * setParentWidth must be called before the dialog is first shown, because onCreate reads them once
 * when it builds the row. A click closes the dialog, then calls the listener method that matches
 * the button, passing the path given at construction.
 */
package com.fennotia.academy147pro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The actions of a row in the recent and all files lists: rename, delete and, in the recent list,
 * remove from the list. Each button hands the path to the FileActionsInterface.
 */
public class CustomDialogClass extends Dialog implements View.OnClickListener
{
	private final String m_sPath;
	private final FileActionsInterface m_listener;
	/**
	 * Defaults to the recent list, so the Remove button appears unless setAction passes another
	 * value.
	 */
	private int m_nAction = MultiDocActivity.RECENT;
	/**
	 * A value of 0 or less leaves the row at its natural width.
	 */
	private int m_nParentWidth = 0;
	private Button m_btnRename;
	private Button m_btnDelete;
	private Button m_btnRemove;

	public CustomDialogClass(Activity activity, String sPath, FileActionsInterface listener)
	{
		super(activity);
		m_sPath = sPath;
		m_listener = listener;
	}

	public void setAction(int nAction)
	{
		m_nAction = nAction;
	}

	public void setParentWidth(int nWidth)
	{
		m_nParentWidth = nWidth;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		if (m_nParentWidth > 0)
			layout.setMinimumWidth(m_nParentWidth);

		m_btnRename = addButton(layout, R.string.rename);
		m_btnDelete = addButton(layout, R.string.delete);
		// For any other action m_btnRemove stays null, so a clicked button never matches it in
		// onClick.
		if (m_nAction == MultiDocActivity.RECENT)
			m_btnRemove = addButton(layout, R.string.remove);

		setContentView(layout);
	}

	private Button addButton(LinearLayout layout, int nText)
	{
		Button btn = new Button(getContext());
		btn.setText(nText);
		btn.setOnClickListener(this);
		// Width 0 with weight 1 splits the row equally: two buttons get half each, and three get a
		// third each.
		layout.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return btn;
	}

	@Override
	public void onClick(View v)
	{
		// The dialog is dismissed before any listener call, whichever button was pressed.
		dismiss();
		if (v == m_btnRename)
			m_listener.onRenameFile(m_sPath);
		else if (v == m_btnDelete)
			m_listener.onDeleteFile(m_sPath);
		else if (v == m_btnRemove)
			m_listener.onRemoveFile(m_sPath);
	}
}
