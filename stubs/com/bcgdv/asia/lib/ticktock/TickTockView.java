// Stand-in for the TickTockView countdown library (not served): a view that counts down and draws
// the text its listener gives for the time left.
package com.bcgdv.asia.lib.ticktock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Asks the listener for its text when it is set (0 ms left: not counting), then once a second from
 * start(start, end) on, and a last time with 0 when the end is reached. The time left is measured
 * on the uptime clock from the moment start() is called.
 */
public class TickTockView extends View {

    public interface OnTickListener {
        String getText(long timeRemaining);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };
    private OnTickListener mListener;
    private String mText = "";
    private long mEndUptime;

    public TickTockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTickListener(OnTickListener listener) {
        mListener = listener;
        show(0);
    }

    public void start(Calendar start, Calendar end) {
        mHandler.removeCallbacks(mTick);
        // start is not used here, unlike the library, which measures the ring's progress from it.
        mEndUptime = SystemClock.uptimeMillis() + end.getTimeInMillis() - System.currentTimeMillis();
        tick();
    }

    private void tick() {
        long remaining = Math.max(0, mEndUptime - SystemClock.uptimeMillis());
        show(remaining);
        if (remaining > 0) {
            mHandler.postDelayed(mTick, Math.min(1000, remaining));
        }
    }

    private void show(long remaining) {
        if (mListener != null) {
            mText = mListener.getText(remaining);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only the text, centred; the library also draws its countdown ring.
        canvas.drawText(mText, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
