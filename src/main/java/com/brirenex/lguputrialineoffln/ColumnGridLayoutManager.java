package com.brirenex.lguputrialineoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Un GridLayoutManager che non usa un numero di span fisso: partendo dal numero di colonne
 * predefinito sceglie il numero di colonne la cui larghezza e' piu' vicina a quella di riferimento,
 * in base alla larghezza effettiva della RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     *
     * We keep a WeakReference to the recyclerView, for resizing later
     * Should not matter as LayoutManager already keeps a reference...
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The default number of columns that will be used if there is enough space for each column
     */
    protected int spanCount;


    /**
     * Listener that will compute the spanCount when the view size is non-zero
     */
    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        /**
         * Of course, even though marked as deprecated, we want to call removeGlobalOnLayoutListener
         * method for apis (anyway <b>lower</b>) than jellybean.
         */
        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so that it runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Creates a ColumnGridLayoutManager with the given default number of columns.
     *
     * @param context
     * @param spanCount the minimum number of columns
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);
    }

    /**
     * Given the default number of columns this method returns the effective number of columns that
     * will be used, either the same or larger This method will add global layout listener if the
     * RecyclerView's view layout is required.
     *
     * @param defaultSpanCount
     * @return spanCount
     */
    protected final int computeSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();

        // Check that the recyclerView is valid
        // if it is null it will always return the default value
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {

            // If recyclerView is still not sized, add a listener, which recomputes the span count
            // as soon as the view has been measured.
            SpanCountLayoutListener spanCountLayoutListener =
                    new SpanCountLayoutListener(recyclerView);
            // Each call made while the width is still zero registers another listener.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountLayoutListener);

            // If test is called before view layout is performed just return the default value
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (!DisplayUtils.isAdaptiveColumns(context)) {

            return defaultSpanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        // defaultSpanCount must be positive, otherwise this divides by zero.
        int defaultColumnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;

        int selectedSpanCount = defaultSpanCount;
        int selectedSpanCountDiff = Integer.MAX_VALUE;

        int diff = Integer.MAX_VALUE;

        // Tries up to 9 span counts, starting from the default one, and keeps the one whose column
        // width is closest to the reference one; stops as soon as the difference starts growing.
        for (int i = 0; i < 9; i++) {

            int spanCount = defaultSpanCount + i;
            int columnWidth = recyclerViewWidth / spanCount;

            int lastDiff = diff;
            diff = Math.abs(columnWidth - defaultColumnWidth);

            if (diff < selectedSpanCountDiff) {
                selectedSpanCount = spanCount;
                selectedSpanCountDiff = diff;

            } else if (diff > lastDiff) {
                break;
            }
        }

        return selectedSpanCount;
    }

    /**
     * When LayoutManager attached to a view even explicitly set spanCount can not fit view's desired property anymore.
     * We enforce this constraint by explicitly calling computeSpanCount and setSpanCount.
     *
     * @param recyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Save view (as weak reference) to be able to recompute span count later
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The computed count is set on the grid only, so spanCount stays the default.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Remove and clear weak reference to view
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Also keeps track of the new span count in our internal spanCount.
     *
     * @param newSpanCount
     */
    @Override
    public void setSpanCount(int newSpanCount) {

        super.setSpanCount(newSpanCount);
        // A count set from outside becomes the new default; computed counts bypass this method.
        this.spanCount = newSpanCount;
    }

}
