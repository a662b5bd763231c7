package com.pelrofen.mindr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelrofen.mindr.R;

/**
 * The hours, minutes and seconds pickers of DurationPickerPreference. The picker with the id
 * hours counts 0 to 99, the others 0 to 59.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(0);
		setMaxValue(getId() == R.id.hours ? 99 : 59);
	}

	public void setCurrent(int current) {
		setValue(clamp(current));
	}

	public int getCurrent() {
		return getValue();
	}

	/**
	 * Takes in a value still being typed in the picker's text field; the field otherwise only
	 * counts once it loses focus. The view is not used.
	 */
	public void validateInput(View view) {
		EditText input = findInput(this);
		if (input != null) {
			try {
				setValue(clamp(Integer.parseInt(input.getText().toString().trim())));
			} catch (NumberFormatException e) {
				// not a number: the picker keeps its value
			}
		}
	}

	private int clamp(int value) {
		return Math.max(getMinValue(), Math.min(getMaxValue(), value));
	}

	private static EditText findInput(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText) {
				return (EditText) child;
			} else if (child instanceof ViewGroup) {
				EditText input = findInput((ViewGroup) child);
				if (input != null) {
					return input;
				}
			}
		}
		return null;
	}
}
