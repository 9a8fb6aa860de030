package com.syrino.android.models.component;

import android.view.View;

import com.syrino.android.models.data.Community;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.models.data.Tag;
import com.syrino.android.models.json.data.ThemeData;
import com.syrino.android.presenters.callbacks.MNAction;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.callbacks.MNConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by every component model. A component listens to its model: markDirty() asks it to
 * render again, markBusy()/markIdle() toggle its spinner and markEnabled() its enabled state.
 * Setters return T, the model's own type, so calls chain.
 */
@SuppressWarnings("unchecked")
public abstract class BaseComponentModel<T>
{
    private String id = "";
    private int visibilityFlag = View.VISIBLE;
    private boolean enabled = true;
    private boolean busy = false;
    private int suspendCount = 0;
    private ThemeData themeContext;

    private MNConsumer<T> onClickHandler;
    private final List<MNConsumer<Boolean>> onBusyHandlers = new ArrayList<>();
    private MNAction dirtyListener;
    private MNConsumer<Boolean> busyListener;
    private MNConsumer<Boolean> enabledListener;

    //region Identity and theme
    public String getId()
    {
        return id;
    }

    public T setId(String id)
    {
        this.id = id;
        return (T) this;
    }

    /** The model's own theme, else the network's. */
    public ThemeData getThemeContext()
    {
        return themeContext != null ? themeContext : Community.current().getTheme();
    }

    public T setThemeContext(ThemeData themeContext)
    {
        this.themeContext = themeContext;
        return (T) this;
    }

    /** The colours of a space. */
    public T setThemeContext(SpaceInfo space)
    {
        return setThemeContext(space.getTheme());
    }

    public T setThemeContext(Tag tag)
    {
        return setThemeContext(new SpaceInfo(tag.toSearchResult()));
    }
    //endregion

    //region Visibility
    /** One of View.VISIBLE, View.INVISIBLE or View.GONE. */
    public int getVisibilityFlag()
    {
        return visibilityFlag;
    }

    public boolean isVisible()
    {
        return visibilityFlag == View.VISIBLE;
    }

    public boolean isGone()
    {
        return visibilityFlag == View.GONE;
    }

    public T show()
    {
        return setVisibilityFlag(View.VISIBLE);
    }

    public T gone()
    {
        return setVisibilityFlag(View.GONE);
    }

    public T invisible()
    {
        return setVisibilityFlag(View.INVISIBLE);
    }

    /** A change of the flag redraws the component showing this model. */
    private T setVisibilityFlag(int flag)
    {
        boolean changed = visibilityFlag != flag;
        visibilityFlag = flag;
        return markDirty(changed);
    }

    public T toggleGone(boolean gone)
    {
        return gone ? gone() : show();
    }

    public T toggleHidden(boolean hidden)
    {
        return hidden ? invisible() : show();
    }
    //endregion

    //region State
    public boolean isEnabled()
    {
        return enabled;
    }

    public T markEnabled(boolean enabled)
    {
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        if (changed) MNCallback.safeInvoke(enabledListener, enabled);
        return (T) this;
    }

    public T markEnabled()
    {
        return markEnabled(true);
    }

    public T markDisabled()
    {
        return markEnabled(false);
    }

    public boolean isBusy()
    {
        return busy;
    }

    public T markBusy(boolean busy)
    {
        this.busy = busy;
        MNCallback.safeInvoke(busyListener, busy);
        // A copy, so a handler may remove itself while it runs.
        for (MNConsumer<Boolean> handler : new ArrayList<>(onBusyHandlers))
        {
            handler.accept(busy);
        }
        return (T) this;
    }

    public T markBusy()
    {
        return markBusy(true);
    }

    public T markIdle()
    {
        return markBusy(false);
    }

    /** Asks the component showing this model to render and populate again. */
    public T markDirty()
    {
        MNCallback.safeInvoke(dirtyListener);
        return (T) this;
    }

    /** markDirty() only when [dirty] is true. */
    public T markDirty(boolean dirty)
    {
        return dirty ? markDirty() : (T) this;
    }
    //endregion

    //region Suspended events
    /** True while suspendedActions runs: changes made by code, not by the user, send no events. */
    public boolean getAreEventsSuspended()
    {
        return suspendCount > 0;
    }

    public T suspendedActions(MNAction actions)
    {
        suspendCount++;
        try
        {
            actions.run();
        }
        finally
        {
            suspendCount--;
        }
        return (T) this;
    }
    //endregion

    //region Handlers
    public T setOnClickHandler(MNConsumer<T> handler)
    {
        onClickHandler = handler;
        return (T) this;
    }

    public MNConsumer<T> getOnClickHandler()
    {
        return onClickHandler;
    }

    public boolean hasOnClickHandler()
    {
        return onClickHandler != null;
    }

    public void signalClick()
    {
        if (!enabled || getAreEventsSuspended()) return;
        MNCallback.safeInvoke(onClickHandler, (T) this);
    }

    public T addOnBusyHandler(MNConsumer<Boolean> handler)
    {
        onBusyHandlers.add(handler);
        return (T) this;
    }

    public T removeOnBusyHandler(MNConsumer<Boolean> handler)
    {
        onBusyHandlers.remove(handler);
        return (T) this;
    }

    /** Set by the component that shows this model; a model is shown by one component at a time. */
    public void bindComponent(MNAction onDirty, MNConsumer<Boolean> onBusy, MNConsumer<Boolean> onEnabled)
    {
        dirtyListener = onDirty;
        busyListener = onBusy;
        enabledListener = onEnabled;
    }
    //endregion
}
