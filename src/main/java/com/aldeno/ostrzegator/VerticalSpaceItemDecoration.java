package com.aldeno.ostrzegator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given height in pixels below every row of the older main list.
 */
class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int height;

    VerticalSpaceItemDecoration(int height) {
        this.height = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = height;
    }
}
