package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the lyrics pager (layout detail_pager).
 */
public class ZoomingPagerTabStrip extends PagerTabStrip {

	public ZoomingPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
