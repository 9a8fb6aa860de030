package com.syrino.android.presenters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.space.CommunityData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber
import java.net.HttpURLConnection

/**
 * The signed-in session: the network the app is on, the user, and the tokens that sign every
 * call (the app token from the config; one user token per network, kept in SharedPrefs).
 *
 * States: 1 a stored session waits for restore, 2 the app's authorization was rejected, 10 no
 * network to restore, 11 the user must sign in (again), 100 signed in.
 */
object AppSession
{
    @JvmStatic
    var currentState = 0
        private set
    @JvmStatic
    var currentNetwork: Community? = null
        private set(value)
        {
            field = value
            signRequests()
        }

    // Also read by AuthUtil for Pusher's channel auth.
    internal val appToken: String?
        get() = SharedPrefUtil.getString(SharedPrefsConfig.PREF_APP_TOKEN, "").ifEmpty { null }
    internal val userToken: String?
        get() = currentNetwork?.let { userTokens()[it.id.toString()] }

    @JvmStatic
    fun isLoggedIn() = currentState == 100

    @JvmStatic
    fun hasUserToken() = userToken != null

    @JvmStatic
    fun hasUserToken(networkId: Long) = userTokens().containsKey(networkId.toString())

    /** Picks the network (the last one used, else the primary) and tells whether a restore is due. */
    @JvmStatic
    fun initialize(primaryNetwork: Community?)
    {
        val lastNetworkId = SharedPrefUtil.getLong(SharedPrefsConfig.PREF_CURRENT_COMMUNITY_ID, -1)
        currentNetwork = if (AppConfig.hasSavedNetwork(lastNetworkId)) AppConfig.getSavedNetwork(lastNetworkId) else primaryNetwork
        val token = AppConfig.appToken
        if (token == null) SharedPrefUtil.removeValue(SharedPrefsConfig.PREF_APP_TOKEN)
        else SharedPrefUtil.putString(SharedPrefsConfig.PREF_APP_TOKEN, token)
        signRequests()
        changeState(when
        {
            token == null -> 2
            currentNetwork == null -> 10
            hasUserToken() -> 1
            else -> 11
        })
    }

    /** Checks the stored user token with the server: 100 when it holds, 11 when it expired. */
    @JvmStatic
    fun restore(handler: SubscriptionHandler, onResult: MNConsumer<AppSessionResult>)
    {
        fetchSession(handler, MNConsumer { result ->
            if (!result.isSuccess && result.originalError.isStatus(HttpURLConnection.HTTP_UNAUTHORIZED))
            {
                Timber.d("Stored session expired")
                removeUserToken(currentNetwork!!.id)
                changeState(11)
            }
            else if (!result.isSuccess && result.originalError.isStatus(HttpURLConnection.HTTP_NOT_FOUND))
            {
                changeState(10)
            }
            MNCallback.safeInvoke(onResult, result)
        })
    }

    /** Refreshes the network and the user from the server. */
    @JvmStatic
    fun synchronize(handler: SubscriptionHandler, onResult: MNConsumer<AppSessionResult>) = fetchSession(handler, onResult)

    /** Switches to a saved network whose user token is kept; error 40 when that session is gone. */
    @JvmStatic
    fun activateSession(handler: SubscriptionHandler, networkId: Long, onResult: MNConsumer<AppSessionResult>)
    {
        val previous = currentNetwork
        currentNetwork = AppConfig.getSavedNetwork(networkId)
        fetchSession(handler, MNConsumer { result ->
            if (result.isSuccess)
            {
                MNCallback.safeInvoke(onResult, result)
                return@MNConsumer
            }
            if (result.originalError.isStatus(HttpURLConnection.HTTP_UNAUTHORIZED)) removeUserToken(networkId)
            currentNetwork = previous
            MNCallback.safeInvoke(onResult, AppSessionResult(if (result.originalError.isStatus(HttpURLConnection.HTTP_UNAUTHORIZED)) 40 else 1,
                                                             result.originalError))
        })
    }

