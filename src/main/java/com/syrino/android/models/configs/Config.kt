/*
 * Gathers app-wide settings from build flags, string and color resources, the display and shared
 * preferences. Each value is a lazy property computed on first access and cached for the life of
 * the process, so later changes to resources or the display are not seen. Android resources must
 * be available by then, and for display values the main activity must exist too. @JvmStatic and
 * @JvmName expose these values to Java callers as static getters.
 */
package com.syrino.android.models.configs

import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.syrino.android.BuildConfig
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.models.utils.SharedPrefs
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.utils.MathUtil
import org.apache.commons.lang3.BooleanUtils
import java.util.UUID

@Suppress("unused")
object Config
{
    const val FEED_ITEMS_PER_PAGE = 10
    const val CHEER_COUNT_PER_FETCH = 10

    @JvmStatic
    val isDebug by lazy { BuildConfig.DEBUG }

    @JvmStatic
    @get:JvmName("supportMultipleCommunities")
    val supportMultipleCommunities : Boolean by lazy {
        // BooleanUtils reads words such as true, yes or on, ignoring case.
        BooleanUtils.toBooleanObject(getString(R.string.multiple_communities))
    }

    @JvmStatic
    @get:JvmName("supportBrandedSplashScreen")
    val supportBrandedSplashScreen : Boolean by lazy {
        BooleanUtils.toBooleanObject(getString(R.string.branded_splash_screen))
    }

    @JvmStatic
    val mainColor by lazy {
        ContextCompat.getColor(MBApplication.getContext(), R.color.main_color)
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    val displayMetrics by lazy {
        DisplayMetrics().apply {
            // Reads from the main activity's window manager, so the first access needs that
            // activity to exist. The metrics are then kept as they are and not refreshed on
            // rotation.
            val context = MBApplication.getMainActivity()
            val display = context.windowManager.defaultDisplay

            display.getMetrics(this)
        }
    }

    @JvmStatic
    val screenWidth by lazy {
        // widthPixels and heightPixels follow the orientation at the moment displayMetrics was
        // first read.
        displayMetrics.widthPixels
    }

    @JvmStatic
    val screenWidthMiddle by lazy {
        // Integer division rounds down, so a width of 1081 pixels gives 540.
        screenWidth / 2
    }

    @JvmStatic
    val screenHeight by lazy {
        displayMetrics.heightPixels
    }

    @JvmStatic
    fun getHeightFromRatio(width : Int, aspectRatio : Float) : Int
    {
        return MathUtil.getHeightFromAspectRatio(width, aspectRatio)
    }

    const val FEED_BG_IMAGE_ALPHA = 0.6f

    @JvmStatic
    val serverUrl by lazy {
        MBApplication.getContext().resources.getString(R.string.server_url)
    }

    @JvmStatic
    val linkSchemeProtocol by lazy {
        MBApplication.getContext().resources.getString(R.string.deep_link_scheme_protocol)
    }

    // Reuses the stored id, or creates and stores a new one on first use
    @JvmStatic
    val uuid : String by lazy {
        SharedPrefs.readString(SharedPrefsConfig.PREF_UUID)
            ?: UUID.randomUUID().toString()
                .also { newUuid ->
                    SharedPrefs.commit {
                        putString(SharedPrefsConfig.PREF_UUID, newUuid)
                    }
                }
    }

    @JvmStatic
    val basicAuth : String by lazy {
        StringUtil.getString(R.string.basic_auth)
    }

    @JvmStatic
    val pusherAppKey : String by lazy {
        // The key depends on supportMultipleCommunities, so that flag is resolved first.
        StringUtil.getString(if (supportMultipleCommunities) R.string.pusher_app_key_multicommunity
                             else R.string.pusher_app_key_single_community)
    }

    @JvmStatic
    val linkedInId : String by lazy {
        StringUtil.getString(R.string.linked_in_api_key)
    }

    @JvmStatic
    val linkedInSecret : String by lazy {
        StringUtil.getString(R.string.linked_in_secret_key)
    }
}
