// Stand-in for the unserved com.techdew.lib HorizontalWheel library: told when a drag of a wheel
// starts and when it ends.
package com.techdew.lib.HorizontalWheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
