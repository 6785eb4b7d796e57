/*
 * Draws a pulsing horizontal line across the middle of the view and circles at candidate barcode
 * points, mapped from camera preview coordinates to view coordinates. Points arrive through
 * addPossibleResultPoint, so the list is locked both there and in onDraw. onDraw drains the list
 * each frame and schedules the next frame after 80 ms. Nothing is drawn until setPreviewSize has
 * been called.
 */
package com.gallalio.android.barmaker.scanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.gallalio.ssaobjia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ViewfinderView extends View {

    /**
     * Alpha steps for the line, advanced one per frame. A full pulse takes eight frames, about 640
     * ms at the 80 ms redraw delay.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private final Paint paint;
    private final int laserColor;
    private final int resultPointColor;
    private int scannerAlphaIndex;
    private final List possibleResultPoints;
    private Point previewSize;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = this.getResources();
        this.laserColor = resources.getColor(R.color.viewfinder_laser);
        this.resultPointColor = resources.getColor(R.color.possible_result_points);
        this.scannerAlphaIndex = 0;
        this.possibleResultPoints = new ArrayList(5);
    }

    public final void setPreviewSize(int width, int height){
        previewSize = new Point(width, height);
    }

    public final void addPossibleResultPoint(ResultPoint point) {
        List points = this.possibleResultPoints;
        synchronized(points) {
            points.add(point);
            int size = points.size();
            // Once the list passes 20 points, the oldest are dropped so only the newest 10 remain.
            // For example, at 21 points the first 11 are cleared.
            if(size > 20) {
                List subList = points.subList(0, size - 10);
                subList.clear();
            }

        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();

        if(previewSize != null) {
            int offX = 0, offY = 0;
            float scale;
            // Scales the preview to cover the view and centers it, so the overflowing side is
            // cropped equally at both ends. For a 1280x720 preview in a 1080x1080 view, the
            // preview is wider, so scale is 1080/720 = 1.5. The scaled width is then 1920 and offX
            // is (1920-1080)/2 = 420.
            if((float)previewSize.x / previewSize.y > (float)w / h){
                scale = (float)h / previewSize.y;
                offX = (int)(previewSize.x * scale - w) / 2;
            }
            else{
                scale = (float)w / previewSize.x;
                offY = (int)(previewSize.y * scale - h) / 2;
            }

            this.paint.setColor(this.laserColor);
            this.paint.setAlpha(SCANNER_ALPHA[this.scannerAlphaIndex]);
            this.scannerAlphaIndex = (this.scannerAlphaIndex + 1) % SCANNER_ALPHA.length;
            int middle = h / 2;
            canvas.drawRect(0.0F, middle - 2, w, middle + 2, paint);

            List points = this.possibleResultPoints;
            if(!points.isEmpty()) {
                this.paint.setAlpha(160);
                this.paint.setColor(this.resultPointColor);
                synchronized(points) {
                    Iterator it = this.possibleResultPoints.iterator();

                    int cx, cy;
                    while(it.hasNext()) {
                        ResultPoint point = (ResultPoint)it.next();
                        cx = (int)(point.getX() * scale) - offX;
                        cy = (int)(point.getY() * scale) - offY;
                        canvas.drawCircle(cx, cy, 16.0F, this.paint);
                    }

                    // Each point is drawn for one frame only and then cleared.
                    this.possibleResultPoints.clear();
                }
            }
        }

        // Redraws keep running even without a preview size, so drawing starts on its own once
        // setPreviewSize is called.
        postInvalidateDelayed(80L);
    }
}
