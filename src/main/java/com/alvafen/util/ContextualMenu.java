/*
 * Layout container that starts hidden and keeps the item and mesh flag passed to setUnit in
 * protected fields, so subclasses can read them.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvafen.domain.OperableItem;

public class ContextualMenu extends LinearLayout {
	protected OperableItem mOperableItem;
	protected boolean isMeshActive;

	public ContextualMenu(Context context){
		super(context);
		init(context);
	}

	public ContextualMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		// INVISIBLE rather than GONE, so the menu still takes up its space in the layout.
		setVisibility(INVISIBLE);
	}

    public void setUnit(OperableItem operableItem, boolean isMeshActive)
    {
        this.isMeshActive = isMeshActive;
    	mOperableItem = operableItem;
    }
}
