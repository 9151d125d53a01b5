// Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar), which no registry here serves;
// a small two-thumb range seek bar over whole numbers (default 0..24, step 1) that draws a track, the
// selected range and two thumbs, and moves the nearer thumb on touch while keeping the gap.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    private static final int THUMB_NONE = 0, THUMB_MIN = 1, THUMB_MAX = 2;

    private int minValue = 0;
    /**
     * Defaults to 0..24 in this stub; the library's bar defaults to 0..100 when XML gives no
     * values.
     */
    private int maxValue = 24;
    private int step = 1;
    private int gap = 0;

    private float minStartValue = 0;
    private float maxStartValue = 24;

    private int selectedMin = 0;
    private int selectedMax = 24;

    private OnRangeSeekbarChangeListener listener;
    private int pressedThumb = THUMB_NONE;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float thumbRadius;
    private float trackHeight;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readXmlAttributes(attrs);
        minStartValue = minValue;
        maxStartValue = maxValue;
        readStartValues(attrs);
        selectedMin = minValue;
        selectedMax = maxValue;
        applyStartValues();

        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackHeight = 4 * density;

        int accent = resolveAccent(context);
        trackPaint.setColor(Color.rgb(0xC0, 0xC0, 0xC0));
        trackPaint.setStyle(Paint.Style.FILL);
        rangePaint.setColor(accent);
        rangePaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(accent);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPressedPaint.setColor(darker(accent));
        thumbPressedPaint.setStyle(Paint.Style.FILL);

        setClickable(true);
        setFocusable(true);
    }

    // ---------------------------------------------------------------- API used by the app

    public CrystalRangeSeekbar setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener l) {
        listener = l;
        notifyListener();
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setGap(float value) {
        gap = Math.max(0, Math.min(maxValue - minValue, Math.round(value)));
        return this;
    }

    /** Makes the start values (and gap) the selected range, redraws and tells the listener. */
    public void apply() {
        applyStartValues();
        invalidate();
        notifyListener();
    }

    /**
     * Returns Integer in this stub, while the library's getters return Number, whose runtime type
     * follows its data-type setting.
     */
    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    // ---------------------------------------------------------------- values

    private void applyStartValues() {
        int lo = snap(minStartValue);
        int hi = snap(maxStartValue);
        if (lo > hi) { int t = lo; lo = hi; hi = t; }
        if (hi - lo < gap) {
            hi = lo + gap;
            if (hi > maxValue) {
                hi = maxValue;
                lo = hi - gap;
            }
        }
        selectedMin = lo;
        selectedMax = hi;
    }

    /** Rounds to the nearest step from minValue and clamps into [minValue, maxValue]. */
    private int snap(float value) {
        int v = minValue + Math.round((value - minValue) / step) * step;
        return Math.max(minValue, Math.min(maxValue, v));
    }

    private void notifyListener() {
        if (listener != null) listener.valueChanged(selectedMin, selectedMax);
    }

    /**
     * Only min_value, max_value, steps and gap are read, by bare name and only when they parse as
     * numbers. The library's colour, drawable and data-type attributes have no effect in this
     * stub.
     */
    private void readXmlAttributes(AttributeSet attrs) {
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            Float v = parse(attrs.getAttributeValue(i));
            if (name == null || v == null) continue;
            switch (name) {
                case "min_value": minValue = Math.round(v); break;
                case "max_value": maxValue = Math.round(v); break;
                case "steps": step = Math.max(1, Math.round(v)); break;
                case "gap": gap = Math.max(0, Math.round(v)); break;
                default: break;
            }
        }
        if (maxValue < minValue) { int t = minValue; minValue = maxValue; maxValue = t; }
        gap = Math.min(gap, maxValue - minValue);
    }

    private void readStartValues(AttributeSet attrs) {
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            Float v = parse(attrs.getAttributeValue(i));
            if (name == null || v == null) continue;
            if (name.equals("min_start_value")) minStartValue = v;
            else if (name.equals("max_start_value")) maxStartValue = v;
        }
    }

    private static Float parse(String s) {
        if (s == null) return null;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) (thumbRadius * 10) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(thumbRadius * 2 + 8 * getResources().getDisplayMetrics().density)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return Math.max(trackLeft(), getWidth() - getPaddingRight() - thumbRadius);
    }

    private float valueToX(int value) {
        int span = maxValue - minValue;
        float f = span == 0 ? 0f : (value - minValue) / (float) span;
        return trackLeft() + f * (trackRight() - trackLeft());
    }

    private int xToValue(float x) {
        float width = trackRight() - trackLeft();
        float f = width <= 0 ? 0f : (x - trackLeft()) / width;
        f = Math.max(0f, Math.min(1f, f));
        return snap(minValue + f * (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = trackHeight / 2f;
        canvas.drawRect(trackLeft(), cy - half, trackRight(), cy + half, trackPaint);
        float xMin = valueToX(selectedMin);
        float xMax = valueToX(selectedMax);
        canvas.drawRect(xMin, cy - half, xMax, cy + half, rangePaint);
        canvas.drawCircle(xMin, cy, thumbRadius, pressedThumb == THUMB_MIN ? thumbPressedPaint : thumbPaint);
        canvas.drawCircle(xMax, cy, thumbRadius, pressedThumb == THUMB_MAX ? thumbPressedPaint : thumbPaint);
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float dMin = Math.abs(x - valueToX(selectedMin));
                float dMax = Math.abs(x - valueToX(selectedMax));
                if (dMin < dMax) pressedThumb = THUMB_MIN;
                else if (dMax < dMin) pressedThumb = THUMB_MAX;
                else pressedThumb = x < valueToX(selectedMin) ? THUMB_MIN : THUMB_MAX;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                moveThumb(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                    performClick();
                }
                release();
                return true;
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void release() {
        pressedThumb = THUMB_NONE;
        setPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    private void moveThumb(float x) {
        int v = xToValue(x);
        int newMin = selectedMin, newMax = selectedMax;
        if (pressedThumb == THUMB_MIN) {
            newMin = Math.min(v, selectedMax - gap);
            newMin = Math.max(minValue, newMin);
        } else if (pressedThumb == THUMB_MAX) {
            newMax = Math.max(v, selectedMin + gap);
            newMax = Math.min(maxValue, newMax);
        }
        invalidate();
        if (newMin != selectedMin || newMax != selectedMax) {
            selectedMin = newMin;
            selectedMax = newMax;
            notifyListener();
        }
    }

    // ---------------------------------------------------------------- colours

    private static int resolveAccent(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, Color.rgb(0x3F, 0x51, 0xB5));
        } finally {
            a.recycle();
        }
    }

    private static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4,
                Color.blue(color) * 3 / 4);
    }
}
