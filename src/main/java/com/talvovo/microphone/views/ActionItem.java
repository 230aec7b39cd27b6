package com.talvovo.microphone.views;

import android.graphics.drawable.Drawable;

/**
 * Data for one QuickAction entry. QuickAction uses itemId as the view id and hides the icon or
 * title view when either is null.
 */
public class ActionItem {

    private Drawable icon;

    private int itemId = -1;

    private String title;

    private boolean selected;

    /**
     * Leaves the id at -1 with no title and no icon.
     */
    public ActionItem() {
        this(-1, null, null);
    }

    /**
     * @param itemId the item identifier
     * @param icon drawable to display next to item
     * @param title title of the action item
     */
    public ActionItem(int itemId, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.itemId = itemId;
      }

    public String getTitle() {
        return title;
    }

    /**
     * @param icon the drawable to set as the icon
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * @return Drawable the icon
     */
    public Drawable getIcon() {
        return this.icon;
    }

    /**
     * @return the item id.
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * @return the selected state.
     */
    public boolean isSelected() {
        return selected;
    }
}
