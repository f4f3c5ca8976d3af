package welberia.salaryconnect.utils;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A FloatingActionButton that the user can drag anywhere inside its parent. A touch that moves
 * less than the touch slop is a tap and goes to the click listener.
 */
public class MovableFloatingActionButton extends FloatingActionButton {

    private float downRawX, downRawY, dX, dY;

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                dX = getX() - downRawX;
                dY = getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) getParent();
                // The button stays fully inside its parent.
                float newX = Math.max(0, Math.min(parent.getWidth() - getWidth(), motionEvent.getRawX() + dX));
                float newY = Math.max(0, Math.min(parent.getHeight() - getHeight(), motionEvent.getRawY() + dY));
                animate().x(newX).y(newY).setDuration(0).start();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(motionEvent.getRawX() - downRawX) < slop && Math.abs(motionEvent.getRawY() - downRawY) < slop) {
                    return performClick();
                }
                return true;
            default:
                return super.onTouchEvent(motionEvent);
        }
    }
}
