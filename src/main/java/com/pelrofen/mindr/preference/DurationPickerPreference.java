/*
 * On each dialog bind the stored seconds are split across hour, minute and second pickers, and
 * pressing OK recombines them and saves the total. A total of zero or less is refused with a toast
 * unless zero is allowed, and then nothing is stored. Hidden hour or second pickers are set to
 * zero after loading, so they add nothing to the total. The default from XML is used whenever
 * nothing is stored.
 */
package com.pelrofen.mindr.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.widget.NumberPicker;

/**
 * Preference that shows hour, minute and second pickers in a dialog and
 * stores the chosen duration as a total number of seconds.
 */
public class DurationPickerPreference extends DialogPreference {
    private NumberPicker mHours;
    private NumberPicker mMinutes;
    private NumberPicker mSeconds;

    /**
     * Set by onSetInitialValue; 0 when no default is given or it isn't an Integer.
     */
    private int mDefault;
    private boolean mShowHours;
    private boolean mShowSeconds;
    private boolean mAllowZero;

    public DurationPickerPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.duration_picker_pref);
        // If attrs is null, the styled attributes are skipped. All flags stay false.
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.durationpicker);
        // With attributes present, hours and seconds show unless XML turns them off, and zero is
        // refused unless allowed.
        mShowHours = a.getBoolean(R.styleable.durationpicker_showHours, true);
        mShowSeconds = a.getBoolean(R.styleable.durationpicker_showSeconds, true);
        mAllowZero = a.getBoolean(R.styleable.durationpicker_allowZero, false);
        a.recycle();
    }

    public DurationPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public DurationPickerPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mHours = (NumberPicker) view.findViewById(R.id.hours);
        mMinutes = (NumberPicker) view.findViewById(R.id.minutes);
        mSeconds = (NumberPicker) view.findViewById(R.id.seconds);
        // This loads the stored seconds into the pickers each time the dialog is bound, before a
        // hidden picker is zeroed.
        setValue(getValue());

        if (!mShowHours) {
            // hide hours
            view.findViewById(R.id.hourLayout).setVisibility(View.GONE);
            mHours.setCurrent(0);
        }

        if (!mShowSeconds) {
            // hide seconds
            view.findViewById(R.id.secondLayout).setVisibility(View.GONE);
            mSeconds.setCurrent(0);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            //force field from loosing focus to update values.
            mHours.validateInput(null);
            mMinutes.validateInput(null);
            mSeconds.validateInput(null);
            // For example, 1 hour, 2 minutes and 5 seconds save 3600 + 120 + 5 = 3725.
            saveValue(mHours.getCurrent() * 3600 + mMinutes.getCurrent() * 60 + mSeconds.getCurrent());
        }
    }

    private void saveValue(int val) {
        // With zero disallowed, a total of 0 or less shows the toast and the stored value stays as
        // it was.
        if (!mAllowZero && val <= 0) {
        	Toast.makeText(getContext(), R.string.durationpref_zeroNotAllowed
            			, Toast.LENGTH_SHORT).show();
        } else {
	        SharedPreferences.Editor editor = getEditor();
	        editor.putInt(getKey(), val).commit();
	        // notifyChanged makes the preference redraw with the saved value.
	        notifyChanged();
        }
    }

    public int getValue() {
        return getSharedPreferences().getInt(getKey(), mDefault);
    }

    private void setValue(int val) {
        // The pickers exist only after the dialog is bound; before that the call does nothing.
        // Example: 3725 gives 3725/3600 = 1 hour, (3725 % 3600)/60 = 2 minutes and 3725 % 60 = 5
        // seconds.
        if (mHours != null) {
            mHours.setCurrent(val / 3600);
            mMinutes.setCurrent((val % 3600) / 60);
            mSeconds.setCurrent(val % 60);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Any non-Integer or missing default falls back to 0.
        mDefault = defaultValue != null && defaultValue instanceof Integer ? (Integer) defaultValue : 0;
    }

}
