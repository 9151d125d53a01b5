/*
 * Two row actions, addressed by adapter position; ListAdapter implements them.
 */
package com.aldeno.ostrzegator;

interface ItemTouchHelperAdapter {

    void onItemDismiss(int position);
    void onItemMarked(int position);
}
