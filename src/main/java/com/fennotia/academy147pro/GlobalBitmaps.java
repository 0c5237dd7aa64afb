/*
 * Caches scaled resource bitmaps in a static map keyed by resource ID, so each icon is decoded and
 * scaled once per process. Images taller than wide become 100 by 141, and all others 141 by 100.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public class GlobalBitmaps {
	private static Map<Integer,Bitmap> _map=new HashMap<Integer,Bitmap>();
	
	public static Bitmap getBitmap(Context ctx,int iconID)
	{
		// A stored null counts as a miss, so a resource that fails to decode is tried again on
		// every call.
		Bitmap b=_map.get(iconID);
		if (b==null)
		{
			b=BitmapFactory.decodeResource(ctx.getResources(), iconID);
			if (b!=null)
			{
				int w=100,h=141;
				if (b.getHeight()>b.getWidth())
					b=Bitmap.createScaledBitmap(b, w, h, false);
				else
					b=Bitmap.createScaledBitmap(b, h, w, false);
			}
			_map.put(iconID, b);
		}
		return b;
	}
}
