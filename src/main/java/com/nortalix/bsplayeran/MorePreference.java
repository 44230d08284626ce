/*
 * Shows a multi-choice dialog and stores the checked options as one comma-separated string under
 * the preference's own key. Display labels, stored values and a mode number come from
 * R.styleable.MorePreference at indexes 0, 1 and 2. onClick pre-checks items from the
 * stored string. saveSelection writes the result back and, in modes 0 and 2, copies it into a
 * related text preference.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.nortalix.bspandroidl.free.R;

public class MorePreference extends Preference {

	private int mode = 0;
	private String prefKey; 
	/**
	 * Kept for the preference's lifetime because onClick and saveSelection both read the label and
	 * value arrays from it again.
	 */
	private TypedArray typedArray;

	public MorePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWidgetLayoutResource(R.layout.more_preference_widget);
		typedArray = this.getContext().obtainStyledAttributes(attrs,
				R.styleable.MorePreference);
		if (typedArray != null) {
			mode = typedArray.getInteger(R.styleable.MorePreference_moreMode, 0);
			prefKey = this.getKey();
		}
	}
	
	/**
	 * Joins the values of checked items in order. With values eng, fre and ger, checking the first
	 * and third stores "eng,ger"; with nothing checked the stored value is "0". Indexes of the
	 * array must line up with the value array.
	 */
	private void saveSelection(boolean[] checkedAudio) {
		if (typedArray == null)
			return;
		CharSequence[] valOption = typedArray.getTextArray(R.styleable.MorePreference_android_entryValues);
		String res = "";
		for (int i = 0; i < checkedAudio.length; ++i) {
			if (checkedAudio[i])
				res += valOption[i] + ",";
		}
		if (res.length() < 1)
			res = "0,";
		// Drops the comma left after the last value.
		res = res.substring(0, res.length() - 1);
		SharedPreferences sharedPreferences=this.getSharedPreferences();
		if (sharedPreferences == null)
			return;
		SharedPreferences.Editor ppedit = sharedPreferences.edit();
		if (ppedit == null)
			return;
		ppedit.putString(prefKey, res);
		ppedit.commit();
		// Mode 0 mirrors the result into sublng and mode 2 into daudlng; the change listener is
		// called with 1 and the view is refreshed.
		if (mode == 0 || mode == 2) {
			// Update related setting (subtitle or audio languages)
			EditTextPreference etEdit = (EditTextPreference)this.getPreferenceManager().findPreference(mode == 0 ? "sublng" : "daudlng"); 
			if (etEdit == null)
				return;
			etEdit.setText(res);
			this.callChangeListener(1);
			this.notifyChanged();
		}
	}

	@Override
	protected void onClick() {
		if (typedArray == null)
			return;
		CharSequence[] disOption = typedArray.getTextArray(R.styleable.MorePreference_android_entries);
		final CharSequence[] valOption = typedArray.getTextArray(R.styleable.MorePreference_android_entryValues);
		if (disOption != null && valOption != null) {
			final boolean[] checkedAudio = new boolean[disOption.length];
			String defaultVal;
			SharedPreferences sharedPreferences = this.getSharedPreferences();
			if (sharedPreferences == null)
				return;
			// Used when nothing is stored yet: "1" in mode 1, otherwise "eng".
			if (mode == 1)
				defaultVal = "1";
			else
				defaultVal = "eng";
			String audioIgnoreList = sharedPreferences.getString(prefKey,
					defaultVal);
			for (int i = 0; i < disOption.length; ++i) {
				// An item is checked when its value occurs anywhere in the stored string, which is
				// a substring test rather than a split on commas.
				if (audioIgnoreList.contains(valOption[i]))
					checkedAudio[i] = true;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getContext());

			builder.setTitle(this.getTitle());
			// The dialog updates checkedAudio in place as items are toggled, so the empty listener
			// is enough and the OK button saves that same array.
			builder.setMultiChoiceItems(disOption, checkedAudio,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
						}
					});
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							System.gc();
							saveSelection(checkedAudio);
						}
					});
			builder.setNegativeButton(R.string.s_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
							System.gc();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
