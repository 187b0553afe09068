package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.login.ui.settings.model.CustomSwitchHeader;

/**
 * Extension of {@link SdkHeaderView} which includes a {@link SwitchCompat}
 * which is placed on the end of the view.  The introduction of the switch
 * also expects a {@link CustomSwitchHeader} instead of {@link CustomHeader}
 * because we'd like to know the state of the switch.
 *
 */
public class SdkHeaderSwitchView extends SdkHeaderView {

    protected SwitchCompat switchView;
    private CustomSwitchHeader switchHeader;

    /**
     * Creates a new view that binds to a AW Header and
     * sets up the header view based on the that parameter.
     * @param context interface to application environment specific resources.
     * @param attrs collection of attributes that this view should use when loading.
     */
    public SdkHeaderSwitchView(Context context, AttributeSet attrs) {
        // The switch child is looked up only in bindHeader, so switchView and switchHeader stay
        // null until a header is bound.
        super(context, attrs);
    }

    /**
     * Creates a new view that binds to a AW Header and
     * sets up the header view based on the that parameter.
     * @param context interface to application environment specific resources.
     * @param attrs collection of attributes that this view should use when loading.
     * @param defStyleAttr default style attribute passed on to the base view.
     */
    public SdkHeaderSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the {@link #switchView} child view.
     */
    private void bindSwitchView(){
        switchView = (SwitchCompat) findViewById(R.id.header_switch);
    }

    /**
     * Data is bound to the view from base class header class using
     * {@link SdkHeaderView#bindHeader(CustomHeader)}.
     * This sub class takes the extra parameters to support default checked
     * state and disable configuration.
     * @param customHeader to handle the view
     */
    @Override
    public void bindHeader(@NonNull CustomHeader customHeader) {
        super.bindHeader(customHeader);
        bindSwitchView();

        // The header must be a CustomSwitchHeader; any other CustomHeader throws
        // ClassCastException here, after the base fields have already been bound.
        switchHeader = (CustomSwitchHeader) customHeader;
        switchView.setChecked(this.switchHeader.checked);
        switchView.setEnabled(!this.switchHeader.disabled);
    }

    /**
     * @return current switch state
     */
    public boolean isChecked() {
        // Reports the model state, not the widget state, so it is correct only while the two are
        // kept in step as toggleSwitch does.
        return switchHeader.checked;
    }

    /**
     * Use this to toggle the switch from outside the class.  It <b>does
     * NOT</b> notify the same listener we are trying to talk to.  You
     * should notify the listener manually.
     */
    public void toggleSwitch(){
        // Both the widget and the model are flipped so they stay in agreement; the summary is
        // refreshed afterwards because the summary text may depend on the checked state.
        switchView.toggle();
        switchHeader.checked = !switchHeader.checked;
        updateSummary();
    }
}
