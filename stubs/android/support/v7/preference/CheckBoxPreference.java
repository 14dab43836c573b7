/*
 * Stand-in for the support-library class android.support.v7.preference.CheckBoxPreference (the
 * real library is not served by any registry here). Only the members this project calls.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The framework's checkbox preference, whose row binding goes through onBindViewHolder as in the
 * support library, so subclasses can change the bound views.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        // A new holder on every bind, unlike the library, which reuses recycled holders.
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /** Binds the title, summary and checkbox of the row; subclasses call super first. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindView(holder.itemView);
    }
}
