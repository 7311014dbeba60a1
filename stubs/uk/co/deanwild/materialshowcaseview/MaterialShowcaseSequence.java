// Stand-in for the MaterialShowcaseView library (not served): showcase overlays shown one after
// another.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items in turn, each once the one before is dismissed, and reports every dismissal
 * with the item's position. A sequence with a singleUse id starts only once: the id is kept in
 * SharedPreferences.
 */
public class MaterialShowcaseSequence implements IShowcaseListener {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity mActivity;
    private final List<MaterialShowcaseView> mItems = new ArrayList<>();
    private OnSequenceItemDismissedListener mListener;
    private String mSingleUseId;
    private int mPosition;

    public MaterialShowcaseSequence(Activity activity) {
        mActivity = activity;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView itemView) {
        itemView.addShowcaseListener(this);
        mItems.add(itemView);
        return this;
    }

    public MaterialShowcaseSequence singleUse(String sequenceId) {
        mSingleUseId = sequenceId;
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        mListener = listener;
    }

    public void start() {
        if (mSingleUseId != null) {
            SharedPreferences shown = mActivity.getSharedPreferences("showcase_sequences", Context.MODE_PRIVATE);
            if (shown.getBoolean(mSingleUseId, false)) {
                return;
            }
            // The id is marked used as soon as the sequence starts; the library saves each step's
            // position and resumes an unfinished sequence next time.
            shown.edit().putBoolean(mSingleUseId, true).apply();
        }
        mPosition = 0;
        if (!mItems.isEmpty()) {
            mItems.get(0).show();
        }
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        if (mListener != null) {
            mListener.onDismiss(showcaseView, mPosition);
        }
        mPosition++;
        if (mPosition < mItems.size()) {
            mItems.get(mPosition).show();
        }
    }
}
