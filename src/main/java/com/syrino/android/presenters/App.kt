/*
 * Drives the application's lifecycle as one global state machine, covering first-time setup,
 * splash boot, reboot, error and failure screens, session validation, launching the main screen,
 * general refresh, community switching, sign-out and leaving. Most public entry points start an
 * asynchronous chain. A fetch or session call hands its result to a private continuation, which
 * routes to the next step, an onboarding flow or an error screen, and reports back through the
 * caller's consumer. Every step records progress through changeState into the shared currentState.
 * Most error entry points check that value first, so once the app is in the error or failed state
 * the later ones return without acting. The expected order is initialize, then beginBoot, then
 * continueBoot from the splash screen; launchAppCore and refresh depend on the session and state
 * those leave behind.
 */
package com.syrino.android.presenters

import android.content.Intent
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.models.configs.Config
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.constants.AppState
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.impressions.ImpressionsTracker
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.time.DateTimeFormat
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.ChainedExecutor
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.presenters.utils.RxUtil
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.utils.ZoomHandler
import com.syrino.android.views.component.generic.HtmlComponent
import com.syrino.android.views.dialogs.SignedOutDialog
import com.syrino.android.views.fragments.MainFragment
import com.syrino.android.views.fragments.bootstrap.SplashFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.fragments.onboarding.OnboardingNavigator
import com.syrino.android.views.fragments.payment.ExpiredSubscriptionPopup
import com.syrino.android.views.fragments.utility.ErrorFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import net.mediavrog.irr.DefaultRuleEngine
import org.apache.commons.lang3.StringUtils
import timber.log.Timber
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

object App {
  //region Attributes
  // States: 1 initialized, 2 config fetched, 3 booting, 20 pre-normal, 100 normal, 888 error, 999 failed
  @JvmStatic
  var currentState = AppState.NONE
      /**
       * The setter is private, so every change goes through changeState and each transition is
       * logged.
       */
      private set

  /**
   * Each of these flags reads currentState on every access, so it reflects the latest changeState
   * rather than a value captured earlier.
   */
  @JvmStatic
  val isPreNormalState: Boolean
    get() = currentState == AppState.PRE_NORMAL
  @JvmStatic
  val isNormalState: Boolean
    get() = currentState == AppState.NORMAL
  @JvmStatic
  val isErrorState: Boolean
    get() = currentState == AppState.ERROR
  @JvmStatic
  val isFailedState: Boolean
    get() = currentState == AppState.FAILED
  //endregion

  @JvmStatic
  fun initialize() {
    Timber.d("Initializing Application...")

    // Housekeeping runs before AppModel initialization: stale preference fields are retired, the
    // web component's cache and cookies are cleared, and the boot delta is recorded in TimeKeeper.
    Timber.d("Initial Housekeeping...")
    SharedPrefUtil.deprecateUnusedFields()
    HtmlComponent.clearCacheAndCookies()
    TimeKeeper.getInstance().markSystemBootDelta()

    Timber.d("Global Model Initialization...")
    AppModel.getInstance().initialize()

    Timber.d("Initialization Complete!")

    // The state leaves NONE only here. refresh accepts neither NONE nor INITIALIZED, so it cannot
    // run until the state has reached booting or a later state it accepts.
    changeState(AppState.INITIALIZED)
  }

  /**
   * Only shows the splash screen. No config or session work starts here; that begins in
   * continueBoot, which expects the splash to be the current screen.
   */
  @JvmStatic
  fun beginBoot() {

    Timber.d("Launching Splash Screen...")

    OnboardingNavigator.flow(10)
      .splash(false)
      .show()
  }

  @JvmStatic
  fun continueBoot(handler: SubscriptionHandler,
                   onResult: MNConsumer<Boolean>,
                   transitionDelay: Long) {
    // A wrong screen is only logged, and boot carries on regardless.
    if (FragmentNavigator.getCurrentFragmentNonDialog() !is SplashFragment) {

      Timber.w("Continue Boot invoked from unexpected UI: "
               + FragmentNavigator.getCurrentFragmentNonDialog())
    }

    // Captured before the config fetch, so the minimum splash wait in runAfterMinimumBoot includes
    // the config and session round trips.
    val bootStartTime = System.currentTimeMillis()

    Timber.d("Starting Boot Initialization (Time: $bootStartTime)...")

    AppConfig.fetch(handler) { onBootConfigFetched(handler, onResult, transitionDelay, bootStartTime, it) }
  }

