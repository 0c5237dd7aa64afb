/*
 * A PopupWindow subclass that only forwards its content view, size and focusability to the
 * superclass constructor.
 */
package com.fennotia.academy147pro;

import android.view.View;
import android.widget.PopupWindow;

public class DownloadWindow extends PopupWindow {

	public DownloadWindow(View contentView, int width, int height,boolean focusable) {
		super(contentView, width, height,focusable);
	}

}
