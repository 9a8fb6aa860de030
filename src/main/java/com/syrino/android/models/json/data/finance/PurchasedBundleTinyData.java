package com.syrino.android.models.json.data.finance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A purchase as the purchases lists show it: name, avatars, and whether it is sold outside the app.
 */
public class PurchasedBundleTinyData implements Serializable
{
    public long   id;
    public String name = "";
    @SerializedName("avatar_urls") public List<String> avatarUrls = new ArrayList<>();
    @SerializedName("is_external") public boolean external;
    public String status = "";

    public boolean isPastDue()
    {
        return "past_due".equals(status);
    }
}
