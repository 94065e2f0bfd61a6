/*
 * Drives the massager's main control screen: it fills the mode, time, heat and strength pickers
 * and sends each user change to an OperationViewModel. It also takes device status from
 * BleDeviceTalk and moves the pickers to match. Subscriptions come in two sets. One set lasts from
 * the first usable layout until the view is destroyed. The other set lasts from onStart to onStop
 * and only syncs the pickers to reported device state. A balloon popup under the host activity's
 * device icon offers shutdown, scan and reconnect, and its bottom line shows connection status.
 */
package com.evvirio.neckmassager.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Features;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.view.WheelView;
import com.evvirio.neckmassager.viewModel.OperationViewModel;
import com.jakewharton.rxbinding3.view.RxView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.techdew.lib.HorizontalWheel.AbstractWheel;
import com.techdew.lib.HorizontalWheel.ArrayWheelAdapter;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import com.techdew.lib.HorizontalWheel.OnWheelScrollListener;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses can swap the layout through getLayoutResId and hook the protected bind and init
 * methods. Any layout used must still contain every id bound below.
 */
public class OperationFragment extends BaseFragment {
    public static final String TAG = "OperationFragment";
    @BindView(R.id.refresh_button)
    Button mRefreshButton;
    @BindView(R.id.start_button)
    ImageButton mStartButton;
    @BindView(R.id.strength_picker)
    WheelView<Integer> mStrengthPicker;
    @BindView(R.id.heat_picker)
    HorizontalView mHeatPicker;

    @BindView(R.id.mode_picker)
    DiscreteScrollView mModePicker;
    @BindView(R.id.time_picker)
    WheelView<Integer> mTimePicker;
    @BindView(R.id.elder_lock_button)
    Button mLockButton;
    @BindView(R.id.lock_mask)
    ViewGroup mLockMaskView;
    /**
     * Shared BLE link taken from the application context. Its connection state gates the start,
     * refresh and lock actions.
     */
    protected BleDeviceTalk mTalk;

    /**
     * Built once per fragment instance in onCreate, so it survives view recreation.
     */
    protected OperationViewModel mViewModel;
    @BindView(R.id.left_time_text)
    TextView mLeftTimeText;
    /**
     * Stays null until initPopup finds a usable arrow position. Nothing in bindOnCreate subscribes
     * before it exists.
     */
    Balloon mPopup;
    /**
     * Keeps the layout listener from binding twice for one view. unbindOnCreate clears it so the
     * next view binds again.
     */
    private boolean mBoundOnCreate = false;

    @BindView(R.id.big_lock_button)
    IconicsImageButton mBigLockButton;

    /**
     * Subscriptions owned by the onStart/onStop window. They are recreated on every start.
     */
    protected List<Disposable> mResetDisposables;
    /**
     * Subscriptions owned by the view's lifetime. They are disposed in onDestroyView.
     */
    protected List<Disposable> mDisposables;

    /**
     * Non-null only while a progress HUD is on screen. showHud relabels it rather than stacking a
     * second one.
     */
    KProgressHUD mHud;


    /**
     * These three views belong to the host activity's layout, not this fragment's. They are looked
     * up through getActivity in onCreateView.
     */
    ImageView mBatteryImage;
    ImageView mDeviceImage;
    ImageView mMoreImage;

    /**
     * Attaches an empty arguments bundle, so getArguments returns non-null for this fragment.
     */
    public static OperationFragment newInstance() {
        OperationFragment fragment = new OperationFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.operation_title);

        // The application context keeps the singleton from holding this activity.
        mTalk = BleDeviceTalk.getInstance(getActivity().getApplicationContext());
        mViewModel = new OperationViewModel(getActivity(), MassageMode.CUSTOM, HeatMode.NONE, 1, 5);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the overridable getLayoutResId. Butter Knife binds the annotated
        // fields before initPickers reads them.
        View ret = inflater.inflate(getLayoutResId(), container, false);
        ButterKnife.bind(this, ret);
        initPickers();

        // These lookups assume the host activity's layout has these ids. Without them the
        // setVisibility calls below would throw.
        mBatteryImage = getActivity().findViewById(R.id.battery_image);
        mDeviceImage = getActivity().findViewById(R.id.device_image);
        mMoreImage = getActivity().findViewById(R.id.more_image);

        mBatteryImage.setVisibility(View.VISIBLE);
        mDeviceImage.setVisibility(View.VISIBLE);
        mMoreImage.setVisibility(View.GONE);

