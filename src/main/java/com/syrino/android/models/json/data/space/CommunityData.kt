/*
 * Adds network-wide settings to the shared space fields, and Gson maps each snake_case key to its
 * field. Every field starts with a non-null default, so a key missing from the JSON leaves an
 * empty string, an empty collection, false or a fresh EnabledFeatures.
 */
package com.syrino.android.models.json.data.space

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A network: a space with its own features, silo names, payment and sign-in settings.
 */
class CommunityData : SpaceData()
{
    @SerializedName("background_image_banner_fixed_ratio_url") @JvmField var backgroundImageBannerFixedRatioUrl: String = ""
    @SerializedName("background_image_banner_url") @JvmField var backgroundImageBannerUrl: String = ""
    @SerializedName("brand_banner_on_color_url") @JvmField var brandBannerOnColorUrl: String = ""
    @SerializedName("enabled_features") @JvmField var enabledFeatures: EnabledFeatures = EnabledFeatures()
    @SerializedName("content_types") @JvmField var contentTypes: List<String> = emptyList()
    @SerializedName("feature_ids") @JvmField var featureIds: MutableList<Int> = mutableListOf()
    /**
     * If a value has the form "Instructor|Instructors|Instructors'", StringUtil.getSiloPart with
     * PLURAL gives "Instructors". A value without '|' gives the whole string for any part.
     */
    @SerializedName("silo_names") @JvmField var siloNames: MutableMap<String, String> = mutableMapOf()
    @SerializedName("presence_channel_name") @JvmField var presenceChannelName: String = ""
    @SerializedName("manage_zoom_url") @JvmField var manageZoomUrl: String = ""
    @SerializedName("is_sso") @JvmField var sso: Boolean = false
    @SerializedName("sso_mini_bio_locked") @JvmField var ssoMiniBioLocked: Boolean = false
    @SerializedName("sso_avatar_locked") @JvmField var ssoAvatarLocked: Boolean = false
    @SerializedName("has_bundles") @JvmField var hasBundles: Boolean = false
    @SerializedName("can_purchase_digital_plans") @JvmField var canPurchaseDigitalPlans: Boolean = false
    @SerializedName("billing_address_required") @JvmField var billingAddressRequired: Boolean = false
    @SerializedName("location_enabled") @JvmField var locationEnabled: Boolean = false
    @SerializedName("terms_url") @JvmField var termsUrl: String = ""
    @SerializedName("privacy_url") @JvmField var privacyUrl: String = ""

    /**
     * Serializable like its outer class, because Java serialization of a CommunityData has to
     * write this field too.
     */
    class EnabledFeatures : Serializable
    {
        @SerializedName("advanced_branding") @JvmField var advancedBranding: Boolean = false
    }
}
