package ru.ralvodex.myugra.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed by pinch or double tap, and moved while zoomed.
 * Inside a ViewPager, the pager turns the page only when the image cannot move further that way.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Null while the super constructor runs, which may already set a drawable.
     */
    private Matrix mMatrix;

    /**
     * Zoom relative to the fitted image: 1 means fitted, MAX_ZOOM at most.
     */
    private float mZoom = 1f;

    private ScaleGestureDetector mScaleDetector;

    private GestureDetector mGestureDetector;

    private final RectF mImageRect = new RectF();

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two fingers belong to the pinch, so the pager must not take them.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Lets a ViewPager know whether a horizontal drag should move the zoomed image rather than
     * turn the page.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        boolean result = false;
        if (mZoom > 1f && getImageRect()) {
            if (direction < 0) {
                result = mImageRect.left < -0.5f;
            } else if (direction > 0) {
                result = mImageRect.right > getWidth() + 0.5f;
            }
        }
        return result;
    }

    /**
     * Fits the whole image into the view, centered.
     */
    private void resetZoom() {
        mZoom = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Multiplies the zoom by factor around the given point, within 1..MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = newZoom / mZoom;
        mZoom = newZoom;
        mMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
    }

    private void moveBy(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        fixTranslation();
    }

    /**
     * Keeps the image against the view's edges: a side smaller than the view is centered, a larger
     * one leaves no empty gap.
     */
    private void fixTranslation() {
        if (getImageRect()) {
            float dx = getFixDelta(mImageRect.left, mImageRect.right, getWidth());
            float dy = getFixDelta(mImageRect.top, mImageRect.bottom, getHeight());
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }

    private static float getFixDelta(float start, float end, float viewSize) {
        float delta = 0f;
        float size = end - start;
        if (size <= viewSize) {
            delta = (viewSize - size) / 2f - start;
        } else if (start > 0) {
            delta = -start;
        } else if (end < viewSize) {
            delta = viewSize - end;
        }
        return delta;
    }

    /**
     * Puts the image's bounds on the view into mImageRect.
     *
     * @return false if there is no image
     */
    private boolean getImageRect() {
        Drawable drawable = getDrawable();
        boolean result = false;
        if (drawable != null) {
            mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(mImageRect);
            result = true;
        }
        return result;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A zoomed image goes back to fit, a fitted one zooms in at the tapped point.
            if (mZoom > 1f) {
                resetZoom();
            } else {
                zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mScaleDetector.isInProgress() && mZoom > 1f) {
                moveBy(-distanceX, -distanceY);
            }
            return true;
        }
    }
}
