/*
 * Holds an input field's text together with the title, hint, error, mask, pattern, limit, icons
 * and badge drawn around it. Every String setter turns null into "", so each getHas check only
 * needs isEmpty. Most setters return this for chaining. The String setters of input, title and
 * hint return nothing, so their @StringRes overloads call them and then return this. The pattern
 * is compiled when it is set and only checked later, when isPatternMatch is called.
 */
package com.syrino.android.models.component.generic;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.syrino.android.contexts.MBApplication;
import com.syrino.android.models.component.BaseComponentModel;
import com.syrino.android.models.view.BadgeModel;

import java.util.regex.Pattern;

/**
 * An input field's text and the texts and options around it: title, hint, error, badge, icons,
 * input mask (as the input mask library writes them), pattern and length limit.
 */
public class EditModel extends BaseComponentModel<EditModel>
{
    /**
     * Never null, because setInputText and clearInputText only store non-null strings, so
     * getHasInputText cannot fail on it.
     */
    private String inputText = "";
    private String titleText = "";
    private String hintText = "";
    private String errorText = "";
    private String inputMask = "";
    /**
     * Null means no rule: setPattern(null) clears it, and isPatternMatch then accepts any text.
     */
    private Pattern pattern;
    /**
     * Only values above 0 count as a limit, so 0 or a negative number means none.
     */
    private int inputLimit = 0;
    private boolean showInputLimit = false;
    /**
     * Here and for the right icon, 0 means no icon, as getHasLeftIcon and getHasRightIcon check.
     */
    private int leftIconResId = 0;
    private int rightIconResId = 0;
    private BadgeModel badge;

    private static String string(@StringRes int res)
    {
        return MBApplication.getContext().getString(res);
    }

    //region Input
    public String getInputText()
    {
        return inputText;
    }

    /**
     * Returns nothing, so it cannot be chained like most other setters.
     */
    public void setInputText(String text)
    {
        inputText = text != null ? text : "";
    }

    public boolean getHasInputText()
    {
        return !inputText.isEmpty();
    }

    public EditModel clearInputText()
    {
        inputText = "";
        return this;
    }
    //endregion

    //region Texts
    public String getTitleText()
    {
        return titleText;
    }

    public void setTitleText(String text)
    {
        titleText = text != null ? text : "";
    }

    /**
     * Resolves the resource, stores it through the String setter, then returns this so callers can
     * keep chaining.
     */
    public EditModel setTitleText(@StringRes int res)
    {
        setTitleText(string(res));
        return this;
    }

    public boolean getHasTitleText()
    {
        return !titleText.isEmpty();
    }

    public String getHintText()
    {
        return hintText;
    }

    public void setHintText(String text)
    {
        hintText = text != null ? text : "";
    }

    public EditModel setHintText(@StringRes int res)
    {
        setHintText(string(res));
        return this;
    }

    public boolean getHasHintText()
    {
        return !hintText.isEmpty();
    }

    public String getErrorText()
    {
        return errorText;
    }

    public EditModel setErrorText(String text)
    {
        errorText = text != null ? text : "";
        return this;
    }

    public EditModel setErrorText(@StringRes int res)
    {
        return setErrorText(string(res));
    }

    public boolean getHasErrorText()
    {
        return !errorText.isEmpty();
    }

    public EditModel clearErrorText()
    {
        errorText = "";
        return this;
    }
    //endregion

    //region Mask, pattern and limit
    public String getInputMask()
    {
        return inputMask;
    }

    public EditModel setInputMask(String mask)
    {
        inputMask = mask != null ? mask : "";
        return this;
    }

    public boolean getHasInputMask()
    {
        return !inputMask.isEmpty();
    }

    public EditModel setPattern(String regex)
    {
        // Pattern.compile throws PatternSyntaxException on an invalid regex, so a bad pattern
        // fails here and not later while the user types.
        pattern = regex != null ? Pattern.compile(regex) : null;
        return this;
    }

    public boolean getHasPattern()
    {
        return pattern != null;
    }

    /** The whole text must match the pattern. */
    public boolean isPatternMatch(String text)
    {
        // The check uses matches(), not find(). For example, the regex \d{3} accepts "123" but
        // rejects "1234" and "a123".
        return pattern == null || pattern.matcher(text).matches();
    }

    public int getInputLimit()
    {
        return inputLimit;
    }

    public EditModel setInputLimit(int limit)
    {
        // Stored as given; getHasInputLimit decides whether it counts.
        inputLimit = limit;
        return this;
    }

    public boolean getHasInputLimit()
    {
        return inputLimit > 0;
    }

    /** The remaining-characters counter shows only with a limit. */
    public boolean getShowInputLimit()
    {
        // Both flags must hold. For example, setShowInputLimit(true) with a limit of 0 still
        // returns false here.
        return showInputLimit && getHasInputLimit();
    }

    public EditModel setShowInputLimit(boolean show)
    {
        showInputLimit = show;
        return this;
    }
    //endregion

    //region Icons and badge
    public int getLeftIconResId()
    {
        return leftIconResId;
    }

    public EditModel setLeftIconResId(@DrawableRes int res)
    {
        leftIconResId = res;
        return this;
    }

    public boolean getHasLeftIcon()
    {
        return leftIconResId != 0;
    }

    public int getRightIconResId()
    {
        return rightIconResId;
    }

    public EditModel setRightIconResId(@DrawableRes int res)
    {
        rightIconResId = res;
        return this;
    }

    public boolean getHasRightIcon()
    {
        return rightIconResId != 0;
    }

    public BadgeModel getBadge()
    {
        return badge;
    }

    public EditModel setBadge(BadgeModel badge)
    {
        // Null removes the badge, as getHasBadge checks.
        this.badge = badge;
        return this;
    }

    public boolean getHasBadge()
    {
        return badge != null;
    }
    //endregion
}
