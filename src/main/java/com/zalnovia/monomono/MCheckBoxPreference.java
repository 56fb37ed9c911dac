/*
 * A checkbox preference that binds like the stock one except that each bind lets the summary text
 * wrap onto up to 20 lines.
 */
package com.zalnovia.monomono;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MCheckBoxPreference extends CheckBoxPreference {
    public MCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Relies on the bound layout having a TextView with the android.R.id.summary id; the cast
        // assumes that type.
        TextView tv = (TextView) view.findViewById(android.R.id.summary);
        tv.setMaxLines(20);
    }
}
