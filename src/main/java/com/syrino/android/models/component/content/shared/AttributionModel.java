package com.syrino.android.models.component.content.shared;

import com.syrino.android.models.component.BaseComponentModel;
import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.json.data.MemberData;
import com.syrino.android.presenters.callbacks.MNConsumer;

/**
 * Who a post or page is from: an avatar, a title and a subtitle (the member's segment), drawn in
 * one of the attribution styles. Written in Java because callers use both the property and the
 * chained setter forms of the style.
 */
public class AttributionModel extends BaseComponentModel<AttributionModel>
{
    private String imageUrl = "";
    private String titleText = "";
    private String subtitleText = "";
    private int style = 10;
    private MNConsumer<AttributionModel> onSubtitleClickListener;

    public static AttributionModel createFromCard(FeedCard card)
    {
        return new AttributionModel().updateFromCard(card);
    }

    public AttributionModel updateFromCard(FeedCard card)
    {
        MemberData member = card.getAttributedUser();
        imageUrl = member.avatarUrl;
        titleText = member.name;
        subtitleText = member.segment.name;
        return this;
    }

    public String getImageUrl() { return imageUrl; }

    public AttributionModel setImageUrl(String url)
    {
        imageUrl = url;
        return this;
    }

    public String getTitleText() { return titleText; }

    public AttributionModel setTitleText(String text)
    {
        titleText = text;
        return this;
    }

    public String getSubtitleText() { return subtitleText; }

    public int getStyle() { return style; }

    public AttributionModel setStyle(int style)
    {
        this.style = style;
        return this;
    }

    public MNConsumer<AttributionModel> getOnSubtitleClickListener() { return onSubtitleClickListener; }

    public AttributionModel setOnSubtitleClickListener(MNConsumer<AttributionModel> listener)
    {
        onSubtitleClickListener = listener;
        return this;
    }
}
