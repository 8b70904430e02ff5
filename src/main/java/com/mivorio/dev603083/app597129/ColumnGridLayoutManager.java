/*
 * A GridLayoutManager that recomputes its span count each time it is attached to a RecyclerView.
 * On tablets it tries the requested count and up to eight more, and keeps the one whose column
 * width inside the recycler comes closest to the screen width divided by the requested count. On
 * phones it keeps the requested count. If the recycler has no width yet, a one-shot global layout
 * listener redoes the computation after layout. setSpanCount records every count it sets in
 * columns, so each result becomes the base for the next computation.
 */
package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
   /**
    * Holds the attached recycler only while attached, so computeSpanCount returns its input
    * unchanged while detached.
    */
   protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
   protected int columns;

   public ColumnGridLayoutManager(Context context, int columns) {
      super(context, columns);
   }

   /**
    * Returns spanCount unchanged when there is no recycler, when the recycler is unmeasured, or on
    * a phone. spanCount must be positive, because the tablet branch divides by it.
    */
   protected final int computeSpanCount(int spanCount) {
      RecyclerView recyclerView = recyclerRef.get();
      if (recyclerView == null) {
         return spanCount;
      }

      if (recyclerView.getWidth() == 0) {
         // A width of 0 means layout has not happened yet. The listener recomputes afterwards and
         // then removes itself.
         recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
         return spanCount;
      }

      Context context = recyclerView.getContext();
      if (ScreenUtils.isTablet(context)) {
         // Tablet

         final int recyclerWidth = recyclerView.getWidth();
         final int screenWidth = ScreenUtils.getScreenWidth(context);

         int bestSpan = spanCount;
         
         int expectedWidth = screenWidth / spanCount;
         
         int bestDiff = Integer.MAX_VALUE;
         int lastDiff = Integer.MAX_VALUE;
         // Example: screen 1600 and spanCount 4 give an expected width of 400. A recycler of 2000
         // gives 500 (diff 100), then 400 (diff 0, best), then 333 (diff 67, larger than the last
         // diff, so stop), so 5 is returned.
         for (int i = 0; i < 9; i++) {
            int proposedSpan = spanCount + i;
            int proposedWidth = recyclerWidth / proposedSpan;

            int currentDiff = Math.abs(proposedWidth - expectedWidth);

            if (currentDiff < bestDiff) {
               bestSpan = proposedSpan;
               bestDiff = currentDiff;
            } else if (currentDiff > lastDiff) {
               // Column widths are moving away from the expected width
               break;
            }
            lastDiff = currentDiff;
         }

         return bestSpan;
      } else {
         // Phone
         recyclerView.getWidth();
         return spanCount;
      }
   }

   @Override
   public void onAttachedToWindow(RecyclerView recyclerView) {
      super.onAttachedToWindow(recyclerView);
      // The reference is stored before computing, because computeSpanCount reads it.
      recyclerRef = new WeakReference<>(recyclerView);
      this.setSpanCount(computeSpanCount(columns));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(recyclerView, recycler);
      recyclerRef = new WeakReference<>(null);
   }

   /**
    * Listens for one layout pass only, then applies the recomputed span count to the recycler's
    * layout manager.
    */
   protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView recyclerView;

      public SpanCountUpdater(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout() {
         // Remove our listener
         RecyclerView recyclerView = this.recyclerView;
         // removeOnGlobalLayoutListener only exists from Jelly Bean onwards, so older API levels
         // use the older name.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         // Get and set the manager's span count. This will cause the views to be relaid out
         GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
         // If the width is still 0, computeSpanCount registers a new listener for the next pass.
         int spanCount = computeSpanCount(ColumnGridLayoutManager.this.columns);
         layoutManager.setSpanCount(spanCount);
      }
   }

   /**
    * Keeps columns in step with the span count, so later recomputations start from it.
    */
   @Override
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.columns = spanCount;
   }
}
