/*
 * setItems rebuilds every crumb on each call, labelling it with getSelectedItem(), and posts the
 * scroll to the right end so it runs after layout; taps with no callback set do nothing.
 */
package moe.feng.common.view.breadcrumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem;

/**
 * Stand-in for the breadcrumbs library's view (not served by any repository this build can
 * reach): a horizontally scrolling row of crumbs joined by " › ". Tapping a crumb reports its
 * position to the callback's onItemClick.
 */
public class BreadcrumbsView extends HorizontalScrollView {

    private final LinearLayout mRow;
    private final List<BreadcrumbItem> mItems = new ArrayList<>();
    private DefaultBreadcrumbsCallback mCallback;

    public BreadcrumbsView(Context context) {
        this(context, null);
    }

    public BreadcrumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setCallback(DefaultBreadcrumbsCallback callback) {
        mCallback = callback;
    }

    public void setItems(List<? extends BreadcrumbItem> items) {
        mItems.clear();
        mItems.addAll(items);
        mRow.removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mItems.size(); i++) {
            if (i > 0) {
                TextView separator = new TextView(getContext());
                separator.setText("\u203A");
                mRow.addView(separator);
            }
            TextView crumb = new TextView(getContext());
            crumb.setText(mItems.get(i).getSelectedItem());
            crumb.setPadding(padding, padding, padding, padding);
            final int position = i;
            crumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onItemClick(BreadcrumbsView.this, position);
                    }
                }
            });
            mRow.addView(crumb);
        }
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }
}