  /**
   * The consumer named moveToDebugMode here is the onResult passed to continueBoot, and
   * minimumSplashTime is its transitionDelay. The consumer gets true on the paths that carry boot
   * forward and false on every failure route.
   */
  private fun onBootConfigFetched(subHandler: SubscriptionHandler,
                                  moveToDebugMode: MNConsumer<Boolean>,
                                  minimumSplashTime: Long,
                                  bootStartTime: Long,
                                  configResult: AppConfigResult) {

    if (configResult.isSuccess) {

      // FCM, Zoom and the impressions tracker start only after a successful config fetch and
      // before the session is built from the primary network; a failed fetch skips all of them.
      changeState(AppState.CONFIGURED)

      Timber.d("Initializing FCM Token...")
      MBApplication.getMainActivity().initializeFCM()

      Timber.d("Initializing Zoom")
      ZoomHandler.initialize(MBApplication.getMainActivity())

      Timber.d("Initializing Impression Tracker...")
      ImpressionsTracker.getInstance().resume()

      Timber.d("Initializing App Session...")
      AppSession.initialize(AppConfig.primaryNetwork)

      // The session code read right after AppSession.initialize picks the route. Code 1 needs an
      // asynchronous restore first, code 2 is logged as authorization rejected and ends boot, and
      // any other code goes straight to continueSessionBoot, which reads the code again.
      when (AppSession.currentState) {
        1 -> {

          Timber.d("Restoring Session...")
          AppSession.restore(subHandler) { onBootSessionRestored(moveToDebugMode, minimumSplashTime, bootStartTime, it) }
        }
        2 -> {

          Timber.e("Session Refreshed Failed: Application Authorization Rejected!")

          MNCallback.safeInvoke(moveToDebugMode, false)

          beginTerminalFailure()
        }
        else -> {

          // true is reported before continueSessionBoot runs, so the caller hears success even
          // when that step then lands on terminal failure or onboarding.
          MNCallback.safeInvoke(moveToDebugMode, true)

          continueSessionBoot(false, minimumSplashTime, bootStartTime)
        }
      }
    } else {

      Timber.e("Boot Sequence Failure. Configuration Error Code: ${configResult.errorCode}")

      MNCallback.safeInvoke(moveToDebugMode, false)

      // Config error 2 shows the connection-lost screen, 10 shows the upgrade screen with the
      // server's boot message, and any other code shows the terminal failure screen.
      when (configResult.errorCode) {
        2 -> beginConnectionLost()
        10 -> beginUpgradeRequired(AppConfig.bootMessage)
        else -> beginTerminalFailure()
      }
    }
  }

  /**
   * The restore result is not inspected. true is always reported, and continueSessionBoot decides
   * the next step from the session code left after the restore.
   */
  private fun onBootSessionRestored(moveToDebugMode: MNConsumer<Boolean>,
                                    minimumSplashTime: Long,
                                    bootStartTime: Long,
                                    result: AppSessionResult) {
    Timber.d("Session Refresh Complete. Concluding Boot Sequence...")

    MNCallback.safeInvoke(moveToDebugMode, true)

    // false marks a boot rather than a reboot. Later that picks beginLaunch over beginRelaunch and
    // makes launchAppCore treat this as an initial launch.
    continueSessionBoot(false, minimumSplashTime, bootStartTime)
  }

  /**
   * Repeats the config and session steps without the splash and without starting FCM, Zoom or
   * impressions. showError defaults to true, and JvmOverloads lets Java callers omit it.
   */
  @JvmStatic
  @JvmOverloads
  fun reboot(handler: SubscriptionHandler,
             onResult: MNConsumer<Boolean>,
             showError: Boolean = true) {

    AppConfig.fetch(handler) { onRebootConfigFetched(handler, onResult, showError, it) }
  }

  private fun onRebootConfigFetched(subHandler: SubscriptionHandler,
                                    moveToDebugMode: MNConsumer<Boolean>,
                                    isGracefullyFail: Boolean,
                                    configResult: AppConfigResult) {

    if (configResult.isSuccess) {

      changeState(AppState.CONFIGURED)

      Timber.d("Re-Initializing App Session...")
      AppSession.initialize(AppConfig.primaryNetwork)

      when (AppSession.currentState) {
        1 -> {

          Timber.d("Restoring Session...")
          AppSession.restore(subHandler) { onRebootSessionRestored(moveToDebugMode, it) }
        }
        2 -> {

          Timber.e("Reboot: Application Authorization Rejected!")

          MNCallback.safeInvoke(moveToDebugMode, false)

          beginTerminalFailure()
        }
        else -> {

          MNCallback.safeInvoke(moveToDebugMode, true)

          // Reboot passes no splash timing, so runAfterMinimumBoot sees a start time of 0 and a
          // minimum of 0 and never delays.
          continueSessionBoot(true)
        }
      }
    } else {

      // A failed reboot leaves currentState as it was; only a successful fetch moves it to
      // configured.
      Timber.e("Reboot Failure. Configuration Error Code: ${configResult.errorCode}")

      // With showError set, the false result waits until the user dismisses the error dialog;
      // otherwise false is reported at once and nothing is shown.
      if (isGracefullyFail) {
        DialogUtil.showError(configResult.originalError) { onRebootFailed(moveToDebugMode) }
      } else {
        MNCallback.safeInvoke(moveToDebugMode, false)
      }
    }
  }

  /**
   * As in boot, the restore result is ignored and the session code decides the next step.
   */
  private fun onRebootSessionRestored(moveToDebugMode: MNConsumer<Boolean>, result: AppSessionResult) {
    Timber.d("Session Restore Complete. Concluding Reboot Sequence...")

    MNCallback.safeInvoke(moveToDebugMode, true)

    continueSessionBoot(true)

  }

  private fun onRebootFailed(moveToDebugMode: MNConsumer<Boolean>) {
    MNCallback.safeInvoke(moveToDebugMode, false)
  }

