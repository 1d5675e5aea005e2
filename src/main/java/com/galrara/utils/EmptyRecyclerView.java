package com.galrara.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom RecyclerView that handles empty views for when no data is present.
 * Function setEmptyView displays the "view" passed as parameter, instead of the
 * RecyclerView, when RecyclerView's adapter is empty.
 */

public class EmptyRecyclerView extends RecyclerView {
    /**
     * Null until setEmptyView is called. While it is null, this class never changes any
     * visibility.
     */
    private View emptyView;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * updateEmptyState
     * Called when the adapter or the empty view is set.
     */
    void updateEmptyState(){
        // Nothing happens until both an empty view and an adapter exist. After that, exactly one
        // of the two is visible: the empty view at zero items, the list otherwise.
        if(emptyView != null && getAdapter() != null){
            final boolean emptyViewVisible =
                    getAdapter().getItemCount()==0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    // observer registered with the current adapter
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver(){

    };

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = getAdapter();
        // unregister the old adapter if it's not null
        if(oldAdapter != null){
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if(adapter!=null){
            // register the new adapter
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        // Must follow super.setAdapter so that getAdapter() already returns the new adapter.
        updateEmptyState();
    }

    /**
     * setEmptyView
     * Sets the view for RecyclerView to display in case there is no content. This should be set
     * after adapter is set.
     * @see #setAdapter(RecyclerView.Adapter)
     * @param emptyView View to display when RecyclerView has no data.
     */
    public void setEmptyView(View emptyView){
        // Works before or after setAdapter, because both paths call updateEmptyState and it acts
        // once both parts are present.
        this.emptyView = emptyView;
        updateEmptyState();
    }
}
