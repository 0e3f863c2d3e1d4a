/*
 * Checks that ColumnGridLayoutManager moves away from its default of 2 columns once a RecyclerView
 * is laid out, judged against DisplayUtils' reference width. A width just over the reference keeps
 * 2 columns, and twice the reference gives 4, including after the view is detached and attached
 * again.
 */
package com.brirenex.lguputrialineoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  // A RecyclerView with the manager, attached to a window; its width is 0 until it is laid out.
  private ColumnGridLayoutManager attach(int width) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

    recyclerView.setLayoutManager(manager);
    activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
    assertEquals(2, manager.getSpanCount());
    // Idling the main looper runs the pending layout pass, which is when the manager first sees
    // the real width and can change its span count.
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  @Test
  public void theReferenceWidthKeepsTheDefaultColumns() {
    int referenceWidth = DisplayUtils.getReferenceWidth(RuntimeEnvironment.getApplication());

    assertEquals(2, attach(referenceWidth + 10).getSpanCount());
  }

  @Test
  public void twiceTheReferenceWidthPicksTwiceTheColumnsOnceLaidOutAndAgainWhenReattached() {
    int referenceWidth = DisplayUtils.getReferenceWidth(RuntimeEnvironment.getApplication());
    ColumnGridLayoutManager manager = attach(2 * referenceWidth);

    assertEquals(4, manager.getSpanCount());

    // Re-attaching starts again from the default 2 columns, not from the 4 chosen before.
    RecyclerView recyclerView = manager.recyclerViewRef.get();
    ViewGroup parent = (ViewGroup) recyclerView.getParent();

    parent.removeView(recyclerView);
    // The view is re-added at the same width and laid out again, so the count must come back to 4.
    parent.addView(recyclerView, new ViewGroup.LayoutParams(2 * referenceWidth, 100));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, manager.getSpanCount());
  }
}