  /**
   * Acts at most once until the state leaves error or failed; a repeated call returns without
   * calling either onSuccess or onError.
   */
  @JvmStatic
  fun beginSessionExpired(handler: SubscriptionHandler,
                          error: CommandError,
                          onSuccess: MNAction,
                          onError: MNConsumer<CommandError>) {
    Timber.d("Beginning Expired Session Resolution...")

    if (isEqualAny(currentState, AppState.ERROR, AppState.FAILED)) {

      Timber.w("Already in an error or failed state!")

      return
    }

    // The error state is set before the token check, so even the early return below leaves the app
    // in error until refresh or launchAppCore changes it.
    changeState(AppState.ERROR)

    if (!AppSession.hasUserToken()) {

      Timber.d("Missing User Token. Bubbling Error Up.")

      MNCallback.safeInvoke(onError, error)

      return
    }

    // The flow continues only when the signed-out dialog is dismissed; the dismiss Intent is
    // passed along but not used.
    val dialog = SignedOutDialog()
    dialog.addOnDismissListener { intent -> onSignedOutDialogDismissed(handler, onSuccess, intent) }
    FragmentNavigator.showDialog(dialog)
  }

  private fun onSignedOutDialogDismissed(subHandler: SubscriptionHandler,
                                         onSuccess: MNAction,
                                         intent: Intent?) {

    MBApplication.getMainActivity().closeDrawer(true)

    Timber.d("Cleaning up expired session...")
    AppSession.terminateSession(subHandler, false) { onExpiredSessionTerminated(onSuccess, it) }
  }

  /**
   * The termination result is not checked. Loading dialogs close, onSuccess runs and sign-in for
   * the previous network starts whatever the outcome.
   */
  private fun onExpiredSessionTerminated(onSuccess: MNAction, result: AppSessionResult) {
    AppUtil.closeGlobalLoadingDialogs()

    MNCallback.safeInvoke(onSuccess)

    Onboarding.beginSignInPreviousNetwork()
  }

  /**
   * Turns an HTTP 402 error that carries a space id into one of two paths. For the current
   * community it refreshes the community and user and starts payment onboarding; for another space
   * it fetches that space and shows the expired-subscription popup. Each failure passes the
   * original error to onError, while the refresh or fetch error is only logged.
   */
  @JvmStatic
  fun beginPaymentResolution(handler: SubscriptionHandler,
                             error: CommandError,
                             onSuccess: MNAction,
                             onError: MNConsumer<CommandError>) {
    Timber.d("Beginning Payment Resolution...")

    // This is the same one-shot guard as the other error flows, written with the literal codes 888
    // and 999, which the state list at the top names as error and failed.
    if (isEqualAny(currentState, 888, 999)) {

      Timber.w("Payment Resolution Failed: Already in an error or failed state!")

      return
    }

    // The state is set before the checks below, so the other guarded error flows stay blocked even
    // when one of those checks bails out.
    changeState(888)

    if (!error.isStatus(HttpURLConnection.HTTP_PAYMENT_REQUIRED)) {

      Timber.w("Payment Resolution Failed: The error isn't an HTTP 402: "
               + "${error.status} (${error.message})")

      MNCallback.safeInvoke(onError, error)

      return
    }

    // -1 is passed as the default and treated as no id found, so a message without a parsable id
    // ends the flow at the next check.
    val spaceId = error.parseLongFromMessage(-1)

    if (spaceId == -1L) {

      Timber.w("Payment Resolution Failed: Space ID missing from the provided error: "
               + error.message)

      MNCallback.safeInvoke(onError, error)

      return
    }

    if (!Community.hasCurrent()) {

      Timber.w("Payment Resolution Failed: Current network required: " + error.message)

      MNCallback.safeInvoke(onError, error)

      return
    }

    // Example: with current community 42, a 402 naming 42 refreshes the community, then the user,
    // then opens payment recovery; a 402 naming 57 fetches space 57 instead.
    if (Community.current().id.equals(spaceId)) {
      Timber.d("Starting Payment Resolution for Network $spaceId")

      Community.current()
        .refresh(handler,
                 { refreshUserForPayment(handler, onSuccess, onError, error) },
                 { onPaymentNetworkFailed(onError, error, it) })
    } else {
      Timber.d("Starting Payment Resolution for Space $spaceId")

      NetworkPresenter.getSpace(handler,
                                spaceId,
                                null,
                                null,
                                { onPaymentSpaceFetched(handler, onSuccess, onError, error, it) },
                                { onPaymentSpaceFailed(onError, error, it) })
    }
  }

  /**
   * This is the second link of the same-community path and is reached only after the community
   * refresh succeeds.
   */
  private fun refreshUserForPayment(subHandler: SubscriptionHandler,
                                    onSuccess: MNAction,
                                    onError: MNConsumer<CommandError>,
                                    error: CommandError) {
    User.current()
      .refresh(subHandler, { onPaymentRecoveryReady(onSuccess) }, { onPaymentUserRefreshFailed(onError, error, it) })
  }

  private fun onPaymentRecoveryReady(onSuccess: MNAction) {
    Timber.d("Network and User Refresh Complete. Starting Payment Onboarding...")

    AppUtil.closeGlobalLoadingDialogs()

    MNCallback.safeInvoke(onSuccess)

    Onboarding.beginPaymentRecovery()
  }

  private fun onPaymentUserRefreshFailed(onError: MNConsumer<CommandError>,
                                         error: CommandError,
                                         userError: CommandError) {
    Timber.w("Payment Resolution Failed: User Fetch Failed: " + userError.message)

    MNCallback.safeInvoke(onError, error)
  }

  private fun onPaymentNetworkFailed(onError: MNConsumer<CommandError>,
                                     error: CommandError,
                                     networkError: CommandError) {

    Timber.w("Payment Resolution Failed: Network Fetch Failed: " + networkError.message)

    MNCallback.safeInvoke(onError, error)
  }

