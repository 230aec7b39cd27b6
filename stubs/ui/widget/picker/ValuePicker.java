package ui.widget.picker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * Stand-in for the number picker library that the tuner panel uses. It hands the work to
 * android.widget.NumberPicker, which takes no negative minimum, so values are kept offset by the
 * minimum and shown and reported without the offset.
 */
public class ValuePicker extends FrameLayout {

    public interface OnValueChangedListener {
        void onValueChanged(ValuePicker picker, int oldVal, int newVal);
    }

    private final NumberPicker picker;
    private int offset;

    public ValuePicker(Context context) {
        super(context);
        // The plain theme gives the picker plus and minus buttons to step it.
        picker = new NumberPicker(new ContextThemeWrapper(context, android.R.style.Theme));
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.valueOf(value + offset);
            }
        });
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the offset; call it before setMaxValue and setValue. */
    public void setMinValue(int minValue) {
        offset = minValue;
    }

    public void setMaxValue(int maxValue) {
        picker.setMaxValue(maxValue - offset);
    }

    public void setValue(int value) {
        picker.setValue(value - offset);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        picker.setOnValueChangedListener(listener == null ? null : new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                listener.onValueChanged(ValuePicker.this, oldVal + offset, newVal + offset);
            }
        });
    }
}
