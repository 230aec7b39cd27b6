/*
 * Holds a checked flag on an ImageButton and flips it on each click before the caller's click
 * listener runs. The flag is exposed as android state_checked in the drawable state, so selector
 * drawables can show it. The overridden setOnClickListener stores the listener instead of
 * replacing the internal one; replacing it would stop the toggling.
 */
package com.talvovo.microphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton {

    private static final int[] CHECKED_STATE=
            { android.R.attr.state_checked };

    /** Click listener invoked after local click state management. */
    View.OnClickListener clickListener = null;

    /** Internal click listener used to manage local click state. */
    View.OnClickListener internalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggle();
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };

    /** The current check state. */
    private boolean checked;

    public CheckableImageButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        // The internal listener is installed through super because this class's own
        // setOnClickListener only stores a forwarding target.
        super.setOnClickListener(internalClickListener);
    }

    public void toggle() {
        setChecked(!checked);
    }

    public boolean isChecked() {
        return checked;
    }

    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append the single
        // CHECKED_STATE entry.
        final int[] drawableState=super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }

        return(drawableState);
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Asking for a refresh only on a real change makes the view call onCreateDrawableState
            // again and pick the matching selector image.
            refreshDrawableState();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }
}