  private fun onPaymentSpaceFetched(subHandler: SubscriptionHandler,
                                    onSuccess: MNAction,
                                    onError: MNConsumer<CommandError>,
                                    error: CommandError,
                                    spaceData: SearchResultData) {

    User.current()
      .refresh(subHandler, { onPaymentSpaceRefreshed(onSuccess, spaceData) }, { onPaymentSpaceUserRefreshFailed(onError, error, it) })
  }

  /**
   * Here onSuccess runs before the loading dialogs close, the reverse of onPaymentRecoveryReady.
   * The popup is built from the fetched space, not from the current community.
   */
  private fun onPaymentSpaceRefreshed(onSuccess: MNAction, spaceData: SearchResultData) {
    Timber.d("Space and User Refresh Complete. Showing Expired Subscription...")

    MNCallback.safeInvoke(onSuccess)

    AppUtil.closeGlobalLoadingDialogs()

    FragmentNavigator.showFragment(ExpiredSubscriptionPopup.create(SpaceInfo(spaceData)))
  }

  private fun onPaymentSpaceUserRefreshFailed(onError: MNConsumer<CommandError>,
                                              error: CommandError,
                                              userError: CommandError) {

    Timber.w("Payment Resolution Failed: User Fetch Failed: " + userError.message)

    MNCallback.safeInvoke(onError, error)
  }

  private fun onPaymentSpaceFailed(onError: MNConsumer<CommandError>,
                                   error: CommandError,
                                   spaceError: CommandError) {
    Timber.w("Payment Resolution Failed: Space Fetch Failed: " + spaceError.message)

    MNCallback.safeInvoke(onError, error)

  }

  /**
   * Unlike the other error screens, the message may need a network fetch first, so the state moves
   * to error before that fetch starts.
   */
  @JvmStatic
  fun beginMaintenance(handler: SubscriptionHandler) {
    Timber.d("Launching Maintenance Message...")

    if (isEqualAny(currentState, AppState.ERROR, AppState.FAILED)) {
      Timber.w("Already in an error or failed state!")

      return
    }

    changeState(AppState.ERROR)

    val onMessageFetched = MNConsumer { maintenanceMessage: String -> showMaintenanceMessage(maintenanceMessage) }

    // With no URL configured, an empty message goes straight through, and showMaintenanceMessage
    // replaces any blank text with the bundled maintenance string.
    if (AppConfig.hasMaintenanceMessageUrl) {
      NetworkPresenter.getMaintenanceMessage(handler, AppConfig.maintenanceMessageUrl, onMessageFetched)
    } else {
      onMessageFetched.accept("")
    }
  }

  private fun showMaintenanceMessage(maintenanceMessage: String) {
    AppUtil.closeGlobalLoadingDialogs()

    FragmentNavigator.showFragment(ErrorFragment.create(if (StringUtils.isNotBlank(maintenanceMessage)) {
      maintenanceMessage
    } else {
      getString(R.string.error_maintenance)
    }, 2))
  }

  /**
   * This is the only guarded flow that moves to failed rather than error. refresh rejects failed,
   * so it cannot clear this state the way it clears error.
   */
  @JvmStatic
  fun beginUpgradeRequired(message: String) {
    Timber.d("Launching Upgrade Required Message...")

    if (isEqualAny(currentState, AppState.ERROR, AppState.FAILED)) {
      Timber.w("Already in an error or failed state!")

      return
    }

    changeState(AppState.FAILED)

    AppUtil.closeGlobalLoadingDialogs()

    FragmentNavigator.showFragment(ErrorFragment.create(message, 3), true)
  }

  /**
   * Shows the bundled connection message; the state stays error until refresh or launchAppCore
   * changes it.
   */
  @JvmStatic
  fun beginConnectionLost() {
    Timber.d("Launching Connection Lost Message...")

    if (isEqualAny(currentState, AppState.ERROR, AppState.FAILED)) {
      Timber.w("Already in an error or failed state!")

      return
    }

    changeState(AppState.ERROR)

    AppUtil.closeGlobalLoadingDialogs()

    FragmentNavigator.showFragment(ErrorFragment.create(getString(R.string.error_connection),
                                                        2), true)
  }

  /**
   * A blank message, which is the default, falls back to the restart-app text; JvmOverloads gives
   * Java callers a no-argument form.
   */
  @JvmStatic
  @JvmOverloads
  fun beginTerminalFailure(message: String = "") {
    Timber.d("Launching Terminal Failure Message...")

    if (isEqualAny(currentState, AppState.ERROR, AppState.FAILED)) {
      Timber.w("Already in an error or failed state!")

      return
    }

    changeState(AppState.ERROR)

    AppUtil.closeGlobalLoadingDialogs()

    FragmentNavigator.showFragment(ErrorFragment.create(if (message.isBlank()) {
      getString(R.string.error_restart_app)
    } else {
      message
    }, 2), true)
  }

  /**
   * Unlike the other flows it has no state guard. It sets failed, closes loading dialogs, finishes
   * the main activity and ends the process with status 1.
   */
  @JvmStatic
  fun beginCrash(exception: Throwable) {
    Timber.e("============================")
    Timber.e(" APPLICATION CRASH DETECTED ")
    Timber.e("============================")
    Timber.e(exception)

    changeState(AppState.FAILED)

    AppUtil.closeGlobalLoadingDialogs()

    MBApplication.getMainActivity().finish()
    exitProcess(1)
  }

