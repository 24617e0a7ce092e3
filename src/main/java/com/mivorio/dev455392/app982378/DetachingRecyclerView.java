package com.mivorio.dev455392.app982378;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * After detaching from a window this view holds no adapter, so code that reattaches it must set an
 * adapter again.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Call swapAdapter with removeAndRecycleExistingViews = true so pooled views all get recycled.
        // This ensures that any resources in those views get cleaned up when we're no longer
        // referencing them.
        swapAdapter(null, true);
    }
}
