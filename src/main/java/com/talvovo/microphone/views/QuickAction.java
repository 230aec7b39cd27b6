/*
 * Builds a popup menu of entries laid out horizontally (orientation 0) or vertically. The
 * constructor inflates the layout through initLayout and hands the root view to the base popup.
 * addActionItem and addActionView then append entries into tracksView, with separators between
 * horizontal entries. show measures the content and places it above or below the anchor, whichever
 * side has more room. It also points an arrow at the anchor, picks an animation and opens the
 * window. An entry click reports to the item listener and closes the popup unless the entry is
 * selected. In that case the dismiss listener is not told.
 */
package com.talvovo.microphone.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.work.livemicrophone.R;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupBase implements PopupWindow.OnDismissListener {

    public interface OnActionItemClickListener {
        /**
         * @param source this
         * @param position the position
         * @param actionId the action id
         */
        void onItemClick(QuickAction source, int position, int actionId);
    }

    public interface QuickActionDismissListener {
        void onDismissed();
    }

    /**
     * Set just before a click-driven dismiss and reset in show. onDismiss reads it so the dismiss
     * listener only hears about dismissals that did not come from an entry click.
     */
    private boolean actionClicked;

    /** Set when the owner should rebuild the popup's content before showing it again. */
    private boolean stale = false;

    /** The animation style: 1 left, 2 right, 3 center, 4 reflect, 5 automatic. */
    private int animStyle;

    private ImageView arrowDown;

    private ImageView arrowUp;

    /** The dismiss listener. */
    private QuickActionDismissListener dismissListener;

    private OnActionItemClickListener itemClickListener;

    /** The action items. */
    private List<ActionItem> items = new ArrayList<ActionItem>();

    /**
     * Counts entries from both addActionItem and addActionView, but not separators. Its value 0
     * means the next entry gets no separator before it.
     */
    private int itemCount;

    /**
     * The child index in tracksView for the next addition. It counts separators too, and starts at
     * 0, so entries go before any children the layout already had.
     */
    private int insertIndex;

    private LayoutInflater inflater;

    /** The orientation: 0 horizontal, 1 vertical. */
    private int orientation;

    /**
     * Measured on the first show and reused afterwards, so entries added after the first show do
     * not change the width used for positioning.
     */
    private int popupWidth = 0;

    private View rootView;

    private LinearLayout wrapperView;

    private TextView titleView;

    private ViewGroup tracksView;

    /**
    * Constructor.
    * @param context Context
    */
    public QuickAction(Context context, int orientation, boolean showScrollBar) {
      super(context);
      this.orientation = orientation;

      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // The showScrollBar flag only picks between the scrolling and non-scrolling variant of each
      // layout.
      if (this.orientation == 0) {
          initLayout(showScrollBar ? R.layout.quick_action_horizontal : R.layout.quick_action_horizontal_no_scroll);
      } else {
          initLayout(showScrollBar ? R.layout.quick_action_vertical : R.layout.quick_action_vertical_no_scroll);
      }
      // Style 5 picks left, center or right animation from where the anchor sits on screen; see
      // applyAnimationStyle.
      animStyle = 5;
      itemCount = 0;
    }

    /**
     * Constructor.
     * @param context Context
     */
    public QuickAction(Context context, boolean showScrollBar) {
      this(context, 1, showScrollBar);
    }

    /**
     * Arrow parameters.
     * @param requestedX distance from left screen
     */
    private void positionArrow(final int arrow, final int requestedX) {
        final View showArrow = (arrow == R.id.arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (arrow == R.id.arrow_up) ? arrowDown : arrowUp;

        // The width is always read from the up arrow, so both arrows are assumed to share one
        // width.
        final int arrowWidth = arrowUp.getMeasuredWidth();
        showArrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
        // The margin centers the arrow on requestedX: for requestedX 350 and width 40 it is 350 -
        // 20 = 330. The other arrow is made INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        param.leftMargin = requestedX - arrowWidth / 2;
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Apply the popup window animation style;
     * @param screenWidth the screen width
     * @param popUpRequestedX the popup requested position
     * @param onTop if the popup should pop on top of the anchor
     */
    private void applyAnimationStyle(int screenWidth, int popUpRequestedX, boolean onTop) {
        // Example for style 5 on a 1080-wide screen, with the anchor center at 950 and an arrow 40
        // wide: arrowCenter is 930. That is above 3 * 270 = 810, so the right-side animation is
        // chosen.
        int arrowCenter = popUpRequestedX - arrowUp.getMeasuredWidth()/2;
        // A style outside 1 to 5 matches no case, and no animation style is set.
        switch (animStyle) {
            case 1:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case 2:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case 3:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case 4:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;

            case 5:
                if (arrowCenter <= screenWidth/4) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowCenter > screenWidth/4 && arrowCenter < 3 * (screenWidth/4)) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    /**
     * Gets the action item at the given index.
     * @param index the index
     */
    public ActionItem getItem(int index) {
        return items.get(index);
    }

    public void addActionView(final int id, View view, boolean clickable) {
        view.setId(id);
        if (clickable) {
            // The position is a count of all entries added so far, items and views alike. It is
            // not an index into getItems().
            final int position = itemCount;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(QuickAction.this, position, id);
                    }

                    // A view has no item, so a click keeps the popup open when the view is
                    // selected; otherwise it marks the dismissal as click-driven and closes.
                    if (!v.isSelected()) {
                        actionClicked = true;
                        dismiss();
                    }
                }
            });
            view.setClickable(true);
        }
        view.setFocusable(true);

        // In horizontal mode every entry after the first is preceded by a separator. For example,
        // the third entry puts its separator at index 3 and itself at index 4, leaving insertIndex
        // at 5.
        if (orientation == 0 && itemCount != 0) {
            View separator = inflater.inflate(R.layout.horiz_separator, null);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);
            tracksView.addView(separator, insertIndex);
            insertIndex++;
        }

        tracksView.addView(view, insertIndex);
        itemCount++;
        insertIndex++;
    }

    /**
     * Shows the popup window. Popup is automatically positioned, on top or bottom of anchor view.
     * @param anchor the anchor view
     */
    public void show(View anchor) {
        // Any preparation done by configure happens before measuring, so it can affect the size
        // used below.
        configure();

        actionClicked = false;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootHeight = rootView.getMeasuredHeight();
        if (popupWidth == 0) {
            popupWidth = rootView.getMeasuredWidth();
        }
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        int xPos, yPos, arrowPos;

        // Example: screen 1080, anchor at left 900 and width 100, popupWidth 400. Since 900 + 400
        // > 1080, the popup is right-aligned with the anchor: xPos = 900 - (400 - 100) = 600. The
        // arrow sits at 950 - 600 = 350. xPos is clamped at 0 for popups wider than the space to
        // their left.
        if (anchorRect.left + popupWidth > screenWidth) {
            xPos = anchorRect.left - (popupWidth - anchor.getWidth());
            if (xPos < 0) {
                xPos = 0;
            }
            arrowPos = anchorRect.centerX() - xPos;
        } else {
            // An anchor wider than the popup centers the popup on it; otherwise the popup starts
            // at the anchor's left edge.
            if (anchor.getWidth() > popupWidth) {
                xPos = anchorRect.centerX() - (popupWidth / 2);
            } else {
                xPos = anchorRect.left;
            }
            arrowPos = anchorRect.centerX() - xPos;
        }

        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;

        // The popup goes on whichever side of the anchor has more room. Equal room puts it below.
        boolean onTop = (dyTop > dyBottom) ? true : false;

        if (onTop) {
            // If it does not fit above, it is pinned near the top edge and the wrapper is
            // shortened to dyTop minus the anchor height. Otherwise its bottom touches the anchor
            // top. Example: top 1500 and height 600 give yPos 900.
            if (rootHeight > dyTop) {
                yPos = 15;
                ViewGroup.LayoutParams l = wrapperView.getLayoutParams();
                l.height = dyTop - anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;

            // Below the anchor, only the wrapper height is capped, at the room left under the
            // anchor. wrapContent undoes these height caps.
            if (rootHeight > dyBottom) {
                ViewGroup.LayoutParams l = wrapperView.getLayoutParams();
                l.height = dyBottom;
            }
        }
        // Above the anchor the lower arrow is used, pointing down at it; below, the upper arrow
        // points up.
        positionArrow((onTop ? R.id.arrow_down : R.id.arrow_up), arrowPos);

        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Add action item.
     * @param action  {@link ActionItem}
     */
    public void addActionItem(final ActionItem action) {
        items.add(action);

        String title = action.getTitle();
        Drawable icon = action.getIcon();

        View container;

        if (orientation == 0) {
            container = inflater.inflate(R.layout.quick_action_item_horizontal, null);
        } else {
            container = inflater.inflate(R.layout.quick_action_item_vertical, null);
        }

        container.setId(action.getItemId());
        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);
        text.setTextColor(Color.WHITE);

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // The position is the item's index in items, which getItem(position) relies on in the
        // click handler below.
        final int position = items.size() - 1;
        final int id = action.getItemId();
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, position, id);
                }

                // A selected item leaves the popup open after a click. Any other item marks the
                // dismissal as click-driven and closes it.
                if (!getItem(position).isSelected()) {
                    actionClicked = true;
                    dismiss();
                }
            }
        });
        container.setFocusable(true);
        container.setClickable(true);

        if (orientation == 0 && itemCount != 0) {
            View separator = inflater.inflate(R.layout.horiz_separator, null);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);
            this.tracksView.addView(separator, insertIndex);
            insertIndex++;
        }

        tracksView.addView(container, insertIndex);
        itemCount++;
        insertIndex++;
    }

    /**
     * @param stale true to have the owner rebuild the popup's content before its next show
     */
    public void setStale(boolean stale) {
        this.stale = stale;
    }

    /**
     * @return the stale state.
     */
    public boolean isStale() {
        return stale;
    }

    /**
     * Gets the action item by the identifier.
     * @param id the identifier
     * @return the action item
     */
    public ActionItem getActionItemById(int id) {
        for (ActionItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Update graphics if icon changed.
     */
    public void updateIcons() {
        for (ActionItem item : items) {
            // The container is found by the item id set in addActionItem, so item ids must be
            // unique among tracksView's descendants; the first match wins.
            ViewGroup container = (ViewGroup)tracksView.findViewById(item.getItemId());
            ImageView imageView = (ImageView) container.findViewById(R.id.iv_icon);
            imageView.setImageDrawable(item.getIcon());
        }
    }

    /**
     * Finds the action item view.
     * @param id item identifier.
     * @return the view if found. Otherwise null.
     */
    public View findItemView(int id) {
        return tracksView.findViewById(id);
    }

    /**
     * Forces the parent content to wrap.
     */
    public void wrapContent() {
        // Resets the height and width that show may have capped, so the next show measures the
        // content freely.
        ViewGroup.LayoutParams params = wrapperView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wrapperView.setLayoutParams(params);
    }

    /**
     * Gets the list of ActionItems
     * @return the list of ActionItems
     */
    public List<ActionItem> getItems() {
        // Returns the backing list itself, not a copy. Changes made through it do not add or
        // remove any views.
        return items;
    }

    /**
     * Inits the layout.
     * @param resId the layout resource identifier
     */
    public void initLayout(int resId) {
        // Only the view references are replaced; items, itemCount and insertIndex keep their
        // values.
        rootView = (ViewGroup)inflater.inflate(resId, null);
        tracksView = (ViewGroup)rootView.findViewById(R.id.tracks);
        arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
        wrapperView = (LinearLayout)rootView.findViewById(R.id.wrapper);

        titleView = (TextView)rootView.findViewById(R.id.title);
        titleView.setTextColor(Color.WHITE);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(rootView);
    }

    /**
     * Sets the title.
     * @param id the title text
     */
    public void setTitle(int id) {
        // A positive id is treated as a string resource. Zero or a negative id clears and hides
        // the title.
        if (id > 0) {
          titleView.setText(id);
          titleView.setVisibility(View.VISIBLE);
        } else {
          titleView.setText(null);
          titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss() {
        // Only dismissals that did not come from an entry click reach the dismiss listener, for
        // example touching outside the popup.
        if (!actionClicked && dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