        // Runs after every global layout of this view. initPopup needs the device icon's real
        // screen position, and bindOnCreate needs the popup. Both therefore wait here, and binding
        // retries on later layouts until the popup exists.
        ret.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            initPopup();
            if (!mBoundOnCreate && mPopup != null) {
                bindOnCreate();
                mBoundOnCreate = true;
            }
        });

        return ret;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Subscriptions live from the view's first completed layout until onDestroyView. Repeated calls
     * append to the same list rather than replacing it.
     */
    protected void bindOnCreate() {
        // The list is created only when absent, which lets repeated calls accumulate.
        if (mDisposables == null) {
            mDisposables = new ArrayList<>();
        }
        mDisposables.addAll(Arrays.asList(
                mViewModel.onDisconnectError.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(device -> this.disconnectError(device)),
                mViewModel.onIsConnected.observeOn(AndroidSchedulers.mainThread()).subscribe(r -> this.connectionChanged(r)),
                RxView.clicks(mStartButton).subscribe(v -> {
                    // Start, refresh and lock share this guard. Without a link, the user gets a
                    // toast and nothing reaches the view model.
                    if (!mTalk.isConnected()) {
                        UI.toast(getActivity(), R.string.not_connected);
                        return;
                    }
                    // The selected state mirrors onIsPlaying. Stopping clears it at once, but
                    // starting waits for onIsPlaying to report true.
                    if (!mStartButton.isSelected()) {
                        mViewModel.start();
                    } else {
                        mViewModel.stop();
                        mStartButton.setSelected(false);
                    }
                }),
                RxView.clicks(mDeviceImage).subscribe(v -> {
                    mPopup.showAlignBottom(mDeviceImage, 0, 15);
                }),
                mViewModel.onLeftTime.observeOn(AndroidSchedulers.mainThread()).subscribe(s -> mLeftTimeText.setText(s)),
                RxPublisher.getInstance().onMessage
                        .filter(msg -> msg.getMessage().equals(ModeAdapter.MSG_SELECT_MODE))
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(msg -> {
                            // The content is the adapter position published by ModeAdapter's click
                            // handler. A tap therefore reaches the view model through the global
                            // publisher and then recenters the scroller.
                            int modeIndex = (int) msg.getContent();
                            mViewModel.setMode(modeIndex);

                            DLog.e(TAG, String.format("mode index: %d, scroll indx: %d", modeIndex, (modeIndex > 0 ? modeIndex : 0)));
                            mModePicker.smoothScrollToPosition(modeIndex);
                        }),
                mViewModel.onBatteryImage.observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    mBatteryImage.setImageBitmap(bitmap);
                }),
                mViewModel.onDeviceImage.observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    mDeviceImage.setImageBitmap(bitmap);
                }),
                mViewModel.onIsPlaying.observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                    mStartButton.setSelected(r);
                }),
                RxView.clicks(mRefreshButton).subscribe(v -> {
                    if (!mTalk.isConnected()) {
                        UI.toast(getActivity(), R.string.not_connected);
                        return;
                    }

                    // The button is toggled only after setRefresh succeeds. On error the old state
                    // stays and is just logged.
                    boolean newState = !mRefreshButton.isSelected();
                    mViewModel.setRefresh(newState).observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                        mRefreshButton.setSelected(newState);
                    }, e -> {
                        DLog.e(TAG, String.format("set refresh error: %s", e.getMessage()));
                    });
                }),
                RxView.clicks(mLockButton).subscribe(v -> {
                    if (!mTalk.isConnected()) {
                        UI.toast(getActivity(), R.string.not_connected);
                        return;
                    }

                    // After confirmation, the lock state is sent with the second argument true,
                    // which is the form user actions use. The syncing paths pass false instead.
                    boolean newState = !mLockButton.isSelected();
                    UI.alert(getActivity(), R.string.tip, newState ? R.string.lock_warn_msg : R.string.unlock_warn_msg, dialog -> {
                        mViewModel.setLock(newState, true).observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                            DLog.e(TAG, String.format("set lock enabled: %b, ok: %b", newState, r));

                            // Once the lock is written, the device is shut down. The 800 ms delay
                            // holds back the restart prompt until that much time has passed after
                            // the shutdown result.
                            mTalk.shutDown().delay(800, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(r1 -> {
                                UI.alert(getActivity(), R.string.tip, R.string.restart_after_lock_msg);
                            }, e1 -> {
                                DLog.e(TAG, String.format("shutdown after lock error: %s", e1.getMessage()));
                            });
                        }, e -> {
                            DLog.e(TAG, String.format("set lock error: %s", e.getMessage()));
                        });
                    }, dialog -> {
                    });
                }),
                mTalk.onLockChanged.observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                    mLockButton.setSelected(r);
                    // The mask covers the controls while the device reports lock. Its big button
                    // is the only way to unlock from inside it.
                    mLockMaskView.setVisibility(r ? View.VISIBLE : View.GONE);
                }),
                mTalk.onRefreshChanged.observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                    mRefreshButton.setSelected(r);
                }),
                RxView.clicks(mBigLockButton).subscribe(v -> {
                    // Unlike the small lock button, this path does no connection check before
                    // asking to unlock.
                    UI.alert(getActivity(), R.string.tip, R.string.unlock_warn_msg, dialog -> {
                        mViewModel.setLock(false, true).observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                            DLog.e(TAG, String.format("set lock enabled: %b, ok: %b", false, r));
                        }, e -> {
                            DLog.e(TAG, String.format("set lock error: %s", e.getMessage()));
                        });
                    }, dialog -> {
                    });
                }),
                mTalk.onRefreshChanged.filter(x -> x)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            // The filter passes only true. Turning refresh on replaces the
                            // remaining-time text, while turning it off changes nothing here.
                            DLog.e(TAG, String.format("set refresh ok"));
                            mLeftTimeText.setText(R.string.refresh_time_text);
                        })
        ));
    }

    /**
     * Called from both onDestroyView and onDestroy. On the second call the list is already null,
     * so only the flag is reset.
     */
    protected void unbindOnCreate() {
        if (mDisposables != null) {
            for (Disposable disposable : mDisposables) {
                disposable.dispose();
            }
        }
        mDisposables = null;
        mBoundOnCreate = false;
    }

    private void initPopup() {
        // Runs on every layout pass, so once a popup exists the rest is skipped.
        if (mPopup != null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Width in dp. For example, 1080 px at density 2.75 gives about 392.7.
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;

        int[] deviceImageLocation = new int[2];
        // The icon's padding value is added to its on-screen x position converted to dp.
        float deviceImageLeft = (mDeviceImage.getPaddingLeft());
        mDeviceImage.getLocationOnScreen(deviceImageLocation);
        deviceImageLeft += (deviceImageLocation[0] / displayMetrics.density);

        int popWidth = (int) screenWidth;
        // popWidth is the truncated screen width, so the comparison is false for a non-negative
        // left edge. The offset then becomes the small non-positive fraction lost in truncation.
        // Example: screenWidth 392.7, popWidth 392, icon left 320 gives (320 + 0.7) / 392.7 ≈ 0.82
        // along the popup.
        float arrowPosition = (deviceImageLeft - (popWidth - deviceImageLeft > screenWidth ? deviceImageLeft : popWidth - screenWidth)) / screenWidth;
        // A position under 0.1, as when the icon has not been laid out near its place yet, leaves
        // mPopup null. The next layout pass tries again.
        if (arrowPosition < 0.1) {
            DLog.e(TAG, String.format("arrowPosition < 0.1"));
            return;
        }

        // Tying the balloon to this fragment's lifecycle lets the library manage it with the
        // fragment. Tapping outside it dismisses it, as set just below.
        mPopup = new Balloon.Builder(getActivity())
                .setArrowOrientation(ArrowOrientation.TOP)
                .setLayout(R.layout.operation_pop)
                .setArrowVisible(true)
                .setArrowSize(20)
                .setBalloonAnimation(BalloonAnimation.ELASTIC)
                .setArrowPosition(arrowPosition)
                .setLifecycleOwner(this)
                .setBackgroundColor(getResources().getColor(R.color.popUpBgColor))
                .setHeight(160)
                .setWidth(popWidth)
                .build();
        mPopup.setOnBalloonOutsideTouchListener((view, motionEvent) -> mPopup.dismiss());


        View shutdownButton = mPopup.getContentView().findViewById(R.id.shutdown_button);
        // When disconnected the shutdown button does nothing. When connected it needs a
        // confirmation before the view model shuts the device down.
        shutdownButton.setOnClickListener(v -> {
            if (mTalk.isConnected()) {
                UI.alert(getActivity(), R.string.warning, R.string.shutdown_warn_msg, dialog -> {
                    mViewModel.shutDown();
                    mPopup.dismiss();
                }, dialog -> {
                });
            }
        });
        View scanButton = mPopup.getContentView().findViewById(R.id.scan_button);
        // Scanning opens a separate activity, and the popup is closed first.
        scanButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ScannerActivity.class));
            mPopup.dismiss();
        });

        Button reconnectButton = mPopup.getContentView().findViewById(R.id.reconnect_button);
        // The popup closes right away, while reconnect progress shows in the HUD.
        reconnectButton.setOnClickListener(v -> {
            startReconnect();
            mPopup.dismiss();
        });
    }

    protected void initPickers() {
        initModeView();
        initTimePicker();
        initHeatPicker();
        initStrengthPicker();
    }

    protected void initModeView() {
        DLog.e(TAG, String.format("1 initModeView"));
        // Three items are kept off screen on each side, and items shrink to 85% away from the
        // center.
        mModePicker.setOffscreenItems(3);
        ModeAdapter adapter = new ModeAdapter(getActivity().getApplicationContext());
        mModePicker.setAdapter(adapter);

        mModePicker.setSlideOnFling(true);
        mModePicker.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.85f)
                .build());
    }

    protected void bindModeView(MassageMode mode) {
        //用ModeAdapter,传递一个index进去，滑动到第index个位置
        DLog.e(TAG, String.format("2 bindModeView"));

        // Clamps the ordinal into the adapter's range. For example, with 6 modes an ordinal of 9
        // becomes 5, and with no modes it becomes 0.
        int modeIx = Math.max(Math.min(mode.ordinal(), OperationViewModel.getModeCount() - 1), 0);
        // The false form is the one the sync paths use, because this value came from the device.
        mViewModel.setMode(modeIx, false);
        ModeAdapter adapter = (ModeAdapter) mModePicker.getAdapter();
        // The next bind marks this index as selected, which swaps its image.
        adapter.setCurrentIndex(modeIx); //会影响adapter里面第mCurrentIndex个是选中的
        adapter.notifyDataSetChanged();


        DLog.e(TAG, String.format("sync mode index: %d, count: %d", modeIx, adapter.getItemCount()));
        try {
            // Scrolling is skipped when there are no items, and any exception from the scroller is
            // logged rather than thrown.
            if (adapter.getItemCount() > 0) {
                mModePicker.smoothScrollToPosition(modeIx);
            }
        } catch (Exception ex) {
            DLog.e(TAG, String.format("bindModeView error: %s", ex.getMessage()));
        }
    }

    private void initTimePicker() {
        List<Integer> data = new ArrayList<>();
        // Copies the shared options into a new list for the wheel.
        for (int i = 0; i < OperationViewModel.TIME_OPTIONS.size(); i += 1) {
            data.add(OperationViewModel.TIME_OPTIONS.get(i));
        }
        mTimePicker.setData(data);
        customPicker(mTimePicker);

        // The wheel starts at the view model's current index. The listener sends back the
        // position, not the displayed value.
        mTimePicker.setSelectedItemPosition(mViewModel.getTimeIndex());
        mTimePicker.setOnItemSelectedListener(new WheelView.OnItemSelectedListener<Integer>() {
            @Override
            public void onItemSelected(WheelView<Integer> picker, Integer data, int position) {
                mViewModel.setTime(position);
            }
        });
    }

    private void initHeatPicker() {
        final String[] values = getResources().getStringArray(R.array.heat_options);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(getActivity(), values);
        adapter.setItemResource(R.layout.heat_picker_center);
        adapter.setItemTextResource(R.id.heat_item_text);

        mHeatPicker.setViewAdapter(adapter);

        // Heat is sent only when a scroll ends, not on each item passed.
        mHeatPicker.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                DLog.e(TAG, "select heat index: " + wheel.getCurrentItem());
                mViewModel.setHeat(wheel.getCurrentItem());
            }
        });
    }

    private void initStrengthPicker() {
        List<Integer> data = new ArrayList<>();
        for (int i = 0; i < OperationViewModel.STRENGTH_OPTIONS.size(); i += 1) {
            data.add(OperationViewModel.STRENGTH_OPTIONS.get(i));
        }

        mStrengthPicker.setData(data);
        customPicker(mStrengthPicker);

        // The view model receives the index, and the shown strength value is only logged.
        mStrengthPicker.setSelectedItemPosition(mViewModel.getStrengthIndex());
        mStrengthPicker.setOnItemSelectedListener(new WheelView.OnItemSelectedListener<Integer>() {
            @Override
            public void onItemSelected(WheelView<Integer> picker, Integer data, int position) {
                DLog.e(TAG, "onItemSelected select strength index: " + position + ", data: " + data);
                mViewModel.setStrength(position);
            }
        });
    }

    private void customPicker(WheelView picker) {
        picker.setTextSize(24f, true);
    }

    /**
     * Clears any leftover subscriptions first, so a start without a matching stop still leaves one
     * set.
     */
    protected void bindOnStart() {
        unbindOnStart();

        if (mResetDisposables == null) {
            mResetDisposables = new ArrayList<>();
        }

        // The list is created here before syncDevice runs, because syncDevice adds to it without a
        // null check.
        mResetDisposables.addAll(Arrays.asList(
        ));

        syncDevice();
    }

    protected void unbindOnStart() {
        if (mResetDisposables != null) {
            for (Disposable disposable : mResetDisposables) {
                disposable.dispose();
            }
            mResetDisposables = null;
        }
    }

    private void syncDevice() {
        // Empty device-info reports are dropped. Each stream below maps one field and passes only
        // values that differ from the view model and come while no user change of that kind is
        // pending, so the device's echo never fights the user.
        Observable<DeviceInfo> deviceInfo = mTalk.onDeviceInfo.filter(Optional::isNonempty).map(Optional::get);
        DLog.e(TAG, String.format("syncDevice"));
        mResetDisposables.addAll(Arrays.asList(
                deviceInfo.map(DeviceInfo::getHeat).filter(r -> mViewModel.getHeat() != r && !mViewModel.onSettingHeat.getValue()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            // The heat wheel is moved first, and then the view model is updated in
                            // the non-sending form.
                            DLog.e(TAG, String.format("sync heat: %d", r.ordinal()));
                            mHeatPicker.setCurrentItem(r.ordinal());
                            mViewModel.setHeat(r, false);
                        }),

                deviceInfo.map(DeviceInfo::getMode).filter(r -> mViewModel.getMode() != r && !mViewModel.onSettingMode.getValue() && r != MassageMode.STOP).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            // Reports of STOP are filtered out, so the carousel keeps the last
                            // real mode.
                            bindModeView(r);
                        }),

                deviceInfo.map(DeviceInfo::getStrength).filter(r -> mViewModel.getStrength() != r && !mViewModel.onSettingStrength.getValue()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            DLog.e(TAG, String.format("sync strength: %d", r));
                            // The picker is set by index. The extra flags keep the view from
                            // sending this change back as a user selection.
                            mStrengthPicker.setSelectedItemPosition(r, true, false);
                            mViewModel.setStrength(r, false);
                        }),

                deviceInfo.map(DeviceInfo::isLockMode).filter(r -> mViewModel.isLock() != r && !mTalk.onSettingLock.getValue()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            // The nested subscription only logs the result. The visible lock state
                            // follows onLockChanged.
                            mViewModel.setLock(r, false).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(r1 -> {
                                        DLog.e(TAG, String.format("sync lock: %b", r));
                                    }, e -> {
                                        DLog.e(TAG, String.format("sync lock error: %s", e.getMessage()));
                                    });
                        }),

                // the device reports time as a 1-based value
                deviceInfo.map(DeviceInfo::getTime).filter(r -> mViewModel.getTimeIndex() + 1 != r && !mViewModel.onSettingMode.getValue()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            DLog.e(TAG, String.format("sync time: %d", r));

                            // Converts back to a 0-based index. For example, a report of 3 selects
                            // position 2, and the filter above skips 3 when the index is already
                            // 2.
                            mTimePicker.setSelectedItemPosition(r - 1, true, false);
                            mViewModel.setTime(r - 1, false);
                        })
        ));
    }

    /**
     * Both status handlers write into the popup's bottom text. bindOnCreate subscribes them only
     * after the popup is built, which keeps mPopup non-null here.
     */
    private void disconnectError(BluetoothDevice device) {
        TextView detailText = mPopup.getContentView().findViewById(R.id.pop_bottom_text);
        detailText.setText(R.string.disconnect_error_msg);
        detailText.setTextColor(getResources().getColor(R.color.popupBottomTextError));
    }

    private void connectionChanged(boolean connected) {
        TextView detailText = mPopup.getContentView().findViewById(R.id.pop_bottom_text);
        detailText.setText(connected ? R.string.already_connected : R.string.disconnect_msg);
        detailText.setTextColor(getResources().getColor(R.color.popupBottomTextNormal));
    }

    private void startReconnect() {
        // Without the location requirement met, this shows an alert and does not start scanning.
        if (!Features.isLocationSatisfied(getActivity())) {
            UI.alert(getActivity(), R.string.need_location_title, R.string.need_location_msg);
            return;
        }

        // The first label stays up until a device is found, and then the same HUD is relabeled.
        showHud(R.string.scanning_device);
        // Takes only the first discovery. It is disposed on either outcome, so a late event cannot
        // relabel a dismissed HUD.
        Disposable found = mViewModel.onFoundDevice.take(1).subscribe(ok -> {
            showHud(R.string.found_device_and_connect);
        });

        // Only the first result counts. An empty result means no connection, as does an error.
        mViewModel.reconnect().take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    found.dispose();
                    hideHud();
                    if (ok.isEmpty()) {
                        UI.toast(getActivity(), R.string.fail_to_connect);
                    } else {
                        UI.toast(getActivity(), R.string.already_connected);
                    }
                }, x -> {
                    found.dispose();
                    hideHud();
                    UI.toast(getActivity(), R.string.fail_to_connect);
                });
    }

    /**
     * Reuses an existing HUD by changing its label, or creates one when none is showing.
     */
    private void showHud(int text) {
        if (mHud == null) {
            mHud = UI.showProgressHud(getActivity(), text);
        } else {
            mHud.setLabel(getResources().getString(text));
        }
    }

    private void hideHud() {
        if (mHud != null) {
            mHud.dismiss();
            // Cleared so the next showHud creates a fresh HUD.
            mHud = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the sync subscriptions on every start, so the pickers catch up with the device
        // after returning to the screen.
        bindOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Device sync stops while hidden. The view-lifetime subscriptions stay until the view is
        // destroyed.
        unbindOnStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bindings hold this view's controls; the next view binds its own.
        unbindOnCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where the view was never created or was not yet cleaned up.
        unbindOnCreate();
    }

    /**
     * Subclasses override this to inflate a different layout that has the same view ids.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_operation;
    }

    /**
     * Non-static inner class with one item per mode option. It tracks one selected index that
     * decides which image each item shows.
     */
    class ModeAdapter extends RecyclerView.Adapter<ModeHolder> {
        public static final String TAG = "ModeAdapter";

        /**
         * Set both by taps and by device sync through bindModeView.
         */
        private int mCurrentIndex = 0;
        private Context mContext;

        public static final String MSG_SELECT_MODE = "SELECT_MODE";

        public ModeAdapter(Context context) {
            mContext = context;
        }

        @NonNull
        @Override
        public ModeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            return new ModeHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ModeHolder holder, int position) {
            holder.setIndex(position, position == mCurrentIndex);
            // A tap marks this position and rebinds every item. It then announces the position
            // through the app-wide publisher, and the fragment's subscriber updates the view model
            // and scrolls.
            holder.itemView.setOnClickListener(view -> {
                setCurrentIndex(position);
                notifyDataSetChanged();
                RxPublisher.getInstance().publish(MSG_SELECT_MODE, position);
            });
        }

        @Override
        public int getItemCount() {
            // Sized from the view model's mode list, so the picker and bindModeView's clamp stay
            // in step.
            return OperationViewModel.MODE_OPTIONS.size();
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            mCurrentIndex = currentIndex;
        }
    }

    /**
     * Holds one mode image. Its look depends only on the selected flag and position.
     */
    class ModeHolder extends RecyclerView.ViewHolder {
        public static final String TAG = "ModeHolder";
        @BindView(R.id.mode_image)
        ImageView mModeImage;

        private boolean mSelected = false;
        private Context mContext;
        private int mIndex;

        public ModeHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_item_mode, parent, false));
            ButterKnife.bind(this, itemView);
            mContext = inflater.getContext();
        }

        /**
         * Called on each bind, so every rebind reloads the image for the current selection.
         */
        public void setIndex(int index, boolean isSelected) {
            mIndex = index;
            setSelected(isSelected);
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
            // The image resource is looked up from the selected flag and the holder's adapter
            // position, then decoded as a bitmap on each call.
            int imageId = OperationViewModel.getModeImage(mContext, selected, this.getAdapterPosition());
            mModeImage.setImageBitmap(UI.readBitmap(mContext, imageId));
        }
    }


}
