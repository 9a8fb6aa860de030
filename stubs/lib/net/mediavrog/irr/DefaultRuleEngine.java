// Stand-in for the rating prompt engine (net.mediavrog.irr), which no registry serves: it counts
// the app's starts and says a review may be asked for once enough of them have passed.
package net.mediavrog.irr;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultRuleEngine
{
    private static final String PREFERENCES = "irr_rule_engine";
    private static final String APP_STARTS = "app_starts";

    private final Context context;
    private final int minimumAppStarts;

    public DefaultRuleEngine(Context context, int minimumAppStarts)
    {
        this.context = context.getApplicationContext();
        this.minimumAppStarts = minimumAppStarts;
    }

    public static void trackAppStart(Context context)
    {
        SharedPreferences preferences = preferences(context);
        preferences.edit().putInt(APP_STARTS, preferences.getInt(APP_STARTS, 0) + 1).apply();
    }

    public boolean evaluate()
    {
        return appStarts() >= minimumAppStarts;
    }

    private int appStarts()
    {
        return preferences(context).getInt(APP_STARTS, 0);
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public String toString()
    {
        return "DefaultRuleEngine{appStarts=" + appStarts() + ", minimumAppStarts=" + minimumAppStarts + "}";
    }
}
