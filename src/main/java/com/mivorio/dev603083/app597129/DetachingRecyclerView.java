/*
 * A RecyclerView that drops its adapter whenever it leaves the window.
 */
package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

   public DetachingRecyclerView(Context context, AttributeSet attrs,
                                int defStyle) {
      super(context, attrs, defStyle);
   }

   public DetachingRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public DetachingRecyclerView(Context context) {
      super(context);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Passing true removes and recycles the views the old adapter had bound.
      swapAdapter(null, true);
   }
}