    /** Fetches a network for onboarding to sign in to. */
    @JvmStatic
    fun setIntermediateNetwork(handler: SubscriptionHandler, networkId: Long, onResult: MNConsumer<AppSessionResult>)
    {
        NetworkPresenter.getNetwork(handler, networkId,
                                    MNConsumer<CommunityData> { setIntermediateNetwork(Community(it)); MNCallback.safeInvoke(onResult, AppSessionResult.SUCCESS) },
                                    MNConsumer { MNCallback.safeInvoke(onResult, AppSessionResult(1, it)) })
    }

    /** The network that onboarding signs in to: the session leaves the signed-in state. */
    @JvmStatic
    fun setIntermediateNetwork(network: Community?)
    {
        currentNetwork = network
        Community.setIntermediate(network?.data)
        changeState(if (network == null) 10 else 11)
    }

    /** Starts the session that sign-in returned: its token is kept for the network. */
    @JvmStatic
    fun startSession(token: String, network: CommunityData, user: UserData)
    {
        userTokens().also { it[network.id.toString()] = token }.let { saveUserTokens(it) }
        onSessionFetched(SessionData(network, user))
    }

    /** Signs out: with [remote], the server ends the session too; the token is dropped either way. */
    @JvmStatic
    fun terminateSession(handler: SubscriptionHandler, remote: Boolean, onResult: MNConsumer<AppSessionResult>)
    {
        if (!remote)
        {
            endSession()
            MNCallback.safeInvoke(onResult, AppSessionResult.SUCCESS)
            return
        }
        NetworkPresenter.request(handler, "DELETE", "session", null, Any::class.java,
                                 MNConsumer<Any> { endSession(); MNCallback.safeInvoke(onResult, AppSessionResult.SUCCESS) },
                                 MNConsumer { MNCallback.safeInvoke(onResult, AppSessionResult(1, it)) }, false)
    }

    /** Leaves the network: the server removes the member, then the session ends. */
    @JvmStatic
    fun terminateAccount(handler: SubscriptionHandler, onResult: MNConsumer<AppSessionResult>)
    {
        NetworkPresenter.request(handler, "DELETE", "me", null, Any::class.java,
                                 MNConsumer<Any> { endSession(); MNCallback.safeInvoke(onResult, AppSessionResult.SUCCESS) },
                                 MNConsumer { MNCallback.safeInvoke(onResult, AppSessionResult(1, it)) }, false)
    }

    private fun fetchSession(handler: SubscriptionHandler, onResult: MNConsumer<AppSessionResult>)
    {
        NetworkPresenter.request(handler, "GET", "session", null, SessionData::class.java,
                                 MNConsumer<SessionData> { onSessionFetched(it); MNCallback.safeInvoke(onResult, AppSessionResult.SUCCESS) },
                                 MNConsumer { MNCallback.safeInvoke(onResult, AppSessionResult(1, it)) }, false)
    }

    private fun onSessionFetched(session: SessionData)
    {
        Community.setCurrent(session.network)
        Community.setIntermediate(null)
        currentNetwork = Community.current()
        User.setCurrent(session.user)
        SharedPrefUtil.putLong(SharedPrefsConfig.PREF_CURRENT_COMMUNITY_ID, session.network.id)
        changeState(100)
    }

    private fun endSession()
    {
        currentNetwork?.let { removeUserToken(it.id) }
        User.setCurrent(null)
        changeState(11)
    }

    private fun userTokens(): MutableMap<String, String> =
        Gson().fromJson(SharedPrefUtil.getString(SharedPrefsConfig.PREF_USER_TOKEN, "{}"),
                               object : TypeToken<MutableMap<String, String>>() {}.type)

    private fun saveUserTokens(tokens: Map<String, String>)
    {
        SharedPrefUtil.putString(SharedPrefsConfig.PREF_USER_TOKEN, Gson().toJson(tokens))
        signRequests()
    }

    /** Every backend call is signed with the app token and the current network's user token. */
    private fun signRequests()
    {
        NetworkPresenter.appToken = appToken
        NetworkPresenter.userToken = userToken
    }

    private fun removeUserToken(networkId: Long) = saveUserTokens(userTokens().apply { remove(networkId.toString()) })

    private fun changeState(state: Int)
    {
        Timber.d("Session State: $currentState --> $state")
        currentState = state
    }

    private class SessionData(val network: CommunityData, val user: UserData)
}
