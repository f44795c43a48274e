/*
 * setViewPager builds one centred, equal-width tab per adapter page in the inner TabStrip and
 * makes each tap show its page. A page listener redraws the strip and scrolls to the selected tab.
 * TabStrip draws a bar under the pager's current tab in the colour the colorizer gives for that
 * position. Nothing is drawn until both a pager and a colorizer are set. The tabs reflect the
 * adapter's count and titles at the moment setViewPager runs.
 */
package velvilia.com.velvilia.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page of a ViewPager, titled by the pager's adapter; the selected tab
 * is underlined and tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour for a tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the view's width when the tabs need less, so the
        // weighted tabs share that width evenly.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(final int... colors) {
        tabColorizer = new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Cycles through the colours by position: with two colours, positions 0, 1 and 2
                // get colours 0, 1 and 0.
                return colors[position % colors.length];
            }
        };
        // Redraws so that the new colour shows at once.
        tabStrip.invalidate();
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        // 12dp in pixels: at density 2.0 that is 24px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab the same width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.invalidate();
                // Scrolls the selected tab's left edge to the start of the view, while the redraw
                // moves the underline under it.
                smoothScrollTo(tabStrip.getChildAt(position).getLeft(), 0);
            }
        });
    }

    /** The row of tabs; draws the underline of the selected one. */
    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so that the underline
            // appears.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (viewPager == null || tabColorizer == null || getChildCount() == 0) {
                return;
            }
            int position = viewPager.getCurrentItem();
            View tab = getChildAt(position);
            paint.setColor(tabColorizer.getIndicatorColor(position));
            float thickness = 3 * getResources().getDisplayMetrics().density;
            // The bar spans the tab and sits on the strip's bottom edge; at density 2.0 it is 6px
            // tall.
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
        }
    }
}