  /**
   * Checks run in a fixed order and the first match wins. Each problem starts its own onboarding
   * flow and reports false; only a member who passes all four checks gets true. Example: a removed
   * and banned user on a paid community skips the removed check, which needs an unpaid community,
   * and lands in the banned flow.
   */
  @JvmStatic
  fun beginSessionValidation(onResult: MNConsumer<Boolean>) {
    Timber.d("Beginning Session Validation...")

    if (User.current().isRemoved && !Community.current().isPaid) {

      Timber.d("Account Removed: Beginning Account Removed Flow...")

      Onboarding.beginAccountRemoved()

      MNCallback.safeInvoke(onResult, false)
    } else if (User.current().isBanned) {
      Timber.d("Account Banned: Beginning Account Banned Flow...")

      Onboarding.beginAccountBanned()

      MNCallback.safeInvoke(onResult, false)
    } else if (User.current().needsToPay && Community.current().isPaid) {

      Timber.d("Payment Lapsed: Beginning Payment Recovery Flow...")

      OnboardingNavigator.flow(Onboarding.getCurrentFlowOrDefault(10))
        .planSelectionRecovery()
        .show()

      MNCallback.safeInvoke(onResult, false)
    } else if (!User.current().isMember) {
      Timber.d("Half Account State: Beginning Account Incomplete Flow...")

      Onboarding.beginAccountIncomplete()

      MNCallback.safeInvoke(onResult, false)
    } else {

      Timber.d("Session Validated. No Problems Found...")

      MNCallback.safeInvoke(onResult, true)
    }
  }

  /**
   * Needs a logged-in session; without one it shows the terminal failure screen and the state
   * never reaches normal.
   */
  @JvmStatic
  fun launchAppCore(initialLaunch: Boolean) {
    Timber.d("Launching Application Core...")

    if (!AppSession.isLoggedIn()) {
      Timber.e("User Session Required to Launch Core!")

      beginTerminalFailure()

      return
    }

    changeState(AppState.NORMAL)

    // Only an initial launch counts as an app start for the rule engine; reboots and network
    // switches pass false.
    if (initialLaunch) {
      DefaultRuleEngine.trackAppStart(MBApplication.getContext())
    }

    // Live events and notifications are requested with empty callbacks, so MainFragment is shown
    // without waiting for them.
    FeedManager.checkForLiveEvents(Community.current().id, true)

    NotificationManager.fetch(MBApplication.getMainActivity(), RxUtil.getEmptyAction(), RxUtil.getEmptyConsumer())

    FragmentNavigator.showFragment(MainFragment(),
                                   true,
                                   if (initialLaunch) 0 else 3)
  }

  /**
   * Runs only in the booting, onboarding, pre-normal, normal or error state; in any other state,
   * such as failed, it reports false at once. By default only content is refreshed.
   */
  @JvmStatic
  @JvmOverloads
  fun refresh(handler: SubscriptionHandler,
              onComplete: MNConsumer<Boolean>,
              refreshContent: Boolean = true,
              refreshUser: Boolean = false,
              refreshNetwork: Boolean = false,
              refreshConfig: Boolean = false) {
    Timber.d("Performing General Refresh...")

    if (!isEqualAny(currentState, AppState.BOOTING, AppState.ONBOARDING, AppState.PRE_NORMAL, AppState.NORMAL, AppState.ERROR)) {

      Timber.w("Refresh Halted: Invalid Application Manager State: "
               + AppState.getDisplayString(currentState))

      MNCallback.safeInvoke(onComplete, false)

      return
    }

    // The error state is cleared before any task runs, so the state is normal even if the refresh
    // then fails.
    if (currentState == AppState.ERROR) {
      Timber.d("Clearing Error State for Refresh...")

      changeState(AppState.NORMAL)
    }

    DateTimeFormat.resetLookup()

    val chainedExecutor = ChainedExecutor()

    // Tasks are added in the order config, network, user, content, and each is added only when its
    // flag is set.
    if (refreshConfig) {

      chainedExecutor.addTask(ChainedExecutor.ChainedTask("Refresh App Config",
                                                     true,
                                                     { action, callback -> fetchAppConfig(handler, action, callback) }))
    }

    if (refreshNetwork) {

      chainedExecutor.addTask(ChainedExecutor.ChainedTask("Refresh Network",
                                                     true,
                                                     { action, callback -> refreshNetworkTask(handler, action, callback) }))
    }

    if (refreshUser) {

      chainedExecutor.addTask(ChainedExecutor.ChainedTask("Refresh User",
                                                     true,
                                                     { action, callback -> refreshUserTask(handler, action, callback) }))
    }

    if (refreshContent) {

      chainedExecutor.addTask(ChainedExecutor.ChainedTask("Refresh Content",
                                                     true,
                                                     { action, callback -> refreshContentTask(handler, action, callback) }))
    }

    // Any task error ends in onComplete(false); the error itself is only logged.
    chainedExecutor.execute({ onRefreshComplete(onComplete) }, { onRefreshFailed(onComplete, it) })
  }

  /**
   * Adapts the config fetch to a task's success action and error consumer, and forwards the
   * fetch's original error on failure.
   */
  private fun fetchAppConfig(subHandler: SubscriptionHandler,
                             onSuccess: MNAction,
                             onError: MNConsumer<CommandError>) {
    AppConfig.fetch(subHandler) { onConfigRefreshed(onSuccess, onError, it) }
  }

