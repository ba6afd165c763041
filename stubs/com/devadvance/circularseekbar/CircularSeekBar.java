// Stand-in for the CircularSeekBar library (com.devadvance.circularseekbar), which is not served:
// a small working seek bar on a full ring that starts at the top and turns clockwise.
package com.devadvance.circularseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivalor.R;

public class CircularSeekBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mCircleStrokeWidth;
    private float mPointerRadius;
    private float mPointerHaloWidth;
    private float mPointerHaloBorderWidth;
    private int mCircleColor;
    private int mCircleProgressColor;
    private int mPointerColor;
    private int mPointerHaloColor;
    private int mPointerAlpha = 135;
    private int mPointerAlphaOnTouch = 100;
    private int mMax;
    private int mProgress;
    private boolean mTouched;
    private OnCircularSeekBarChangeListener mListener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Sizes are dp floats, scaled to px.
        float density = getResources().getDisplayMetrics().density;
        // The library's start_angle and end_angle attributes are not read here, so any set in
        // layout XML have no effect, while the library draws its arc between them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);
        mProgress = a.getInt(R.styleable.CircularSeekBar_progress, 0);
        mMax = a.getInt(R.styleable.CircularSeekBar_max, 100);
        mCircleStrokeWidth = a.getFloat(R.styleable.CircularSeekBar_circle_stroke_width, 5f) * density;
        mPointerRadius = a.getFloat(R.styleable.CircularSeekBar_pointer_radius, 7f) * density;
        mPointerHaloWidth = a.getFloat(R.styleable.CircularSeekBar_pointer_halo_width, 6f) * density;
        mPointerHaloBorderWidth = a.getFloat(R.styleable.CircularSeekBar_pointer_halo_border_width, 2f) * density;
        mCircleColor = a.getColor(R.styleable.CircularSeekBar_circle_color, Color.DKGRAY);
        mCircleProgressColor = a.getColor(R.styleable.CircularSeekBar_circle_progress_color, Color.rgb(51, 181, 229));
        mPointerColor = a.getColor(R.styleable.CircularSeekBar_pointer_color, mCircleProgressColor);
        mPointerHaloColor = a.getColor(R.styleable.CircularSeekBar_pointer_halo_color, mCircleProgressColor);
        a.recycle();
    }

    /**
     * Radius of the ring, leaving room for its stroke and the pointer.
     */
    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - mCircleStrokeWidth - mPointerRadius - mPointerHaloBorderWidth * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getRadius();
        float sweep = 360f * mProgress / mMax;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCircleStrokeWidth);
        mPaint.setColor(mCircleColor);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(mCircleProgressColor);
        canvas.drawArc(mRect, -90f, sweep, false, mPaint);

        double angle = Math.toRadians(sweep - 90f);
        float x = cx + radius * (float) Math.cos(angle);
        float y = cy + radius * (float) Math.sin(angle);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mPointerHaloColor);
        mPaint.setAlpha(mTouched ? mPointerAlphaOnTouch : mPointerAlpha);
        canvas.drawCircle(x, y, mPointerRadius + mPointerHaloWidth, mPaint);
        mPaint.setColor(mPointerColor);
        canvas.drawCircle(x, y, mPointerRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring (within the pointer's reach) starts a drag.
                float distance = (float) Math.hypot(dx, dy);
                if (Math.abs(distance - getRadius()) > mPointerRadius + mPointerHaloWidth + mCircleStrokeWidth)
                    return false;
                mTouched = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (mTouched) {
                    // Degrees clockwise from the top.
                    double degrees = Math.toDegrees(Math.atan2(dx, -dy));
                    if (degrees < 0)
                        degrees += 360;
                    setProgress((int) Math.round(degrees * mMax / 360), true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouched = false;
                invalidate();
                break;
        }
        return true;
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgress > max)
            mProgress = max;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        if (progress != mProgress) {
            mProgress = progress;
            if (mListener != null)
                mListener.onProgressChanged(this, progress, fromUser);
            invalidate();
        }
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public int getCircleProgressColor() {
        return mCircleProgressColor;
    }

    public void setCircleProgressColor(int color) {
        mCircleProgressColor = color;
        invalidate();
    }

    public void setPointerColor(int color) {
        mPointerColor = color;
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        mPointerHaloColor = color;
        invalidate();
    }

    /**
     * Alpha (0-255) of the pointer halo at rest.
     */
    public void setPointerAlpha(int alpha) {
        mPointerAlpha = alpha;
        invalidate();
    }

    /**
     * Alpha (0-255) of the pointer halo while it is dragged.
     */
    public void setPointerAlphaOnTouch(int alpha) {
        mPointerAlphaOnTouch = alpha;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("SuperState", super.onSaveInstanceState());
        state.putInt("Max", mMax);
        state.putInt("Progress", mProgress);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SuperState"));
        mMax = bundle.getInt("Max");
        mProgress = bundle.getInt("Progress");
        invalidate();
    }

    /**
     * Declares only onProgressChanged, unlike the library's listener, which also has
     * onStartTrackingTouch and onStopTrackingTouch for the start and end of a drag.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
    }
}
