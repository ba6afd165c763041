/*
 * A CircularSeekBar that takes part in app skinning and draws four short tick marks at the top,
 * right, bottom and left of the track. Skinning sets the pointer, halo and progress to a single
 * color, and the progress color serves as the foreground. The constructor reads the base class's
 * size attributes and converts them from dp to pixels to place the ticks inside the track. onDraw
 * paints the ticks before the base drawing.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.R;
import com.brivalor.TritonApp;

public class TdCircularSeekBar extends CircularSeekBar implements Skinnable
{
    private SkinnableViewDelegate mSkinnableViewDelegate;
    /**
     * Field initializers run after the super constructor returns, so getResources() is usable
     * here; density is, for example, 2.0 on an xhdpi screen.
     */
    private final float DPTOPX_SCALE = getResources().getDisplayMetrics().density;
    private float mPointerRadius;
    private float mCircleStrokeWidth;
    private float mPointerHaloBorderWidth;
    private Paint mLinePaint;


    public TdCircularSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Created right after the base constructor, so it records the base class's default
        // progress color before skinning.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.CircularSeekBar,
                defStyle, 0);

        if (a != null) {
            // Attribute values are plain floats in dp; if the array is null, all three stay 0.
            mPointerRadius = a.getFloat(R.styleable.CircularSeekBar_pointer_radius, 7.0f) * DPTOPX_SCALE;
            mCircleStrokeWidth = a.getFloat(R.styleable.CircularSeekBar_circle_stroke_width, 5.0f) * DPTOPX_SCALE;
            mPointerHaloBorderWidth = a.getFloat(R.styleable.CircularSeekBar_pointer_halo_border_width, 2.0f) * DPTOPX_SCALE;
            a.recycle();
        }

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        // 3 is in pixels and is not scaled by density.
        mLinePaint.setStrokeWidth(3F);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        if (!isInEditMode()) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }

    public TdCircularSeekBar(Context context)
    {
        this(context, null);
    }

    public TdCircularSeekBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    // ------ Skin helper methods ------

    @Override
    public Drawable getBackground()
    {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource()
    {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable background)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        }
        else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors()
    {
        // Wraps the single progress color, so the list carries no colors specific to a state.
        return ColorStateList.valueOf(getCircleProgressColor());
    }

    @Override
    public void setForegroundColor(ColorStateList color)
    {
        // Only the default color is used; any other state colors in the list are ignored.
        setForegroundColor(color.getDefaultColor());
    }

    public void setForegroundColor(int color)
    {
        setPointerColor(color);
        setPointerHaloColor(color);
        setPointerAlpha(255);
        // Alpha out of 255: fully opaque at rest and about 53% while touched.
        setPointerAlphaOnTouch(135);
        setCircleProgressColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn first, so the base class's circle and pointer paint over the ticks where they
        // overlap.
        onCustomDraw(canvas);

        super.onDraw(canvas);
    }

    private void onCustomDraw(Canvas canvas)
    {
        // Integer division: for an odd width such as 201, both translations use 100, so the
        // restore at the end is exact.
        canvas.translate(getWidth() / 2, getHeight() / 2); //translate the canvas for easier drawing.

        // This uses the laid-out width, so any layout width works. Example at density 2 and width
        // 200: 100-10-14-6 = 70 px.
        float radiusOffset = (getWidth() / 2.0f) - mCircleStrokeWidth - mPointerRadius - (mPointerHaloBorderWidth * 1.5f);

        // Ticks use the track color, and each runs inward from radiusOffset by 1.5 stroke widths,
        // e.g. 15 px at density 2.
        mLinePaint.setColor(getCircleColor());

        //Top mark
        canvas.drawLine(0, -radiusOffset, 0, -radiusOffset + 3*mCircleStrokeWidth/2, mLinePaint);

        //Right mark
        canvas.drawLine(radiusOffset-3*mCircleStrokeWidth/2, 0, radiusOffset, 0, mLinePaint);

        //Bottom mark
        canvas.drawLine(0, radiusOffset-3*mCircleStrokeWidth/2, 0, radiusOffset, mLinePaint);

        //Left mark
        canvas.drawLine(-radiusOffset, 0, -radiusOffset + 3*mCircleStrokeWidth/2, 0, mLinePaint);

        canvas.translate(-getWidth() / 2, -getHeight() / 2); //restore the canvas origin to (0,0)
    }

    public void updateSkin() {
        // Round-trips the view through its own saved state, so the base class reapplies whatever
        // onRestoreInstanceState restores.
        Parcelable parcelable = onSaveInstanceState();
        onRestoreInstanceState(parcelable);
    }
}