  private fun onConfigRefreshed(onSuccess: MNAction,
                                onError: MNConsumer<CommandError>,
                                appConfigResult: AppConfigResult) {
    if (appConfigResult.isSuccess) {
      MNCallback.safeInvoke(onSuccess)
    } else {

      MNCallback.safeInvoke(onError, appConfigResult.originalError)
    }
  }

  private fun refreshNetworkTask(subHandler: SubscriptionHandler,
                                 onSuccess: MNAction,
                                 onError: MNConsumer<CommandError>) {
    Community.current().refresh(subHandler, onSuccess, onError)
  }

  private fun refreshUserTask(subHandler: SubscriptionHandler,
                              onSuccess: MNAction,
                              onError: MNConsumer<CommandError>) {
    User.current().refresh(subHandler, onSuccess, onError)
  }

  private fun refreshContentTask(subHandler: SubscriptionHandler,
                                 onSuccess: MNAction,
                                 onError: MNConsumer<CommandError>) {
    loadInitialData(subHandler, onSuccess, onError)
  }

  private fun onRefreshComplete(onComplete: MNConsumer<Boolean>) {
    Timber.d("General Refresh Complete!")

    MNCallback.safeInvoke(onComplete, true)
  }

  private fun onRefreshFailed(onComplete: MNConsumer<Boolean>, error: CommandError) {
    Timber.d("General Refresh Failed: " + error.message)

    MNCallback.safeInvoke(onComplete, false)
  }

  /**
   * Works only in multi-community builds. If the target is already current, it pops back to the
   * main feed. A saved network with a user token is reactivated, and anything else goes through
   * onboarding by way of an intermediate network.
   */
  @JvmStatic
  fun switchToNetwork(handler: SubscriptionHandler,
                      networkId: Long,
                      onComplete: MNConsumer<Boolean>) {
    Timber.d("Switching to Network $networkId")

    if (!Config.supportMultipleCommunities) {

      Timber.e("Switch To Network was invoked on a Single Tenant Application Build!")

      MNCallback.safeInvoke(onComplete, false)

      return
    }

    if (Community.hasCurrent() && Community.isCurrent(networkId)) {

      Timber.d("Already on the target network. Popping to Main Feed...")

      FragmentNavigator.popToMainFeedFragment()

      MNCallback.safeInvoke(onComplete, true)

      return
    }

    // Built once and shared by both missing-data branches and by onNetworkActivated, which falls
    // back to it on activation error 40.
    val onLaunchOnboarding = MNAction { requestIntermediateNetwork(networkId, handler, onComplete) }

    when {
      !AppConfig.hasSavedNetwork(networkId) -> {

        Timber.w("Network $networkId not found in saved networks list. Starting Onboarding...")

        onLaunchOnboarding.run()

        return
      }
      !AppSession.hasUserToken(networkId) -> {

        Timber.w("Network $networkId does not have an associated User Token. Starting Onboarding...")

        onLaunchOnboarding.run()

        return
      }
      else -> {

        // getSavedNetwork is reached only after hasSavedNetwork has confirmed the id; the name and
        // id are used only for the log.
        val previousNetwork = AppConfig.getSavedNetwork(networkId)

        Timber.d("Activating Saved Network: ${previousNetwork.name} (${previousNetwork.id})...")

        AppSession.activateSession(handler, networkId) { result -> onNetworkActivated(onComplete, onLaunchOnboarding, result) }

        return
      }
    }
  }

  private fun requestIntermediateNetwork(targetNetworkId: Long,
                                         subHandler: SubscriptionHandler,
                                         onResult: MNConsumer<Boolean>) {
    Timber.d("Fetching Network $targetNetworkId for Onboarding...")

    AppSession.setIntermediateNetwork(subHandler, targetNetworkId) { onIntermediateNetworkSet(onResult, targetNetworkId, it) }
  }

  private fun onIntermediateNetworkSet(onResult: MNConsumer<Boolean>,
                                       targetNetworkId: Long,
                                       result: AppSessionResult) {

    // true is reported before sign-in starts. On failure, false waits until the error dialog is
    // dismissed.
    if (result.isSuccess) {

      Timber.d("Set Intermediate Network. Starting Onboarding...")

      MNCallback.safeInvoke(onResult, true)

      Onboarding.beginSignIn()
    } else {

      Timber.w("Failed to fetch Intermediate Network $targetNetworkId: " + result.originalError.message)

      DialogUtil.showError(result.originalError) { onIntermediateNetworkFailedAck(onResult) }
    }
  }

  private fun onIntermediateNetworkFailedAck(onResult: MNConsumer<Boolean>) {
    MNCallback.safeInvoke(onResult, false)
  }

  /**
   * Success reports true before session validation, so onComplete says true even if validation
   * then diverts to a recovery flow and the core is not launched.
   */
  private fun onNetworkActivated(onResult: MNConsumer<Boolean>,
                                 onLaunchOnboarding: MNAction,
                                 result: AppSessionResult) {
    if (result.isSuccess) {

      Timber.d("Network Activated!")

      MNCallback.safeInvoke(onResult, true)

      beginSessionValidation { launchCoreIfSessionValid(it) }
    } else {

      Timber.w("Network Activation Failed: " + result.originalError.message)

      // Error 40 restarts the switch as onboarding, which reports to onResult itself. Other errors
      // show a dialog and report false after it closes.
      if (result.errorCode == 40) {

        Timber.d("Could not restore previous session. Starting Onboarding...")

        onLaunchOnboarding.run()

      } else {

        Timber.e("Activating session not possible for the target network.")

        DialogUtil.showError(result.originalError) { onActivationFailedAck(onResult) }
      }
    }
  }

