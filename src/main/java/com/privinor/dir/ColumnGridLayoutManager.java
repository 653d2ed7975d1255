/*
 * Widens the column count that callers set so that columns fit the RecyclerView's real width, when
 * DisplayUtils.useDynamicColumns allows it. The caller's base count is kept in spanCount, and
 * computeSpanCount derives the count actually used from it when the view is attached. If the view
 * has no width yet, a one-time global layout listener applies the count after layout. The view is
 * held weakly and dropped on detach.
 */
package com.privinor.dir;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerRef=new WeakReference<RecyclerView>(null);
  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context,spanCount);
  }
  protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView=null;

    public SpanCountListener(RecyclerView recyclerView)
    {
      this.recyclerView=recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // The listener removes itself first so it runs only once. Versions before Jelly Bean have
      // only the older method name.
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      // Calls the superclass setter directly so the base spanCount is not overwritten.
      ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
    }
  }

  protected final int computeSpanCount(int spanCount)
  {
    RecyclerView recyclerView=this.recyclerRef.get();
    if (recyclerView==null)
    {
      return spanCount;
    }
    if (recyclerView.getWidth()==0)
    {
      // Not laid out yet: recompute once the width is known.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
      return spanCount;

    }
    Context context=recyclerView.getContext();
    if (DisplayUtils.useDynamicColumns(context))
    {
      // Pick the column count whose column width comes closest to the screen-based column width.
      int width=recyclerView.getWidth();
      int targetColumnWidth=DisplayUtils.getScreenWidth(context)/spanCount;
      int bestDiff=Integer.MAX_VALUE;
      int bestSpanCount=spanCount;
      int previousDiff=Integer.MAX_VALUE;
      // Tries counts from spanCount up to spanCount+8 and stops once the difference starts to
      // grow. For example, with width 1000, screen width 800 and spanCount 2, the target is 400.
      // Count 2 gives a difference of 100, count 3 gives 67, count 4 gives 150, so the result is
      // 3.
      for(int step=0;step<9;step++)
      {
        int count=spanCount+step;
        int diff=Math.abs(width/count-targetColumnWidth);
        if (diff<bestDiff)
        {
          bestSpanCount=count;
          bestDiff=diff;
        }
        else if (diff>previousDiff)
        {
          return bestSpanCount;
        }
        previousDiff=diff;
      }
      return bestSpanCount;

    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);
    // The reference must be set before computeSpanCount runs, because it reads the view from it.
    this.recyclerRef=new WeakReference<RecyclerView>(view);
    super.setSpanCount(computeSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view,recycler);
    // After detach, computeSpanCount returns the base count unchanged.
    this.recyclerRef=new WeakReference<RecyclerView>(null);
  }

  /**
   * Keeps this.spanCount equal to the count that callers set, since computeSpanCount starts from
   * it. The widened count is applied through super.setSpanCount, so it never becomes the base.
   */
  @Override
  public void setSpanCount(int count)
  {
    super.setSpanCount(count);
    this.spanCount=count;
  }

}
