/*
 * Supplies the layout for one operation screen and wires its controls on top of OperationFragment.
 * Plus and minus buttons move the time and strength pickers one position, staying inside the view
 * model's option lists. Six mode buttons form a single-selection group whose array position is the
 * mode index. A tap forwards a changed index to the view model, while bindModeView selects the
 * button for a mode given from elsewhere.
 */
package com.evvirio.neckmassager.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.BindView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.viewModel.OperationViewModel;

public class AoximOperationFragment extends OperationFragment {
    @BindView(R.id.time_add_button)
    ImageButton timeAddButton;
    @BindView(R.id.time_minus_button)
    ImageButton timeMinusButton;
    @BindView(R.id.strength_add_button)
    ImageButton strengthAddButton;
    @BindView(R.id.strength_minus_button)
    ImageButton strengthMinusButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_aoxim_operation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        timeAddButton.setOnClickListener(v -> changeTime(1));
        timeMinusButton.setOnClickListener(v -> changeTime(-1));
        strengthAddButton.setOnClickListener(v -> changeStrength(1));
        strengthMinusButton.setOnClickListener(v -> changeStrength(-1));
        return view;
    }

    private void changeTime(int add) {
        // Moves one step from the current position; a target outside the list, such as -1 from
        // position 0 or size from the last item, leaves the picker unchanged.
        int index = mTimePicker.getSelectedItemPosition() + add;
        DLog.e(TAG, String.format("changeTime %d", index));
        if (index < OperationViewModel.TIME_OPTIONS.size() && index >= 0)
            mTimePicker.setSelectedItemPosition(index);
    }

    private void changeStrength(int add) {
        // Same bounds rule as changeTime, checked against STRENGTH_OPTIONS.
        int index = mStrengthPicker.getSelectedItemPosition() + add;
        DLog.e(TAG, String.format("changeStrength %d", index));
        if (index < OperationViewModel.STRENGTH_OPTIONS.size() && index >= 0)
            mStrengthPicker.setSelectedItemPosition(index);
    }
    @BindView(R.id.custom_mode)
    Button customButton;
    @BindView(R.id.acupuncture_mode)
    Button acupunctureButton;
    @BindView(R.id.knock_mode)
    Button knockButton;
    @BindView(R.id.guasha_mode)
    Button guashaButton;
    @BindView(R.id.massage_mode)
    Button massageButton;
    @BindView(R.id.physical_mode)
    Button physicalButton;
    private Button[] modeButtons;

    @Override
    protected void initModeView() {
        // Array position is the mode index: bindModeView maps MassageMode.ordinal() onto it.
        // Reordering breaks that mapping. Knock sits before acupuncture here, unlike the field
        // order. It is built from each new view's buttons.
        modeButtons = new Button[] {customButton, knockButton, guashaButton, acupunctureButton, massageButton, physicalButton};
        // Custom mode, index 0, starts selected.
        modeButtons[0].setSelected(true);
        for (int i = 0; i < modeButtons.length; i++) {
            // Copied on each pass because the lambda can capture only an effectively final value.
            int index = i;
            modeButtons[i].setOnClickListener(v -> setMode(index, true));
        }
    }

    private void setMode(int index, boolean checkedChange) {
        // Stays 0 when no button was selected, so choosing index 0 from that state sends nothing
        // to the view model.
        int oldIndex = 0;
        for (int i = 0; i < modeButtons.length; i++) {
            Button button = modeButtons[i];
            if (button.isSelected()) {
                oldIndex = i;
            }
            button.setSelected(i == index);
        }
        // Only a real change reaches the view model; tapping the selected button again, or binding
        // the mode already shown, does nothing more.
        if (oldIndex != index) {
            mViewModel.setMode(index, checkedChange);
        }
    }

    @Override
    protected void bindModeView(MassageMode mode) {
        // Passes false as checkedChange, where a button tap passes true; the ordinal must match
        // the button order set in initModeView.
        setMode(mode.ordinal(), false);
    }
}
