/*
 * Holds what a lesson's action card shows, built by chained setters that each return the same
 * instance. Setting a button text or image turns the button on, and removeButton turns it off
 * without clearing either, so hasButton is the one signal of whether the card has a button.
 * setStateLessonCompleted rewrites the button and subtitle together: the button becomes a check
 * icon, and the subtitle names the next post or says the course is done.
 */
package com.syrino.android.models.component.content.detail;

import androidx.annotation.DrawableRes;

import com.syrino.android.R;
import com.syrino.android.models.component.BaseComponentModel;
import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.models.json.data.PostData;

import static com.syrino.android.extensions.StringKt.getString;
import static com.syrino.android.extensions.StringKt.getStringTemplate;

/**
 * A lesson's action card: title, subtitle, a picture, and a button with a text or an image.
 * Written in Java because callers use both the property and the chained setter forms.
 */
public class ActionCardModel extends BaseComponentModel<ActionCardModel>
{
    private String titleText = "";
    private String subTitleText = "";
    private String buttonText = "";
    private int buttonImage = 0;
    private int pictureResId = 0;
    /**
     * Starts true, so a new card counts as having a button, even with empty text and no image,
     * until removeButton is called.
     */
    private boolean hasButton = true;
    private boolean hasDivider = false;

    /** The course's colours. */
    public ActionCardModel setThemeContext(SpaceInfo space)
    {
        // Hands the space's theme to the base model's theme overload, whose result is returned for
        // chaining.
        return setThemeContext(space.getTheme());
    }

    public String getTitleText() { return titleText; }

    public ActionCardModel setTitleText(String text)
    {
        titleText = text;
        return this;
    }

    public String getSubTitleText() { return subTitleText; }

    public ActionCardModel setSubTitleText(String text)
    {
        subTitleText = text;
        return this;
    }

    public String getButtonText() { return buttonText; }

    public ActionCardModel setButtonText(String text)
    {
        buttonText = text;
        hasButton = true;
        return this;
    }

    public int getButtonImage() { return buttonImage; }

    public ActionCardModel setButtonImage(@DrawableRes int res)
    {
        buttonImage = res;
        hasButton = true;
        return this;
    }

    public int getPictureResId() { return pictureResId; }

    public ActionCardModel setPictureResId(@DrawableRes int res)
    {
        pictureResId = res;
        return this;
    }

    public boolean hasButton() { return hasButton; }

    public ActionCardModel removeButton()
    {
        hasButton = false;
        return this;
    }

    public boolean hasDivider() { return hasDivider; }

    public ActionCardModel setHasDivider(boolean hasDivider)
    {
        this.hasDivider = hasDivider;
        return this;
    }

    /**
     * A completed lesson: a check in place of the button, and what comes next as the subtitle.
     */
    public ActionCardModel setStateLessonCompleted(long courseId, FeedCard card, PostData nextPost)
    {
        // The text is cleared before the image is set, so only the check icon is left;
        // setButtonImage also turns hasButton back on, even after removeButton.
        buttonText = "";
        setButtonImage(R.drawable.check_breakout_circle_24);
        // An empty next post means nothing follows, giving the course-completed line; otherwise
        // the up-next template is filled with the post's title.
        subTitleText = nextPost.isEmpty()
                ? getString(R.string.course_completed)
                : getStringTemplate(R.string.up_next_template, nextPost.title);
        return this;
    }
}
