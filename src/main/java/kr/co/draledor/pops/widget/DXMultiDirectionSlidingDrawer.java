/*
 * Adds nothing to SlidingDrawer; with only the attribute-set constructor it can be created only by
 * layout inflation.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The animation editor's quick-frame drawer: a handle that opens and closes a content panel, from
 * the android:handle and android:content children.
 */
@SuppressWarnings("deprecation")
public class DXMultiDirectionSlidingDrawer extends SlidingDrawer {

	public DXMultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
