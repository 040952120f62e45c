/*
 * Collects one touch stroke at a time in a Path and, when the finger lifts, burns it into an
 * offscreen bitmap the size of the view. onDraw paints the finished bitmap first and the stroke in
 * progress on top, so the live stroke shows before it is committed. A resize copies the old
 * strokes into the new bitmap, and clear, getBitmap and recycle all work on that same bitmap and
 * canvas.
 */
package com.calvotro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer that a finger draws strokes on in the current colour.
 */
public class DrawingView extends View {

    private static final float STROKE_WIDTH_DP = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;

    public DrawingView(Context context) {
        super(context);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is given in dp and turned into pixels, e.g. 4 dp at density 2.0 gives an
        // 8-pixel stroke.
        paint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because createBitmap rejects a zero width or height.
        if (w > 0 && h > 0) {
            Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newBitmap);
            if (bitmap != null) {
                // Existing strokes keep their top-left position, and parts that fall outside a
                // smaller new size are cut off.
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
            }
            bitmap = newBitmap;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // canvas is null before the first nonzero size and after recycle; the stroke is
                // then lost when the path resets.
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Returning false leaves any other action unconsumed and skips the redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void clear() {
        path.reset();
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * A copy of what was drawn, at the view's size and transparent elsewhere; the caller owns it.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            return Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            canvas = null;
        }
    }
}
