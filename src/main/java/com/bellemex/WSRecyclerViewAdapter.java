/*
 * Tracks every AdSpace bound by a RecyclerView adapter subclass so that all of them can be
 * destroyed together. onBindViewHolder records the item view if it is an AdSpace, or else any
 * direct AdSpace children of it. onDetachedFromRecyclerView destroys each recorded AdSpace and
 * empties the list. Subclasses that override onBindViewHolder must call super, or their ads are
 * never tracked.
 */
package com.bellemex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Provides automatic support for using {@link AdSpace}
 * with RecyclerViews. Should have the same functionality
 * as listviews.
 */

public abstract class WSRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ArrayList<AdSpace> adSpaceArrayList = new ArrayList<AdSpace>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.itemView instanceof AdSpace) {
            addIntoAdSpaceArrayList(holder.itemView);
        } else if (holder.itemView instanceof ViewGroup) {
            findAdSpaceInViewGroup((ViewGroup) holder.itemView);
        }
    }


    /**
     * Checks only direct children; an AdSpace nested deeper inside the item layout is not
     * recorded.
     */
    private void findAdSpaceInViewGroup(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof AdSpace) {
                addIntoAdSpaceArrayList(view);
            }
        }
    }

    private void addIntoAdSpaceArrayList(View view) {

        AdSpace adSpace = (AdSpace) view;

        // The contains check keeps each view once, because recycled holders rebind the same
        // AdSpace many times while scrolling.
        if (!adSpaceArrayList.contains(adSpace)) {
            adSpaceArrayList.add(adSpace);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        destroy();

    }

    private void destroy() {
        for (AdSpace adSpace :
                adSpaceArrayList) {
            adSpace.destroy();
        }
        // Cleared after destroying so a reattached adapter starts with an empty list.
        adSpaceArrayList.clear();
    }
}
