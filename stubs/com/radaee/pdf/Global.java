/* Stand-in for the PDF library the app links with (not available): the renderer's global set-up.
 * PDFBox needs no set-up, so nothing is done here. */
package com.radaee.pdf;

import android.content.Context;

public class Global {

	public static boolean Init(Context context) {
		return true;
	}
}
