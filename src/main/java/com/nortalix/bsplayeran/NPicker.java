/*
 * Builds a numeric spinner from increment and decrement buttons around a text field, inflated from
 * number_picker. Clicks, long-press repeats and typed text all update current, and previous is
 * kept for the change listener. Clicks and repeats go through setValue, which wraps at the range
 * ends. Typed text is committed on focus loss or before a button click and is accepted only when
 * in range. The field's filters keep it to digits not above maxValue, or to prefixes of
 * displayedValues when those are set.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import java.util.Formatter;

@SuppressWarnings("unused")
public class NPicker extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, View.OnFocusChangeListener {


    /**
     * Shared formatter that pads to two digits, so 7 becomes "07". It reuses one StringBuilder and
     * argument array and clears the builder before each call.
     */
    public static final ValueFormatter TWO_DIGIT_FORMATTER = new ValueFormatter() {

        final StringBuilder sb = new StringBuilder();

        final Formatter mFmt = new Formatter(sb);

        final Object mArgs[] = new Object[1];

        public String format(int value) {
            mArgs[0] = value;
            sb.delete(0, sb.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }
    };
    private static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9'};
    /**
     * Kept within minValue..maxValue by setValue and parseInput, though setCurrent stores any
     * value.
     */
    protected int current;
    protected int previous;
    /**
     * The speed (in milliseconds) at which the numbers will repeat while the
     * user holds down the increment or decrement button.
     */
    private long repeatDelay = 100;
    private ValueFormatter formatter;
    private final InputFilter numberFilter;
    private OnChangeListener changeListener;
    private NPickerButton incrementButton;
    private NPickerButton decrementButton;
    private final EditText textInput;
    protected int minValue;
    protected int maxValue;
    /**
     * Optional labels indexed by current minus minValue. When set, they replace formatted numbers,
     * and typed text is matched against them.
     */
    private String[] displayedValues;

    private final Handler handler;
    private boolean incrementing;
    private boolean decrementing;

    /**
     * Runs on the view's handler and reposts itself every repeatDelay ms while incrementing or
     * decrementing is true. Clearing the flag through stopIncrement or stopDecrement ends the loop
     * at its next run.
     */
    private final Runnable repeater = new Runnable() {
        public void run() {
            if (incrementing) {
                setValue(current + 1);
                handler.postDelayed(this, repeatDelay);
            } else if (decrementing) {
                setValue(current - 1);
                handler.postDelayed(this, repeatDelay);
            }
        }
    };

    public NPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.number_picker, this, true);
        handler = new Handler();

        // The field gets only RangeFilter, which calls numberFilter when no labels are set.
        InputFilter inputFilter = new RangeFilter();
        numberFilter = new DigitKeyListener();

        incrementButton = (NPickerButton) findViewById(R.id.increment);
        incrementButton.setOnClickListener(this);
        incrementButton.setOnLongClickListener(this);
        incrementButton.setNumberPicker(this);
        decrementButton = (NPickerButton) findViewById(R.id.decrement);
        decrementButton.setOnClickListener(this);
        decrementButton.setOnLongClickListener(this);
        decrementButton.setNumberPicker(this);
        textInput = (EditText) findViewById(R.id.timepicker_input);
        textInput.setOnFocusChangeListener(this);
        textInput.setFilters(new InputFilter[]{inputFilter});
        textInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Passes an already-disabled state down to the buttons and field through setEnabled.
        if (!isEnabled()) {
            setEnabled(false);
        }

        // Default range is 0..200 until setRange is called.
        minValue = 0;
        maxValue = 200;
    }

    public NPicker(Context context) {
        this(context, null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        textInput.setEnabled(enabled);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        changeListener = onChangeListener;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setRange(int start, int end) {
        minValue = start;
        maxValue = end;
        // Resets current to start without notifying the listener.
        current = start;
        updateView();
    }

    public void setCurrent(int current) {
        // Stored without a range check or notification.
        this.current = current;
        updateView();
    }

    public void setSpeed(long speed) {
        repeatDelay = speed;
    }

    public void onClick(View v) {

        // Typed text is committed first, so the step starts from what the user entered.
        commitText(textInput);
        if (!textInput.hasFocus()) {
            textInput.requestFocus();
        }

        if (R.id.increment == v.getId()) {
            setValue(current + 1);
        } else if (R.id.decrement == v.getId()) {
            setValue(current - 1);
        }
    }

    private String formatValue(int value) {
        return (formatter != null) ? formatter.format(value) : String
                .valueOf(value);
    }

    /**
     * Out-of-range values wrap to the other end: in range 0..200, 201 becomes 0 and -1 becomes
     * 200. The listener is notified even when the value is unchanged.
     */
    protected void setValue(int value) {

        if (value > maxValue) {
            value = minValue;
        } else if (value < minValue) {
            value = maxValue;
        }

        previous = current;
        current = value;
        notifyChange();
        updateView();
    }

    protected void notifyChange() {
        if (changeListener != null) {
            changeListener.onChanged(this, previous, current);
        }
    }

    protected void updateView() {

        if (displayedValues == null) {
            textInput.setText(formatValue(current));
        } else {
            // Labels are indexed from minValue, so current must lie within the range here.
            textInput.setText(displayedValues[current - minValue]);
        }
        textInput.setSelection(textInput.getText().length());
    }

    private void parseInput(CharSequence src) {
        int value = parseValue(src.toString());
        // Typed values outside the range or equal to current are ignored. The field is redrawn
        // either way, replacing the typed text with the formatted value.
        if (value >= minValue && value <= maxValue && this.current != value) {
            previous = this.current;
            this.current = value;
            notifyChange();
        }
        updateView();
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            commitText(view);
        }
    }

    private void commitText(View v) {
        String str = String.valueOf(((TextView) v).getText());
        // An empty field restores the current value instead of being parsed.
        if ("".equals(str)) {
            updateView();
        } else {
            parseInput(str);
        }
    }

    public boolean onLongClick(View v) {

        // If the field had focus, clearing it commits typed text through onFocusChange before
        // repeating starts.
        textInput.clearFocus();

        if (R.id.increment == v.getId()) {
            incrementing = true;
            handler.post(repeater);
        } else if (R.id.decrement == v.getId()) {
            decrementing = true;
            handler.post(repeater);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    public void stopIncrement() {
        incrementing = false;
    }

    public void stopDecrement() {
        decrementing = false;
    }

    private int parseValue(String string) {
        if (displayedValues == null) {
            // Nine digits always fit in an int; longer input yields 0 instead of overflowing.
            if (string.length() < 10)
                return Integer.parseInt(string);
            return 0;
        }
        // With labels, the first one that starts with the text, ignoring case, selects minValue
        // plus its index. Otherwise a plain number is tried, and minValue is the fallback.
        for (int i = 0; i < displayedValues.length; i++) {
            string = string.toLowerCase();
            if (displayedValues[i].toLowerCase().startsWith(string)) {
                return minValue + i;
            }
        }
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException ignored) {
        }
        return minValue;
    }

    public int getCurrent() {
        return current;
    }

    public interface OnChangeListener {
        void onChanged(NPicker picker, int oldVal, int newVal);
    }

    public interface ValueFormatter {
        String format(int value);
    }

    private class DigitKeyListener extends NumberKeyListener {

        @Override
        protected char[] getAcceptedChars() {
            return DIGITS;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // The superclass drops characters outside DIGITS; null means the source was accepted
            // unchanged.
            CharSequence filtered = super.filter(source, start, end, dest,
                    dstart, dend);
            if (filtered == null) {
                filtered = source.subSequence(start, end);
            }

            // Builds the text as it would read after the edit and rejects the whole edit when that
            // exceeds maxValue. With a maximum of 200 and "20" in the field, typing 5 gives "205",
            // which is dropped. Edits that leave the field empty are allowed.
            String result = "" + dest.subSequence(0, dstart) + filtered
                    + dest.subSequence(dend, dest.length());

            if ("".equals(result)) {
                return result;
            }
            int val = parseValue(result);
            if (val > maxValue) {
                return "";
            }
            return filtered;
        }

        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }
    }

    private class RangeFilter implements InputFilter {

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            CharSequence result;

            // Without labels, digit filtering and the maximum check are handled by numberFilter.
            if (displayedValues == null) {
                result = numberFilter.filter(source, start, end, dest, dstart,
                        dend);
            } else {
                String filtered = String.valueOf(source.subSequence(start, end));
                // With labels, an edit is kept only if the resulting text, ignoring case, is a
                // prefix of some label; otherwise it is replaced by nothing.
                result = "" + dest.subSequence(0, dstart) + filtered
                        + dest.subSequence(dend, dest.length());
                String str = String.valueOf(result).toLowerCase();
                for (String val : displayedValues) {
                    val = val.toLowerCase();
                    if (val.startsWith(str)) {
                        return filtered;
                    }
                }
                result = "";
            }
            return result;
        }
    }
}
