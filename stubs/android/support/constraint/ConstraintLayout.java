/*
 * Stand-in for the constraint layout library (not available): a RelativeLayout under its name.
 * Layouts that use it place their children with RelativeLayout rules.
 */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout
{
	public ConstraintLayout(Context context)
	{
		super(context);
	}

	public ConstraintLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
