package com.syrino.android.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.Unbinder;

import com.syrino.android.models.FragmentModel;
import com.syrino.android.presenters.callbacks.MNConsumer;
import com.syrino.android.presenters.observers.BroadcastObserver;
import com.syrino.android.views.dialogs.MBDialog;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.presenters.callbacks.MNAction;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.utils.SubscriptionHandler;
import com.syrino.android.views.navigation.FragmentNavigator;

import java.io.Serializable;

import timber.log.Timber;

/**
 * The base of every screen: its arguments, its model (what it shows, e.g. the space), delayed
 * work tied to its life, and the results that screens hand back to each other.
 */
public abstract class MBFragment extends Fragment implements SubscriptionHandler
{
    /** Hands an activity result (request code, result code, data) to the screen that asked. */
    public interface ActivityResultHandler
    {
        void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }

    /** The key a screen shown for a result (FragmentNavigator.showFragmentForResult) answers under. */
    public static final String ARGUMENT_REQUEST_KEY = "navigator:request_key";

    protected FragmentModel fragmentModel;
    /** Set by screens that bind their views with ButterKnife; released with the view. */
    protected Unbinder mUnbinder;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private ActivityResultHandler activityResultHandler;
    private Serializable fragmentResult;
    private boolean canNavigate = true;

    @Override
    public void onDestroyView()
    {
        if (mUnbinder != null) mUnbinder.unbind();
        mUnbinder = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected FragmentModel onCreateFragmentModel()
    {
        return new FragmentModel(this);
    }

    /** Made on first use, so that a subclass's onCreate has set what its model holds. */
    public FragmentModel getFragmentModel()
    {
        if (fragmentModel == null) fragmentModel = onCreateFragmentModel();
        return fragmentModel;
    }

    /** The space this screen shows (attached to its model), else the current network. */
    public SpaceInfo getSpaceInfoFromModel()
    {
        Object space = getFragmentModel().getField("field:space_info");
        return space instanceof SpaceInfo ? (SpaceInfo) space : SpaceInfo.createFromCurrentNetwork();
    }

    @SuppressWarnings("unchecked")
    public <T> T getArgumentSafe(String key, T defaultValue)
    {
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey(key)) return defaultValue;
        try
        {
            T value = (T) arguments.get(key);
            return value != null ? value : defaultValue;
        }
        catch (ClassCastException e)
        {
            Timber.w("Argument %s has an unexpected type", key);
            return defaultValue;
        }
    }

    /** Runs the action after the delay, unless this screen is gone by then. */
    public void runWithDelay(MNAction action, long delayMillis)
    {
        delayHandler.postDelayed(() -> {
            if (isAdded()) MNCallback.safeInvoke(action);
        }, delayMillis);
    }

    /** Runs the action once the pending work of the main thread is done, unless this screen is gone by then. */
    public void post(MNAction action)
    {
        runWithDelay(action, 0);
    }

    /** Listens for the local broadcast while this screen is resumed. */
    public void addBroadcastObserver(BroadcastObserver observer)
    {
        getLifecycle().addObserver(observer);
    }

    public void addBroadcastObserver(String broadcastName, MNConsumer<Bundle> onBroadcastReceived)
    {
        addBroadcastObserver(new BroadcastObserver(this, broadcastName, onBroadcastReceived));
    }

    public String getResourceString(int res)
    {
        return requireContext().getString(res);
    }

    /** The name this screen goes by in logs. */
    public String getFragmentTag()
    {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** With false, back does nothing and the dialog that holds this screen can't be dismissed. */
    public void setCanNavigate(boolean canNavigate)
    {
        this.canNavigate = canNavigate;
        if (getParentFragment() instanceof MBDialog)
        {
            ((MBDialog) getParentFragment()).enableDismiss(canNavigate);
        }
    }

    public boolean canNavigate()
    {
        return canNavigate;
    }

    public boolean isViewAvailable()
    {
        return isAdded() && getView() != null;
    }

    public void show()
    {
        FragmentNavigator.showFragment(this);
    }

    /** The screen comes back on top: the intent is what the screen above it returned. */
    protected void onUpdateFragmentView(Intent intent) {}

    /** The result of a screen this one showed with FragmentNavigator.showFragmentForResult. */
    protected void onFragmentResult(String requestKey, Serializable result) {}

    /** The main screen resumed while this screen is on top. */
    public void onMainFragmentResume() {}

    /** Sets what this screen hands back to the one that showed it for a result. */
    public void setFragmentResult(Serializable result)
    {
        fragmentResult = result;
    }

    /** The key this screen's result goes back under, or "" when no screen waits for one. */
    public String getRequestID()
    {
        return getArgumentSafe(ARGUMENT_REQUEST_KEY, "");
    }

    public void postOrUpdateResult(String requestId, Serializable result)
    {
        if (requestId.equals(getRequestID())) setFragmentResult(result);
    }

    /** The waiting screen gets nothing back for this request. */
    public void cancelPendingRequest(String requestId)
    {
        if (requestId.equals(getRequestID())) setFragmentResult(null);
        FragmentNavigator.cancelRequest(requestId);
    }

    public Serializable getFragmentResult()
    {
        return fragmentResult;
    }

    public void deliverFragmentResult(String requestKey, Serializable result)
    {
        Timber.d("Fragment Result [%s] for %s", requestKey, getClass().getSimpleName());
        onFragmentResult(requestKey, result);
    }

    public void deliverReturnIntent(@NonNull Intent intent)
    {
        if (isViewAvailable()) onUpdateFragmentView(intent);
    }

    public void setActivityResultHandler(ActivityResultHandler handler)
    {
        activityResultHandler = handler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultHandler != null)
        {
            activityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    // The popup container asks these before a swipe closes it.
    public boolean canScrollUp()
    {
        return false;
    }

    public boolean canScrollDown()
    {
        return false;
    }

    public boolean canSwipeToDismiss()
    {
        return true;
    }

    /** Paints the status bar in the colour this screen wants, if it wants one. */
    protected void paintStatusBarIfNeeded()
    {
        Integer color = getStatusBarColor();
        if (color != null && getActivity() != null) getActivity().getWindow().setStatusBarColor(color);
    }

    /** The status bar colour this screen wants, or null for the app's own. */
    public Integer getStatusBarColor()
    {
        return null;
    }
}