  /**
   * An invalid session needs nothing here, because beginSessionValidation has already started the
   * matching flow.
   */
  private fun launchCoreIfSessionValid(isSessionValid: Boolean) {
    if (isSessionValid) {
      launchAppCore(false)
    }
  }

  private fun onActivationFailedAck(onResult: MNConsumer<Boolean>) {

    MNCallback.safeInvoke(onResult, false)

  }

  /**
   * The default consumer discards the result, so Java callers can use the overload that takes only
   * the handler.
   */
  @JvmStatic
  @JvmOverloads
  fun signOut(handler: SubscriptionHandler,
              onComplete: MNConsumer<Boolean> = MNConsumer { ignoreSignOutResult(it) }) {
    Timber.d("Sign Out User " + User.current().email + " (" + User.current().id + ") from Network "
             + Community.current().id)

    AppSession.terminateSession(handler, true) { onSignOutSessionTerminated(onComplete, it) }
  }

  private fun onSignOutSessionTerminated(onResult: MNConsumer<Boolean>, result: AppSessionResult) {
    if (result.isSuccess) {

      Timber.d("User Account Signed Out. Starting Onboarding...")

      MNCallback.safeInvoke(onResult, true)

      // In single-tenant builds the primary network is set as the intermediate network before
      // onboarding relaunches; multi-community builds relaunch without setting one here.
      if (!Config.supportMultipleCommunities) {
        Timber.d("(Single Tenant Build) Setting Primary Network as Intermediate Network...")

        AppSession.setIntermediateNetwork(AppConfig.primaryNetwork)
      }

      Onboarding.beginRelaunch()
    } else {

      Timber.w("Could not sign out user: " + result.originalError.message)

      DialogUtil.showError(result.originalError) { onSignOutFailedAck(onResult) }
    }
  }

  private fun ignoreSignOutResult(result: Boolean) {}

  private fun onSignOutFailedAck(onResult: MNConsumer<Boolean>) {

    MNCallback.safeInvoke(onResult, false)

  }

  @JvmStatic
  @JvmOverloads
  fun leaveNetwork(handler: SubscriptionHandler,
                   onComplete: MNConsumer<Boolean> = MNConsumer { ignoreLeaveResult(it) }) {
    Timber.d("Removing User " + User.current().email + " (" + User.current().id
             + ") from Network " + Community.current().id)

    AppSession.terminateAccount(handler) { onAccountRemoved(onComplete, it) }
  }

  /**
   * Same shape as sign-out, but without the single-tenant intermediate network step.
   */
  private fun onAccountRemoved(onResult: MNConsumer<Boolean>, result: AppSessionResult) {

    if (result.isSuccess) {

      Timber.d("User Account Removed. Starting Onboarding...")

      MNCallback.safeInvoke(onResult, true)

      Onboarding.beginRelaunch()
    } else {

      Timber.w("Could not remove user: " + result.originalError.message)

      DialogUtil.showError(result.originalError) { onAccountRemoveFailedAck(onResult) }
    }
  }

  private fun ignoreLeaveResult(result: Boolean) {}

  private fun onAccountRemoveFailedAck(onResult: MNConsumer<Boolean>) {

    MNCallback.safeInvoke(onResult, false)

  }

  /**
   * Applies any code without checking whether the transition is allowed, so literal codes such as
   * 888 are stored and logged just like the named constants.
   */
  private fun changeState(newState: Int) {
    Timber.d("State Change: [" + AppState.getDisplayString(currentState) + "] --> ["
             + AppState.getDisplayString(newState) + "]")

    currentState = newState
  }

  /**
   * Reads the session code again after boot or reboot. Code 10 goes to onboarding in
   * multi-community builds and to terminal failure in single-tenant ones. Code 11 keeps the
   * current network as intermediate and goes to onboarding, code 100 validates the session and
   * launches the core, and any other code ends in terminal failure. Only the terminal failures
   * skip the minimum splash wait.
   */
  private fun continueSessionBoot(isLaunching: Boolean,
                                  minimumSplashTime: Long = 0L,
                                  bootStartTime: Long = 0L) {
    changeState(AppState.BOOTING)

    when (AppSession.currentState) {
      10 -> {

        if (Config.supportMultipleCommunities) {

          Timber.w("Could not restore previous network. Handing control off to Onboarding...")

          runAfterMinimumBoot(minimumSplashTime, bootStartTime) { routeToOnboarding(isLaunching) }
        } else {
          Timber.d("Single-Tenant Target Network is Gone!")

          beginTerminalFailure()
        }
      }
      11 -> {
        Timber.d("User Session Expired. Handing control off to Onboarding...")

        runAfterMinimumBoot(minimumSplashTime, bootStartTime) { routeOnboardingAfterExpiry(isLaunching) }
      }
      100 -> {
        Timber.d("Resuming Last Session...")

        runAfterMinimumBoot(minimumSplashTime, bootStartTime) { validateSessionThenLaunch(isLaunching) }
      }
      else -> {
        Timber.e("Unexpected Session State on Boot! Session Error Code: "
                 + AppSession.currentState)

        beginTerminalFailure()
      }
    }
  }

  /**
   * isLaunching is true on reboot, so a reboot relaunches onboarding and a first boot launches it.
   */
  private fun routeToOnboarding(isLaunching: Boolean) {
    if (isLaunching) {
      Onboarding.beginRelaunch()
    } else {
      Onboarding.beginLaunch()
    }
  }

