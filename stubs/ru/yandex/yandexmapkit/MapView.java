/* Stand-in for Yandex MapKit's MapView: no map tiles. It draws a plain background and, per item of
 * each visible overlay, the item's drawable (or a dot) at its screen point. A single tap (touch
 * down and up within the touch slop) goes to the overlays' onSingleTapUp, topmost first. */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A touch counts as a tap only if it lifts within the touch slop of where it went down; dragging
 * and pinching fall through to the plain View handling, so unlike the MapKit view this map cannot
 * be panned or zoomed by touch, and it shows no tiles under the overlay items.
 */
public class MapView extends View {

    private static final int BACKGROUND_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);
    private static final int DOT_COLOR = Color.rgb(0xD0, 0x30, 0x30);

    private final MapController mMapController;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapController = new MapController(this);
        mDotPaint.setColor(DOT_COLOR);
        mDotRadius = 6 * getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getMapController() {
        return mMapController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        for (Overlay overlay : mMapController.getOverlayManager().getVisibleOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                drawItem(canvas, item);
            }
        }
    }

    private void drawItem(Canvas canvas, OverlayItem item) {
        ScreenPoint point = mMapController.getScreenPoint(item.getGeoPoint());
        Drawable drawable = item.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            int halfWidth = drawable.getIntrinsicWidth() / 2;
            int halfHeight = drawable.getIntrinsicHeight() / 2;
            int x = (int) point.getX();
            int y = (int) point.getY();
            drawable.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            drawable.draw(canvas);
        } else {
            canvas.drawCircle(point.getX(), point.getY(), mDotRadius, mDotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop
                        && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    mMapController.getOverlayManager().onSingleTapUp(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
