// Stand-in for the MaterialShowcaseView library (not served): a dimming overlay over the activity
// that marks a target view and shows a title and a text until it is touched.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseView extends FrameLayout {
    private final Activity mActivity;
    private final TextView mTitle;
    private final TextView mContent;
    private final Paint mHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<IShowcaseListener> mListeners = new ArrayList<>();
    private View mTarget;
    private boolean mRectangle;
    private boolean mDismissOnTouch;
    private long mDelay;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        mActivity = activity;
        setWillNotDraw(false);
        setBackgroundColor(0xDD000000);
        mHighlight.setColor(0x66FFFFFF);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(activity);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mContent = new TextView(activity);
        mContent.setTextColor(Color.WHITE);
        texts.addView(mTitle);
        texts.addView(mContent);
        // The texts always sit in the middle; the library places them above or below the target
        // depending on where it lies.
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        mListeners.add(listener);
    }

    void show() {
        // After mDelay the view is added straight to the decor view with no fade; the library
        // fades it in.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) mActivity.getWindow().getDecorView()).addView(MaterialShowcaseView.this);
                for (IShowcaseListener listener : new ArrayList<>(mListeners)) {
                    listener.onShowcaseDisplayed(MaterialShowcaseView.this);
                }
            }
        }, mDelay);
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        for (IShowcaseListener listener : new ArrayList<>(mListeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without dismiss-on-touch nothing closes the overlay, and every touch is consumed; the
        // library also offers a dismiss button.
        if (mDismissOnTouch && event.getAction() == MotionEvent.ACTION_UP && getParent() != null) {
            dismiss();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints a light shape over the dimmed background; the library instead clears a hole so
        // the target shows through undimmed.
        if (mTarget == null || !mTarget.isShown()) {
            return;
        }
        int[] target = new int[2];
        int[] self = new int[2];
        mTarget.getLocationInWindow(target);
        getLocationInWindow(self);
        float left = target[0] - self[0];
        float top = target[1] - self[1];
        if (mRectangle) {
            canvas.drawRect(left, top, left + mTarget.getWidth(), top + mTarget.getHeight(), mHighlight);
        } else {
            canvas.drawCircle(left + mTarget.getWidth() / 2f, top + mTarget.getHeight() / 2f,
                    Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f, mHighlight);
        }
    }

    public static class Builder {
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            mView.mTitle.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence content) {
            mView.mContent.setText(content);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            mView.mDelay = delayMillis;
            return this;
        }

        public Builder withRectangleShape() {
            mView.mRectangle = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }

        public MaterialShowcaseView show() {
            mView.show();
            return mView;
        }
    }
}