  private fun routeOnboardingAfterExpiry(isLaunching: Boolean) {
    // Unlike routeToOnboarding, this sets the current network as the intermediate network before
    // onboarding starts.
    AppSession.setIntermediateNetwork(AppSession.currentNetwork)

    if (isLaunching) {

      Onboarding.beginRelaunch()
    } else {

      Onboarding.beginLaunch()
    }
  }

  /**
   * isReboot carries the same flag as isLaunching. It is inverted for launchAppCore, so a first
   * boot is an initial launch and a reboot is not.
   */
  private fun validateSessionThenLaunch(isReboot: Boolean) {
    beginSessionValidation { launchCoreIfValidated(isReboot, it) }
  }

  private fun launchCoreIfValidated(isReboot: Boolean, isSessionValid: Boolean) {
    if (isSessionValid) {

      launchAppCore(!isReboot)
    }
  }

  /**
   * Delays the callback so the splash stays up for at least minimumDisplayTime, counted from
   * bootStartTime. Example: with a 2000 ms minimum and 700 ms spent booting, the callback runs
   * after a further 1300 ms; at 2500 ms it runs at once.
   */
  private fun runAfterMinimumBoot(
      minimumDisplayTime: Long,
      bootStartTime: Long,
      onSuccessfulBoot: MNAction) {

    val totalBootTime = System.currentTimeMillis() - bootStartTime

    Timber.d("Application Boot Complete: $totalBootTime ms")

    if (totalBootTime < minimumDisplayTime) {

      // The delay is scheduled on whichever fragment is current when boot finishes.
      FragmentNavigator.getCurrentFragment().runWithDelay({ invokeCallback(onSuccessfulBoot) }, minimumDisplayTime - totalBootTime)

      return
    }

    invokeCallback(onSuccessfulBoot)
  }

  private fun invokeCallback(callback: MNAction) {
    MNCallback.safeInvoke(callback)
  }

  /**
   * Conversations, notifications and live events are started in the background and not awaited.
   * onSuccess and onError cover only the feed, which comes from the cache when fresh and otherwise
   * from the server.
   */
  private fun loadInitialData(subHandler: SubscriptionHandler,
                              onSuccess: MNAction,
                              onError: MNConsumer<CommandError>) {

    Timber.d("Fetching Conversations (Background)...")

    NetworkPresenter.getConversations(MBApplication.getMainActivity(),
                                      { onConversationsFetched(it) },
                                      { onConversationsFetchFailed(it) })

    Timber.d("Fetching Notifications (Background)")

    NotificationManager.fetch(MBApplication.getMainActivity(), RxUtil.getEmptyAction(), RxUtil.getEmptyConsumer())

    if (Community.current().isFeatureEnabled(103)) {
      Timber.d("Fetching Top Event (for Live Event Tag in Drawer)")

      FeedManager.checkForLiveEvents(Community.current().id, true)
    }

    val cachedFeedJson = SharedPrefUtil.getString(SharedPrefsConfig.cachedFeedKey, "")

    // This is the age in minutes between the stored cache timestamp and the current server time.
    // With no timestamp stored, the default 0 makes the age very large, which forces a server
    // fetch.
    val feedStaleness = TimeKeeper.getDateDiff(SharedPrefUtil.getLong(SharedPrefsConfig.cachedFeedKeyTimestamp, 0),
                                               TimeKeeper.getInstance().serverTimeMillis,
                                               TimeUnit.MINUTES)

    Timber.d("Feed Cache Staleness: $feedStaleness Minutes Old")

    // Example: a feed cached 10 minutes ago with a 15-minute stale interval is used; at 20
    // minutes, or with blank JSON, the server is asked.
    if (!cachedFeedJson.isBlank() && feedStaleness < AppConfig.feedStaleIntervalMinutes) {

      Timber.v("Fresh Cached Feed JSON Available: $cachedFeedJson")

      val cachedItems: List<FeedData> = JsonConverter.deserializeFeedData(cachedFeedJson)

      // A cache that deserializes to no items falls through to the server fetch instead of
      // reporting success with an empty feed.
      if (!cachedItems.isEmpty()) {

        Timber.d("Loaded Feed from Cache. Skipping Network Load.")

        AppModel.getInstance().addFeeds(cachedItems)

        MNCallback.safeInvoke(onSuccess)

        return
      }

      Timber.w("Cached Feed was empty after deserialization.")
    }

    Timber.d("Cached Feed unavailable or too stale. Fetching from Server...")

    // The task's callbacks are handed straight to the feed request, so its outcome becomes the
    // content task's outcome.
    FeedPresenter.getNetworkFeedByPosition(subHandler,
                                           onSuccess,
                                           onError,
                                           0,
                                           null,
                                           null,
                                           true,
                                           null)
  }

  /**
   * Replaces the chat model's conversation list as a whole with the fetched items.
   */
  private fun onConversationsFetched(conversations: ListData<Any>) {
    Timber.d("Fetched " + conversations.items.size + " Conversations")

    AppModel.getInstance()
      .chat.conversations = conversations.items
  }

  /**
   * A failure is only logged; the content task reports success or failure from the feed alone,
   * without waiting for conversations.
   */
  private fun onConversationsFetchFailed(error: CommandError) {

    Timber.e("Conversation Fetch Failed: " + error.message)

  }
}
