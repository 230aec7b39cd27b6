package com.talvovo.microphone.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base for popups. setView must be called before configure, which throws otherwise.
 */
public class PopupBase {
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected View view;
    protected Drawable background = null;
    protected Context context;

    public PopupBase(Context context) {
        // Initialize a new instance of popup window
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_OUTSIDE closes the popup on any touch outside its window. All
                // other touches return false and pass on to normal handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setView(View view) {
        this.view = view;
        popupWindow.setContentView(view);
    }

    /**
     * Throws IllegalStateException when no view was set. Each call applies all window settings
     * again, and uses the background field as it is at that time.
     */
    protected void configure() {
        if (view == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        if (background == null) {
            // this will allow tapping outside the popwindow to dismiss the window.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            // If background drawable is not null, it will be used as the background
            // of the root popup view
            popupWindow.setBackgroundDrawable(background);
        }

        // What size height/width the popup window should be.
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // allow touch escaping from pop up
        popupWindow.setTouchable(true);

        // true allows for tapping outside the pop up window to dismiss it, but requires the setBackgroundDrawable to work as well.
        popupWindow.setFocusable(true);

        // This allows for tapping outside.
        popupWindow.setOutsideTouchable(true);


        // assign a layout resource.
        popupWindow.setContentView(view);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void onDismiss() {
        // override this to run code when dismissing.
    }
}
