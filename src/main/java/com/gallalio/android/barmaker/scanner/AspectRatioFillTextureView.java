package com.gallalio.android.barmaker.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps a width/height ratio and, with it, covers the whole space it is
 * given: one side fits, the other may reach past the edge. A ratio of 0 takes the space as is.
 */
public class AspectRatioFillTextureView extends TextureView {
    private float aspectRatio;

    public AspectRatioFillTextureView(Context context) {
        super(context);
    }

    public AspectRatioFillTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFillTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param ratio width divided by height
     */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio <= 0 || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // For example, 1080x1920 with a ratio of 0.75 gives 1440x1920.
        if (width < height * aspectRatio)
            setMeasuredDimension(Math.round(height * aspectRatio), height);
        else
            setMeasuredDimension(width, Math.round(width / aspectRatio));
    }
}
