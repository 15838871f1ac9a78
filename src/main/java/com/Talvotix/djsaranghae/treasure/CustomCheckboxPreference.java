/*
 * Shows a checkbox preference whose title may wrap over several lines; the four constructors only
 * pass their arguments to the library's CheckBoxPreference, and the single change is made each
 * time a row is bound.
 */
package com.Talvotix.djsaranghae.treasure;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the row first, so the title is changed only after the standard
        // binding has run.
        super.onBindViewHolder(holder);

        // Let the title wrap over several lines
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A row layout with no view of id android.R.id.title is left as it is.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
