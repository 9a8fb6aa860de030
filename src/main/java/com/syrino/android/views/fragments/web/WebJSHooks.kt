/*
 * Exposes native callbacks that JavaScript in a WebView can call through @JavascriptInterface. The
 * page uses them to drive the header, toasts, dialogs, the clipboard, contacts, sharing and
 * navigation. Bridge calls arrive on a background thread, so each hook logs the call, parses any
 * JSON argument, and posts its UI work through runOnUiThread. Screen changes go through the
 * WebInterface, and dialog and contact results return to the page through WebJSFunctions. Header
 * hooks edit a title model and then call markDirty on it.
 */
package com.syrino.android.views.fragments.web

import android.webkit.JavascriptInterface
import com.syrino.android.models.json.data.deserializeInto
import com.syrino.android.models.json.data.doIfValid
import com.syrino.android.models.json.data.HeaderThemeData
import com.syrino.android.models.utils.HtmlUtil
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.permission.DevicePermissionHandler
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.AppUtil.launchBrowser
import com.syrino.android.presenters.utils.AppUtil.runOnUiThread
import com.syrino.android.presenters.utils.ExternalServiceHelper
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.presenters.utils.PhoneContactsHandler
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

/**
 * ui receives header, swipe-lock and exit changes, while jsFunctions carries answers back to the
 * page.
 */
