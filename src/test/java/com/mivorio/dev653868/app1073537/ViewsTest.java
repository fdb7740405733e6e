/*
 * Robolectric tests for four custom views. The tests check that SlidingPanel fades out before it
 * becomes GONE and that it restores that state, and that DetachingRecyclerView drops its adapter
 * when it is detached. They also check that AspectRatioImageView sizes itself from its drawable's
 * ratio and that SelectiveDividerItemDecoration offsets and draws only for holders that enable it.
 * The Rows adapter and Row holder at the end supply four text rows for the RecyclerView tests.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void slidingPanelHidesWhenFadeEndsAndKeepsItsState() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        panel.setId(R.id.launcher_list);
        activity.setContentView(panel);
        // Running the queued main-looper work first means the panel is fully attached before it is
        // hidden.
        shadowOf(Looper.getMainLooper()).idle();

        panel.setVisibility(View.GONE);
        // The fade takes the 500 ms of the duration attribute; the panel stays visible until it ends.
        long fadeEnd = SystemClock.uptimeMillis() + 450;
        // Queued tasks run one at a time while the panel is checked before each step, stopping 50
        // ms short of the fade's end.
        while (SystemClock.uptimeMillis() < fadeEnd) {
            assertEquals(View.VISIBLE, panel.getVisibility());
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Idling for a second passes the 500 ms end, so the deferred hide has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        // Hierarchy state is matched by view id, so the new panel needs the same id even though it
        // has no attributes.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(R.id.launcher_list);
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Adding the view to the root attaches it and removing it detaches it, so the adapter is
        // expected to be gone afterwards.
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(false));
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        // For the 200 by 100 drawable (ratio 2:1), the width grows to the 300 bound and the height
        // follows as 300 / 2 = 150.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }

    @Test
    public void selectiveDividerOffsetsAndDrawsOnlyForHoldersThatEnableIt() throws Exception {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(true));
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        final List<Integer> drawnAt = new ArrayList<>();
        // The private divider is replaced with a recording drawable that reports a height of 2 px
        // and stores each bounds top instead of painting.
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        divider.set(decoration, new ColorDrawable() {
            @Override
            public int getIntrinsicHeight() {
                return 2;
            }

            @Override
            public void draw(Canvas canvas) {
                drawnAt.add(getBounds().top);
            }
        });
        recycler.addItemDecoration(decoration);
        // Measuring and laying out at 300 by 600 places all four rows as children 0 to 3.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 300, 600);

        // Rows 1 and 3 enable the divider, row 2 does not; row 0 is the header.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        decoration.getItemOffsets(offsets, recycler.getChildAt(2), recycler, null);
        assertEquals(new Rect(), offsets);
        decoration.getItemOffsets(offsets, recycler.getChildAt(3), recycler, null);
        // The top offset is the divider's 2 px plus the padding, and the bottom offset is the
        // padding alone.
        assertEquals(new Rect(0, 2 + padding, 0, padding), offsets);

        decoration.onDraw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)), recycler, null);
        // One entry is expected for each enabled row, in layout order, with each divider's bounds
        // starting at that row's top.
        assertEquals(Arrays.asList(recycler.getChildAt(1).getTop(), recycler.getChildAt(3).getTop()), drawnAt);
    }

    /** Four rows; with dividers, the odd rows' holders enable theirs. */
    private static final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * When false, no holder enables its divider, whatever its position.
         */
        private final boolean dividers;

        Rows(boolean dividers) {
            this.dividers = dividers;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder wraps a new TextView, so rows take the default text height.
            return new Row(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Row) holder).enabled = dividers && position % 2 == 1;
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            // The count is fixed at four, giving one header row and two odd rows.
            return 4;
        }
    }

    /**
     * Implementing SelectiveDivider is what lets the decoration ask this holder whether to draw.
     */
    private static final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectiveDivider {
        /**
         * Set again on every bind, so a recycled holder takes the flag of its new position.
         */
        boolean enabled;

        Row(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return enabled;
        }
    }
}
