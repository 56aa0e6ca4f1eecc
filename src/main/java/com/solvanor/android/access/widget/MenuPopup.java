/*
 * Builds a vertical popup menu from label and listener pairs. A Menu collects items in order, and
 * setMenu inflates each one as a TextView from the styled item layout, then gives every row the
 * measured list width. Each row's click dismisses the popup before calling its own listener, and
 * showAsDropDown places the popup relative to an anchor view. Every constructor ends in the
 * three-argument one, which creates the list and reads the item layout.
 */
package com.solvanor.android.access.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvanor.android.access.R;
import com.solvanor.android.access.logging.Log;

import java.util.ArrayList;
import java.util.List;

public class MenuPopup extends PopupWindow {
    private final Log log = Log.getInstance(getClass().getSimpleName());
    private LinearLayout list;
    /**
     * Converted to pixels with the display density in the constructor.
     */
    private static final float MIN_WIDTH = 150; // dp

    private static class MenuItem {
        private final String label;
        private final View.OnClickListener onClickListener;

        public MenuItem(String label, View.OnClickListener onClickListener) {
            this.label = label;
            this.onClickListener = onClickListener;
        }
    }

    private int menuItemLayout;

    public MenuPopup(Context context) {
        this(context, null);
    }

    public MenuPopup(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.popupWindowStyle);
    }

    public MenuPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        // Scales dp to pixels, e.g. 150 dp at density 2.0 gives 300 px.
        int minWidthPixels = (int) (MIN_WIDTH * context.getResources().getDisplayMetrics().density);
        list.setMinimumWidth(minWidthPixels);
        setContentView(list);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Index 0 of the PopupWindow styleable is read as the background and index 1 as the row
        // layout; a missing layout id comes back as 0, which is rejected below.
        TypedArray attributes = context.obtainStyledAttributes(null, R.styleable.PopupWindow, 0, 0);
        setBackgroundDrawable(attributes.getDrawable(R.styleable.PopupWindow_popupBackground));
        menuItemLayout = attributes.getResourceId(R.styleable.PopupWindow_popupItem, 0);
        attributes.recycle();

        if (menuItemLayout == 0) {
            throw new RuntimeException("PopupWindow_popupItem resource not specified");
        }
    }


    public void showAsDropDown(View anchor) {
        int[] location = new int[2];
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);
        anchor.getLocationOnScreen(location);
        log.debug("Anchor location: " + location[0] + ", " + location[1]);
        // With BOTTOM|RIGHT gravity the offsets count from the frame's right and bottom edges. For
        // a frame with right 1080 and bottom 1920, and an anchor at (800, 1500) that is 200 wide,
        // x is 80 and y is 420, so the popup's right edge meets the anchor's right edge and its
        // bottom sits at the anchor's top.
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, displayFrame.right - location[0] - anchor.getWidth(),
                displayFrame.bottom - location[1]);
    }

    public static class Menu {
        private List<MenuItem> menuItems = new ArrayList<MenuItem>();

        /**
         * Returns the same Menu so calls can be chained; items keep insertion order and duplicates
         * are kept.
         */
        public Menu addItem(String label, View.OnClickListener onClickListener) {
            MenuItem item = new MenuItem(label, onClickListener);
            menuItems.add(item);
            return this;
        }
    }

    public void setMenu(Menu menu) {
        for (int i = 0; i < menu.menuItems.size(); ++i) {
            addMenuItem(menu.menuItems.get(i));
        }
        // Measures after all rows are added, so the width found covers the widest label.
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = list.getMeasuredWidth();
        for (int i = 0; i < list.getChildCount(); ++i) {
            if (list.getChildAt(i) instanceof TextView) {
                ((TextView) list.getChildAt(i)).setWidth(width);
            }
        }
    }

    private void addMenuItem(MenuItem item) {
        LayoutInflater inflater = (LayoutInflater) getContentView().getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the list applies its layout params; the row is attached separately
        // below.
        TextView tv = (TextView) inflater.inflate(menuItemLayout, list, false);
        tv.setText(item.label);
        tv.setOnClickListener(new DismissingClickListener(item.onClickListener));
        list.addView(tv);
    }

    private class DismissingClickListener implements View.OnClickListener {
        private final View.OnClickListener onClickListener;

        private DismissingClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public void onClick(View v) {
            // Dismisses first, so the popup is already closed when the item's listener runs.
            dismiss();
            onClickListener.onClick(v);
        }
    }
}
