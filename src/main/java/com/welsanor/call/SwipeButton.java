/*
 * Image view that the user drags sideways to trigger a call action through a CallViewListener. A
 * touch down records the grip offset, the rest position and a threshold half the view's width from
 * centerPos; moves make the view follow the finger up to the threshold, and release either reports
 * a completed swipe or snaps the view back. The listener must be set before the first touch,
 * because every handled action calls it.
 */
package com.welsanor.call;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.CallViewListener;

public class SwipeButton extends AppCompatImageView {

    public CallViewListener detectCallEventListener;
    public float offsetX;
    public float thresholdX;
    public float restX;
    public float centerPos;
    public boolean rightToLeft;
    public float downRawX;
    /**
     * Set once the swipe has been reported during a move, so release does not report it a second
     * time.
     */
    private boolean swipeCompleted;


    public SwipeButton(Context context) {
        super(context);
        setupTouchListener();
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTouchListener();
    }

    private View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    // DOWN
                    case MotionEvent.ACTION_DOWN:
                        detectCallEventListener.setDragEnabled(false);
                        // Adding offsetX to a later raw X keeps the same distance between finger
                        // and view edge as at touch down.
                        offsetX = view.getX() - motionEvent.getRawX();
                        downRawX = motionEvent.getRawX();   // get current touch point on down
                        swipeCompleted = false;

                        if (rightToLeft) {
                            // For centerPos 500 and width 100 the threshold is 450 in this mode
                            // and 550 in the other; getWidth() / 2 is integer division, so a width
                            // of 101 also gives 50.
                            thresholdX = (centerPos) - (view.getWidth() / 2);
                        } else {
                            thresholdX = centerPos + (view.getWidth() / 2);
                        }


                        restX = view.getX();
                        break;

                    // MOVING
                    case MotionEvent.ACTION_MOVE:
                        detectCallEventListener.setDragEnabled(false);
                        if (rightToLeft) {
                            // Here the view follows only while the finger is right of where it
                            // went down and left of the threshold.
                            if (motionEvent.getRawX() < thresholdX && (motionEvent.getRawX() - downRawX) > 0) {
                                view.animate()
                                        .x(motionEvent.getRawX() + offsetX)
                                        .setDuration(0)
                                        .start();
                            }
                        } else {
                            if (motionEvent.getRawX() > thresholdX && (downRawX - motionEvent.getRawX()) > 0) {
                                view.animate()
                                        .x(motionEvent.getRawX() + offsetX)
                                        .setDuration(0)
                                        .start();
                            } else if ((motionEvent.getRawX() < thresholdX || motionEvent.getRawX() == thresholdX) && !swipeCompleted) {
                                swipeCompleted = true;
                                detectCallEventListener.onSwipeComplete(false);
                            }
                        }
                        break;
                    // END DRAG
                    case MotionEvent.ACTION_UP:
                        if (rightToLeft) {
                            // Release right of the threshold reports the swipe with true;
                            // otherwise the view jumps back to restX and dragging is re-enabled.
                            if (motionEvent.getRawX() > thresholdX) {
                                detectCallEventListener.onSwipeComplete(true);
                            } else {
                                view.animate().x(restX).setDuration(0).start();
                                detectCallEventListener.setDragEnabled(true);
                            }
                        } else {
                            if (motionEvent.getRawX() < thresholdX) {
                                if (!swipeCompleted) {
                                    detectCallEventListener.onSwipeComplete(false);
                                }
                            } else {
                                view.animate().x(restX).setDuration(0).start();
                                detectCallEventListener.setDragEnabled(true);
                            }
                        }
                        break;
                    // Other actions, including cancel and extra pointer actions, are not consumed
                    // and leave position and drag state unchanged.
                    default:
                        return false;
                }
                return true;
            }
        };
    }

    public void resetPosition() {
        // A restX of 0 is taken as not yet recorded, so no reset is scheduled; otherwise the view
        // returns to restX after three seconds.
        if (restX != 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SwipeButton.this.setX(restX);

                }
            }, 3000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            // getLeft gives the laid-out left edge, ignoring any translation applied while
            // dragging.
            restX = SwipeButton.this.getLeft();
        }
    }

    private void setupTouchListener() {
        setOnTouchListener(getTouchListener());
    }

    // Setter

    public void setCenterPos(float pos) {
        centerPos = pos;
    }

    public void setOnDetectCallEventListener(CallViewListener callViewEventListener) {
        detectCallEventListener = callViewEventListener;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }
}