class WebJSHooks(
  private val ui: WebInterface,
  private val jsFunctions: WebJSFunctions
)
{
  companion object
  {
    const val JS_INTERFACE = "MBAndroid"
  }

  @JavascriptInterface
  fun requestStart()
  {
    Timber.d("JS Hook: requestStart()")
    runOnUiThread { ui.primaryTitle.model.togglePrimaryLeftBusy(true) }
  }

  @JavascriptInterface
  fun requestFinish()
  {
    Timber.d("JS Hook: requestFinish()")
    runOnUiThread { ui.primaryTitle.model.togglePrimaryLeftBusy(false) }
  }

  @JavascriptInterface
  fun updateTitle(text: String)
  {
    Timber.d("JS Hook: updateTitle($text)")
    runOnUiThread {
      ui.primaryTitle.model.apply {
        setTitle(text)
        markDirty()
      }
    }
  }

  @JavascriptInterface
  fun updateSecondaryHeaderText(text: String)
  {
    Timber.d("JS Hook: updateSecondaryHeaderText($text)")
    runOnUiThread {
      ui.secondaryTitle.model.apply {
        // Blank text, such as "  ", hides the secondary header with gone() rather than showing an
        // empty title.
        if (text.isNotBlank()) {
          setTitle(text)
          show()
        } else {
          gone()
        }
        markDirty()
      }
    }
  }

  @JavascriptInterface
  fun updateHeaderTheme(jsonString: String)
  {
    Timber.d("JS Hook: updateHeaderColor($jsonString)")
    runOnUiThread {
      // The block runs only when doIfValid accepts the parsed theme, and both title models get the
      // same color and light flag. Inside apply, `this` is the title model, so the theme fields
      // need the this@doIfValid label.
      deserializeInto(jsonString, HeaderThemeData::class.java).doIfValid {
        ui.primaryTitle.model.apply {
          setCustomStyle(this@doIfValid.color, this@doIfValid.isLight)
          markDirty()
        }

        ui.secondaryTitle.model.apply {
          setCustomStyle(this@doIfValid.color, this@doIfValid.isLight)
          markDirty()
        }
      }
    }
  }

  @JavascriptInterface
  fun updateHeaderButton(json: String)
  {
    Timber.d("JS Hook: updateHeaderButton($json)")
    // Parsing happens on the bridge thread, and empty data returns before any UI work is posted.
    val data = JsonConverter.deserializeHeaderButtonData(json)
    if (data.isEmpty) return
    runOnUiThread {
      with(ui.primaryTitle.model) {
        // Header text
        if (data.hasTextUpdate()) {
          // The existing right item is removed before a new one is added, so only one right item
          // is shown. If one payload carries both text and icon updates, the icon wins: the text
          // button is set, then removed at the icon step.
          removePrimaryRightItem()
          setPrimaryRightTextButton(data.text!!) { jsFunctions.handleHeaderButton() }
        }

        // Header icon
        if (data.hasIconUpdate()) {
          removePrimaryRightItem()
          setPrimaryRightIcon(data.iconResource) { jsFunctions.handleHeaderButton() }
        }

        // Enabled
        if (data.hasEnabledUpdate()) {
          // The enabled state applies to whichever right item is present after the steps above, or
          // to none if neither update ran.
          togglePrimaryRightEnabled(data.isEnabled)
        }

        markDirty()
      }
    }
  }

  @JavascriptInterface
  fun clearHeaderButton()
  {
    Timber.d("JS Hook: clearHeaderButton()")
    runOnUiThread { ui.primaryTitle.model.apply { removePrimaryRightItem(); markDirty() } }
  }

  @JavascriptInterface
  fun showToast(json: String)
  {
    Timber.d("JS Hook: showToast($json)")
    val data = JsonConverter.deserializeToastData(json)
    if (data.isEmpty) return
    runOnUiThread { ToastUtil.showStyle(data.message, data.type) }
  }

  @JavascriptInterface
  fun handleAlert(htmlMessage: String)
  {
    Timber.d("JS Hook: handleAlert($htmlMessage)")
    runOnUiThread {
      // Invalid HTML is stripped before display, and the page is told through alertComplete when
      // the dialog's callback fires.
      DialogUtil.showInfo(HtmlUtil.stripInvalidHtml(htmlMessage)) { jsFunctions.alertComplete() }
    }
  }

  @JavascriptInterface
  fun handleConfirm(json: String)
  {
    Timber.d("JS Hook: handleConfirm($json)")
    val data = JsonConverter.deserializeDialogData(json)
    if (data.isEmpty) return
    runOnUiThread {
      DialogUtil.showConfirmationDialog(data) { result ->
        Timber.d("Confirmation Dialog Selection: [$result]")
        // The selection from the dialog is passed to the page unchanged.
        jsFunctions.confirmComplete(result)
      }
    }
  }

  @JavascriptInterface
  fun handleMultiItemMenu(json: String)
  {
    Timber.d("JS Hook: handleMultiItemMenu($json)")
    val data = JsonConverter.deserializeMultiItemMenuData(json)
    if (data.isEmpty) return
    runOnUiThread {
      // The first callback reports the chosen item id, and the second reports a cancel, so the
      // page gets one of the two replies.
      DialogUtil.showMultiItemMenuDialog(
        data,
        { selectionId ->
          Timber.d("Multi-Item Menu Selection: [$selectionId]")
          jsFunctions.multiMenuSelect(selectionId)
        },
        {
          Timber.d("Menu-Item Menu Canceled")
          jsFunctions.multiMenuCancel()
        }
      )
    }
  }

  @JavascriptInterface
  fun setClipboardText(text: String)
  {
    Timber.d("JS Hook: setClipboardText($text)")
    runOnUiThread { AppUtil.setClipboardText(text) }
  }

  @JavascriptInterface
  fun getContacts(filter: String)
  {
    Timber.d("JS Hook: getContacts($filter)")
    runOnUiThread {
      // Contacts are fetched only when the permission handler runs this block for the CONTACTS
      // permission.
      DevicePermissionHandler.handlePermission(
        {
          PhoneContactsHandler.getInstance().fetchContactList(
            FragmentNavigator.getCurrentFragment(),
            { contacts -> jsFunctions.getContactsSuccess(contacts) },
            { error ->
              Timber.w(error)
              // A null error message is sent to the page as an empty string.
              jsFunctions.getContactsError(error.message ?: "")
            }
          )
        },
        DevicePermissionHandler.Permission.CONTACTS
      )
    }
  }

  @JavascriptInterface
  fun lockPopup(flag: String)
  {
    Timber.d("JS Hook: lockPopup($flag)")
    // Kotlin's toBoolean gives true only for "true" in any letter case, so "1" or "yes" unlocks
    // the swipe.
    runOnUiThread { ui.toggleSwipeLock(flag.toBoolean()) }
  }

  @JavascriptInterface
  fun triggerShareSheet(link: String)
  {
    Timber.d("JS Hook: triggerShareSheet($link)")
    // This hook calls share directly on the calling thread, without runOnUiThread.
    ExternalServiceHelper.share(FragmentNavigator.getCurrentFragment(), link)
  }

  @JavascriptInterface
  fun openInBrowser(url: String)
  {
    Timber.d("JS Hook: openInBrowser($url)")
    runOnUiThread { launchBrowser(url) }
  }

  @JavascriptInterface
  fun canCloseResult(flag: String)
  {
    Timber.d("JS Hook: canCloseResult($flag)")
    // Only a true flag exits. Any other value leaves the screen open and sends nothing back.
    if (flag.toBoolean()) runOnUiThread { ui.exitBack() }
  }

  @JavascriptInterface
  fun returnToApp(json: String)
  {
    Timber.d("JS Hook: returnToApp($json)")
    // Unlike the other parsed hooks, empty data is not dropped here, because an empty payload
    // means a plain back navigation.
    val data = JsonConverter.deserializeReturnToAppData(json)
    runOnUiThread {
      // The checks run in order: empty, link, then data. A payload that matches none of them still
      // exits back, so this hook always leaves the screen.
      when {
        // Basic navigation back, no additional information required
        data.isEmpty -> {
          Timber.d("Navigating Back...")
          ui.exitBack()
        }

        // Link based navigation
        data.isLink() -> {
          Timber.d("Navigating Forward with Deep Link...")
          ui.exitForward(data.asLink())
        }

        // Data based navigation
        data.isData() -> {
          Timber.d("Navigating Back with Result Payload...")
          ui.exitBack(data.asDataJson())
        }

        else -> {
          Timber.w("Unknown Return To App Directive. Navigating Back...")
          ui.exitBack()
        }
      }
    }
  }
}
