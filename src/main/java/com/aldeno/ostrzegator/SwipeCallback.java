/*
 * Draws an action icon into the space a list row uncovers while it is swiped, and limits rows to
 * swipes in the directions a subclass enables. Subclasses choose those directions with
 * setMoveLeftRight and the icons with setIconLeftRight, passing the gesture action codes from
 * Settings, which index a table of drawables built in the constructor. While drawing, the
 * mark-as-read icon is exchanged with a separate icon for rows that are already read. Handling of
 * a completed swipe is left to subclasses.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

abstract class SwipeCallback extends ItemTouchHelper.Callback {

    // ikona dla gestu "oznacz jako przeczytany", gdy wiadomość jest już przeczytana
    private static final int ICON_MARK_AS_UNREAD = 6;

    final Context mContext;
    private final Paint mClearPaint;
    /**
     * Indexed by gesture codes 0 to 5 plus ICON_MARK_AS_UNREAD at 6; slot 0 stays null, so
     * GESTURE_NOTHING draws nothing.
     */
    private final Drawable[] iconDrawable;
    /**
     * Taken from the show icon and used for every icon, so all icons are drawn at that one size.
     */
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    /**
     * Resolved once from the theme and applied as a tint to every icon drawn.
     */
    private final int iconColor;

    /**
     * Current icon index for each swipe direction. onChildDraw may switch it between
     * GESTURE_MARK_AS_READ and ICON_MARK_AS_UNREAD, and that change persists until a row with the
     * other read state switches it back.
     */
    private int iconLeft;
    private int iconRight;

    /**
     * Both start false, so no swipe is allowed until setMoveLeftRight is called.
     */
    private boolean moveLeft, moveRight;

    void setIconLeftRight(int icon_left, int icon_right) {
        iconLeft = icon_left;
        iconRight = icon_right;
    }
    void setMoveLeftRight(boolean move_left, boolean move_right) {
        moveLeft = move_left;
        moveRight = move_right;
    }

    SwipeCallback(Context context) {
        // kolor ikon akcji z motywu
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true resolves references, so typedValue.data holds the final value rather than a
        // resource reference.
        theme.resolveAttribute(R.attr.colorTextSecondary, typedValue, true);
        iconColor = typedValue.data;
        iconDrawable = new Drawable[7];
        mContext = context;
        mClearPaint = new Paint();
        // CLEAR mode erases pixels instead of painting them; clearCanvas uses it for a cancelled
        // swipe.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        iconDrawable[Settings.GESTURE_NOTHING] = null;
        iconDrawable[Settings.GESTURE_SHOW] = ContextCompat.getDrawable(context, R.drawable.ic_eye);
        iconDrawable[Settings.GESTURE_DELETE] = ContextCompat.getDrawable(context, R.drawable.ic_delete2);
        iconDrawable[Settings.GESTURE_MARK_AS_READ] = ContextCompat.getDrawable(context, R.drawable.ic_message_unread2);
        iconDrawable[Settings.GESTURE_SHOW_MENU] = ContextCompat.getDrawable(context, R.drawable.ic_menu_horizontal);
        iconDrawable[Settings.GESTURE_MARK] = ContextCompat.getDrawable(context, R.drawable.ic_check);
        iconDrawable[ICON_MARK_AS_UNREAD] = ContextCompat.getDrawable(context, R.drawable.ic_message_read2);
        intrinsicWidth = iconDrawable[Settings.GESTURE_SHOW].getIntrinsicWidth();
        intrinsicHeight = iconDrawable[Settings.GESTURE_SHOW].getIntrinsicHeight();
    }

    /**
     * Rows are never reordered; the drag flags below are zero as well.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        int swipeFlags = 0;
        // Each enabled direction adds its flag; with both enabled the result is LEFT plus RIGHT,
        // and with neither the row cannot be swiped.
        if (moveRight)
            swipeFlags += ItemTouchHelper.RIGHT;
        if (moveLeft)
            swipeFlags += ItemTouchHelper.LEFT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // A row counts as swiped once it has moved half its width.
        return 0.5f;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // ikona gestu oznaczania zależy od tego, czy wiadomość jest przeczytana
        if (viewHolder instanceof MessageList_RecyclerViewAdapter.ViewHolder) {
            MessageList_RecyclerViewAdapter.ViewHolder vh = (MessageList_RecyclerViewAdapter.ViewHolder) viewHolder;
            // These four checks set the icon index to ICON_MARK_AS_UNREAD for a read row and back
            // to GESTURE_MARK_AS_READ for an unread one, in each direction, so the icon follows
            // the read state of the row being drawn.
            if (vh.isUnread() == false && iconLeft == Settings.GESTURE_MARK_AS_READ) {
                iconLeft = ICON_MARK_AS_UNREAD;
            }
            if (vh.isUnread() == true && iconLeft == ICON_MARK_AS_UNREAD) {
                iconLeft = Settings.GESTURE_MARK_AS_READ;
            }
            if (vh.isUnread() == false && iconRight == Settings.GESTURE_MARK_AS_READ) {
                iconRight = ICON_MARK_AS_UNREAD;
            }
            if (vh.isUnread() == true && iconRight == ICON_MARK_AS_UNREAD) {
                iconRight = Settings.GESTURE_MARK_AS_READ;
            }
        }


        View itemView = viewHolder.itemView;

        int itemHeight = itemView.getHeight();
        // A zero offset with no finger down means the row is back at rest after the swipe was let
        // go.
        boolean isCancelled = dX == 0 && !isCurrentlyActive;

        if (isCancelled) {
            // Erases the strip between the row's shifted right edge and its resting right edge,
            // then draws the row and skips the icons.
            clearCanvas(c, itemView.getRight() + dX, (float) itemView.getTop(),
                    (float) itemView.getRight(), (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        if (dX < 0) { // ikona przy przesunięciu w lewo
            // Centred vertically, one icon width in from the right edge. For example, a 100 px row
            // with a 24 px icon gets a top of row top plus 38 and spans from right minus 48 to
            // right minus 24.
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getRight() - intrinsicWidth * 2;
            int deleteIconRight = itemView.getRight() - intrinsicWidth;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            // A null slot, as for GESTURE_NOTHING, draws no icon.
            if (iconDrawable[iconLeft] != null) {
                iconDrawable[iconLeft].setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                iconDrawable[iconLeft].setTint(iconColor);
                iconDrawable[iconLeft].draw(c);
            }
        }

        if (dX > 0) { // ikona przy przesunięciu w prawo
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            // These horizontal bounds are measured from the canvas's left, one icon width in, and
            // do not add the row's left edge.
            int deleteIconLeft = intrinsicWidth;
            int deleteIconRight = intrinsicWidth * 2;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            if (iconDrawable[iconRight] != null) {
                iconDrawable[iconRight].setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                iconDrawable[iconRight].setTint(iconColor);
                iconDrawable[iconRight].draw(c);
            }
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * The boxed Float arguments are unboxed for drawRect.
     */
    private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom) {
        c.drawRect(left, top, right, bottom, mClearPaint);
    }
}
