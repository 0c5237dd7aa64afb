/*
 * Callback that receives the pass or fail result of an app check.
 */
package com.fennotia.academy147pro;

public interface CheckListener
{
	void onCheck(boolean bOK);
}
