/*
 * Hosts the operation screen under a header whose text follows the activity title. On first
 * creation it picks the screen by build flavor. Fragments set the header by calling setTitle on
 * this activity, which reaches onTitleChanged.
 */
package com.evvirio.neckmassager.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.fragment.AoximOperationFragment;
import com.evvirio.neckmassager.fragment.OperationFragment;

/**
 * The launcher: a header (title, battery and device images) over the operation screen.
 */
public class MainActivity extends AppCompatActivity {
    @BindView(R.id.title_text)
    TextView mTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // After recreation the fragment manager restores the existing screen, so adding one here
        // again would replace the restored screen and drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, "aoxim".equals(BuildConfig.FLAVOR) ? new AoximOperationFragment() : OperationFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        mTitleText.setText(title);
    }
}
