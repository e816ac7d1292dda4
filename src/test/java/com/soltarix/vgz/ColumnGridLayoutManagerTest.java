package com.soltarix.vgz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private int gridWidth;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Width, in pixels, that the minimum span count is designed for.
        gridWidth = ScreenUtils.getDesiredGridWidth(activity);
    }

    /** A RecyclerView of the given width shown in the activity and laid out. */
    private RecyclerView show(RecyclerView view, int width) {
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 400));
        // Run the pending layout so the view has its width before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void spanCountFollowsTheWidthWhenAttached() {
        // Three grid widths fit twice the minimum columns exactly; half a grid width fits the minimum
        RecyclerView wide = show(new RecyclerView(activity), 3 * gridWidth);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        wide.setLayoutManager(manager);
        // Three grid widths with a minimum of 2 gives 3 × 2 = 6 spans.
        assertEquals(6, manager.getSpanCount());

        // Moved to a narrower view, as after a rotation
        RecyclerView narrow = show(new RecyclerView(activity), gridWidth / 2);
        // A layout manager can belong to only one RecyclerView, so it is detached before being
        // attached again.
        wide.setLayoutManager(null);
        narrow.setLayoutManager(manager);
        // Half a grid width keeps the minimum of 2.
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void spanCountFollowsTheWidthAfterTheFirstLayout() {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Attached before the view had a width, so the count is set at the first layout.
        show(view, 3 * gridWidth);
        assertEquals(6, manager.getSpanCount());
    }
}
