/*
 * A vertical compound control made of a title, a check box and a content line. The content line
 * shows one of two texts from the ToolButton styleable, depending on whether the box is checked. A
 * check-state listener rewrites that text on every change, so text set through setContent lasts
 * only until the next change. Clicks on the whole layout go to a stored listener with this control
 * as the source. setOnClickListener is overridden to store that listener, so the internal
 * forwarder stays installed.
 */
package com.talvovo.microphone.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.work.livemicrophone.R;

public class ToolCheckBox extends LinearLayout {

    private CheckBox checkBox;

    private TextView contentView;

    private String checkedText;

    /** Click listener applied to check box. */
    private View.OnClickListener clickListener = null;

    /**
     * The texts are read when the listener fires, not when it is created. A null text shows as
     * empty.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            contentView.setText(isChecked ? checkedText : uncheckedText);
        }
    };

    /** Internal click listener. */
    private View.OnClickListener internalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (clickListener != null) {
              // The source passed on is the whole control, not the inner view that was clicked.
              clickListener.onClick(ToolCheckBox.this);
          }
        }
    };

    private String uncheckedText;

    private TextView titleView;

    public ToolCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        super.setOrientation(VERTICAL);
        super.setBackgroundResource(R.drawable.widget_background);
        super.setClickable(true);
        super.setFocusable(true);
        super.setGravity(Gravity.CENTER_HORIZONTAL);
        // Set through super because this class's setOnClickListener only stores the external
        // target.
        super.setOnClickListener(internalClickListener);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_tool_check_box, this);

        titleView = (TextView)findViewById(R.id.tool_chk_title);
        checkBox = (CheckBox)findViewById(R.id.tool_chk_icon);
        contentView = (TextView)findViewById(R.id.tool_chk_content);

        // The ToolButton attribute set is reused. Indexes 0 and 1 hold the title and icon, and 3
        // and 4 hold the checked and unchecked content texts.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ToolButton, 0, 0);

        setTitle(attributes.getString(0));
        // Both texts must be read before the listener is attached and before the initial content
        // text is set below.
        checkedText = attributes.getString(3);
        uncheckedText = attributes.getString(4);
        setIcon(attributes.getResourceId(1, 0));

        titleView.setTextColor(Color.WHITE);
        contentView.setTextColor(Color.WHITE);

        checkBox.setOnCheckedChangeListener(checkedChangeListener);

        checkBox.setBackgroundColor(Color.TRANSPARENT);
        checkBox.setTextColor(Color.WHITE);

        // The listener only fires on changes, so the text for the starting state must be set here
        // by hand.
        contentView.setText(checkBox.isChecked() ? checkedText : uncheckedText);

        attributes.recycle();
    }

    public void setChecked(boolean checked) {
        // The check box reports only real state changes, so setting the current state again leaves
        // the content text as it is.
        checkBox.setChecked(checked);
    }

    /**
     * @param id the id
     */
    public void setContent(int id) {
        // This text is replaced by the checked or unchecked text the next time the check state
        // changes.
        contentView.setText(id);
    }

    /**
     * @param value the value
     */
    public void setContent(String value) {
        contentView.setText(value);
    }

    /**
     * Does nothing; the check box has no separate icon view.
     * @param id the id
     */
    public void setIcon(int id) {
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stores the target instead of replacing the internal listener, which keeps forwarding
        // clicks with this control as the source.
        clickListener = l;
    }

    /**
     * @param id the id
     */
    public void setTitle(int id) {
        titleView.setText(id);
    }

    /**
     * @param value the value
     */
    public void setTitle(String value) {
        titleView.setText(value);
    }
}
