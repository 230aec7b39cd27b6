package com.talvovo.microphone.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.work.livemicrophone.R;

/**
 * A vertical, clickable tile with an icon, a title and a content line, filled from the ToolButton
 * styleable attributes.
 */
public class ToolButton extends LinearLayout {
    private TextView contentView;

    private ImageView iconView;

    private TextView titleView;

    public ToolButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        super.setOrientation(VERTICAL);
        super.setBackgroundResource(R.drawable.widget_background);
        super.setClickable(true);
        super.setFocusable(true);
        super.setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The child views exist only after this inflate, so the lookups below must stay after it.
        inflater.inflate(R.layout.control_tool_button, this);
        // Raw indices 0, 1 and 2 are read as title, icon and content; they must stay in step with
        // the ToolButton styleable.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ToolButton, 0, 0);

        contentView = (TextView)findViewById(R.id.tool_btn_content);
        iconView = (ImageView)findViewById(R.id.tool_btn_icon);
        titleView = (TextView)findViewById(R.id.tool_btn_title);

        setTitle(attributes.getString(0));
        titleView.setTextColor(Color.WHITE);
        contentView.setTextColor(Color.WHITE);

        // Falls back to resource 0 when no icon attribute is given.
        setIcon(attributes.getResourceId(1, 0));
        setContent(attributes.getString(2));
        // The array must not be read after recycle.
        attributes.recycle();
    }

    /**
     * Adjusts the ellipsize of the contentView.
     * @param ellipsize the ellipsize to set
     */
    public void setContentEllipsize(TextUtils.TruncateAt ellipsize) {
        contentView.setEllipsize(ellipsize);
    }

    /**
     * Sets the content text.
     * @param id the content string resource
     */
    public void setContent(int id) {
        contentView.setText(id);
    }

    /**
     * Sets the content text.
     * @param value the content text
     */
    public void setContent(String value) {
        contentView.setText(value);
    }

    /**
     * Sets the icon image.
     * @param id the icon drawable resource
     */
    public void setIcon(int id) {
        iconView.setImageResource(id);
    }

    /**
     * Sets the title text.
     * @param id the title string resource
     */
    public void setTitle(int id) {
        titleView.setText(id);
    }

    /**
     * Sets the title text.
     * @param value the title text
     */
    public void setTitle(String value) {
        titleView.setText(value);
    }
}
