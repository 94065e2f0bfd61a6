package com.evvirio.neckmassager.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Shows the title in the host activity's header.
     */
    protected void setTitle(int titleRes) {
        getActivity().setTitle(titleRes);
    }
}
