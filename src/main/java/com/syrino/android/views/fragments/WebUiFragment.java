/*
 * Hosts a web page in a WebView inside a popup fragment and links the page with native UI in both
 * directions. onCreateView reads the URI, title, space and external flag from the arguments,
 * styles the header and sets up the WebView. It then loads the URI at once, or first fetches a
 * mobile access token to fill into it. JavaScriptEndpoint receives calls from internal pages under
 * the name MBAndroid and hops to the UI thread to drive the header, dialogs, toasts, contacts and
 * return navigation; WebAppBridge runs M.MobileApps scripts in the page and passes their results
 * back. Back navigation asks the page first, then the WebView history, then the page's close
 * check, and refreshes user and space data before leaving, while file picks reach the page through
 * the single pending mFileUploadCallback.
 */
package com.syrino.android.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrino.android.R;
import com.syrino.android.models.component.headers.TitleModel;
import com.syrino.android.models.component.subcomponent.title.IconGutterModel;
import com.syrino.android.models.component.subcomponent.title.TextGutterModel;
import com.syrino.android.models.data.FileInfo;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.models.data.User;
import com.syrino.android.models.json.body.ContactBody;
import com.syrino.android.models.json.data.HeaderThemeData;
import com.syrino.android.models.json.data.JsonDataKt;
import com.syrino.android.models.json.data.MobileAccessToken;
import com.syrino.android.models.json.data.webui.JSConfirmDialogData;
import com.syrino.android.models.json.data.webui.JSHeaderButtonData;
import com.syrino.android.models.json.data.webui.JSMultiItemMenuData;
import com.syrino.android.models.json.data.webui.JSReturnToAppData;
import com.syrino.android.models.json.data.webui.JSToastData;
import com.syrino.android.models.utils.HtmlUtil;
import com.syrino.android.models.utils.LocaleUtil;
import com.syrino.android.models.utils.MNColor;
import com.syrino.android.models.utils.StringUtil;
import com.syrino.android.models.utils.ToastUtil;
import com.syrino.android.models.utils.UrlUtil;
import com.syrino.android.presenters.callbacks.MNAction;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.callbacks.MNConsumer;
import com.syrino.android.presenters.link.DeepLinkManager;
import com.syrino.android.presenters.link.DeepLinkResult;
import com.syrino.android.presenters.network.Analytics;
import com.syrino.android.presenters.network.CommandError;
import com.syrino.android.presenters.network.NetworkPresenter;
import com.syrino.android.presenters.permission.DevicePermissionHandler;
import com.syrino.android.presenters.utils.AppUtil;
import com.syrino.android.presenters.utils.ExternalServiceHelper;
import com.syrino.android.presenters.utils.HackUtil;
import com.syrino.android.presenters.utils.JsonConverter;
import com.syrino.android.presenters.utils.NetworkUtil;
import com.syrino.android.presenters.utils.ParallelExecutor;
import com.syrino.android.presenters.utils.PhoneContactsHandler;
import com.syrino.android.views.callbacks.OnFragmentBackListener;
import com.syrino.android.views.component.headers.TitleComponent;
import com.syrino.android.views.dialogs.LoadingDialog;
import com.syrino.android.views.navigation.FragmentNavigator;
import com.syrino.android.views.navigation.PopupNavigation;
import com.syrino.android.views.ui.CustomTextView;
import com.syrino.android.views.utils.DialogHelper;
import com.syrino.android.views.utils.DialogUtil;
import com.syrino.android.views.utils.ViewHelper;
import com.syrino.android.views.fragments.web.WebJSFunctions;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

@PopupNavigation
public class WebUiFragment extends MBFragment implements OnFragmentBackListener
{
    /**
     * Argument keys read in onCreateView. URI, title and space are fetched with getSerializable
     * and cast, so callers must store a String for URI and title and a SpaceInfo for space; the
     * external flag is read as a plain boolean that defaults to false.
     */
    protected static final String ARGUMENT_URI = "uri";
    protected static final String ARGUMENT_TITLE = "title";
    protected static final String ARGUMENT_SPACE = "space";
    protected static final String ARGUMENT_EXTERNAL = "external";

    /**
     * Matched in onActivityResult so that only the system file chooser's result is routed to
     * mFileUploadCallback.
     */
    protected static final int REQUEST_CODE_FILE_PICKER = 12345;

    /**
     * Created in onCreateView. jsEndpoint is exposed to non-external pages as MBAndroid;
     * webAppBridge sends script calls the other way.
     */
    private JavaScriptEndpoint jsEndpoint;
    private WebAppBridge webAppBridge;

    /**
     * Callback the WebView handed over in onShowFileChooser; at most one is held, and every path
     * that answers it resets it to null so it is answered once.
     */
    protected ValueCallback<Uri[]> mFileUploadCallback;
    /**
     * True while a header-button script is in flight, so further taps are dropped until the page
     * answers.
     */
    private boolean headerButtonPending;

    private String mUri;
    /**
     * For external pages the token, user agent, JavaScript interface and language header are all
     * skipped.
     */
    private boolean external;
    /**
     * True only when UrlUtil reports the URI needs a token and the page is not external; it also
     * gates the placeholder fill in onTokenReceived.
     */
    private boolean authenticate;
    /**
     * Set once the page reports it may close through canCloseResult; after that onBack no longer
     * asks the page and goes straight to the data refresh.
     */
    private boolean closeApproved;

    /**
     * Taken from the current network unless the arguments carry a space; used as header theme
     * context and refetched in refreshSpace.
     */
    private SpaceInfo space = SpaceInfo.createFromCurrentNetwork();

    /**
     * Header state driven by this fragment and the page; the component redraws after the model is
     * marked dirty.
     */
    private final TitleModel titleModel = TitleModel.createFor(this);
    private final TitleComponent titleComponent = new TitleComponent(titleModel);

    /**
     * Bound by ButterKnife in onCreateView, so these views can't be touched before that call.
     */
    @BindView(R.id.web_view) WebView mWebView;
    @BindView(R.id.secondary_header_text) CustomTextView mSecondaryHeaderText;
    @BindView(com.syrino.kwikbrain.R.id.top_bar_layout) RelativeLayout mTopBarLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.web_ui_fragment, container, false);
        // Binding has to happen first, since the argument handling below already writes to
        // mSecondaryHeaderText.
        mUnbinder = ButterKnife.bind(this, rootView);

        // With no arguments mUri stays null and the title model keeps its default style; if the
        // unauthenticated path is then taken, loadUrl sees a blank URI and shows the load error.
        if (getArguments() != null)
        {
            if (getArguments()
                    .getSerializable(ARGUMENT_URI) != null)
            {
                mUri = (String) getArguments().getSerializable(ARGUMENT_URI);
            }

            if (getArguments()
                    .getSerializable(ARGUMENT_TITLE) != null)
            {
                String title = (String) getArguments()
                        .getSerializable(ARGUMENT_TITLE);

                titleModel.setTitle(title)
                          .markDirty();
            }

            if (getArguments()
                    .getSerializable(ARGUMENT_SPACE) != null)
            {
                space = (SpaceInfo) getArguments()
                        .getSerializable(ARGUMENT_SPACE);
            }

            external = getArguments()
                    .getBoolean(ARGUMENT_EXTERNAL, false);

            // External pages get color style 0 with no theme context; internal pages get style 101
            // themed by the space read above.
            if (external)
            {
                titleModel.setColorStyle(0);
            }
            else
            {
                titleModel.setColorStyle(101)
                          .setThemeContext(space);
            }
        }

        // Read after the theme context is set above, so the secondary header matches the header;
        // applyHeaderTheme can later replace these colors.
        mSecondaryHeaderText.setBackgroundColor(titleModel.getThemeContext()
                                                          .getButtonColor());
        mSecondaryHeaderText.setTextColor(titleModel.getThemeContext()
                                                    .getTextOnButtonColor());

        // The token is only requested for internal URIs that need one, so external pages never
        // receive it.
        authenticate = UrlUtil.requiresMuat(mUri) && !external;

        Timber.d("Requested URI: " + mUri + " Authenticate: " + authenticate);

        // The header starts busy; onProgressChanged marks it idle at 100 and the error paths call
        // hideSpinner. While busy, onBack skips the page's close check.
        titleModel.markBusy();
        titleModel.toggleShadow(true);
        titleModel.setPrimaryLeftIcon(R.drawable.arrow_back_24, this::onBackIconPressed);

        titleComponent.attachToFragment(this, mTopBarLayout);

        jsEndpoint = new JavaScriptEndpoint();
        webAppBridge = new WebAppBridge();

        // JavaScript is needed for both bridge directions: page calls into MBAndroid and
        // evaluateJavascript calls from WebAppBridge.
        mWebView.getSettings()
                .setJavaScriptEnabled(true);
        mWebView.getSettings()
                .setDomStorageEnabled(true);
        mWebView.getSettings()
                .setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The custom user agent and the MBAndroid interface are given only to internal pages; the
        // same check guards adding it again in onProgressChanged.
        if (!external)
        {
            NetworkUtil.setWebUIUserAgent(mWebView);
            mWebView.addJavascriptInterface(jsEndpoint, "MBAndroid");
        }


        // Setting a plain WebViewClient makes link clicks load inside this WebView instead of
        // being handed to a browser app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new ChromeClient());
        mWebView.requestFocus();


        // On the token path the load waits for onTokenReceived to fill the placeholder; otherwise
        // the URI loads right away.
        if (authenticate)
        {
            NetworkPresenter.getMobileUserAccessToken(this,
                                                      this::handleToken,
                                                      this::handleTokenError);
        }
        else
        {
            loadUrl(mUri);
        }

        //Track the screen in google analytics
        Analytics.sendGAScreen("Web UI");

        return rootView;
    }

    /**
     * The header's back arrow goes through the same page-first handling as the hardware back
     * button.
     */
    private void onBackIconPressed(IconGutterModel model)
    {
        onBackPressed();
    }

    private void handleToken(MobileAccessToken token)
    {
        onTokenReceived(token);
    }

    private void handleTokenError(CommandError error)
    {
        onTokenError(error);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On RESULT_OK with data, a single pick is read from the data string and a multiple pick
        // from ClipData; e.g. three files chosen with EXTRA_ALLOW_MULTIPLE usually arrive with a
        // null data string and a ClipData of 3 items, giving a 3-element array. Any exception
        // leaves results null, which the WebView treats as no selection.
        if (requestCode == REQUEST_CODE_FILE_PICKER)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    if (mFileUploadCallback != null)
                    {

                        Uri[] results = null;
                        try
                        {
                            // The data string wins when present; ClipData is only read when it is
                            // null.
                            if (data.getDataString() != null)
                            {
                                results = new Uri[] {Uri.parse(data.getDataString())};
                            }
                            else
                            {
                                if (data.getClipData() != null)
                                {

                                    final int numSelectedFiles = data.getClipData()
                                                                     .getItemCount();
                                    results = new Uri[numSelectedFiles];
                                    for (int i = 0; i < numSelectedFiles; i++)
                                    {
                                        results[i] = data.getClipData()
                                                         .getItemAt(i)
                                                         .getUri();
                                    }
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }

                        // The callback is cleared right after use so the next onShowFileChooser
                        // starts without a pending request.
                        mFileUploadCallback.onReceiveValue(results);
                        mFileUploadCallback = null;
                    }
                }
            }
            else
            {
                // Any non-OK result, such as the user backing out of the chooser, answers null so
                // the page's file input is released.
                if (mFileUploadCallback != null)
                {
                    mFileUploadCallback.onReceiveValue(null);
                    mFileUploadCallback = null;
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        // The keyboard is hidden whenever the fragment stops, so it is not left open after the
        // page leaves the screen.
        AppUtil.hideKeyboard();
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the chrome client and the interface first stops progress updates and page
        // calls from reaching this fragment once its views are torn down.
        mWebView.setWebChromeClient(null);
        mWebView.removeJavascriptInterface("MBAndroid");

        super.onDestroyView();
    }

    @Override
    public void onBack(MNAction onBackCallback)
    {
        // While busy or already approved, the page isn't asked; the refresh runs and then the
        // callback. Otherwise the page's canClose answer decides, and only true lets the fragment
        // leave.
        if (closeApproved || titleModel.isBusy())
        {
            refreshDataThen(onBackCallback);
            return;
        }

        webAppBridge.canClose(completed -> onCanCloseResult(onBackCallback, completed));
    }

    /**
     * completed comes from Boolean.parseBoolean, so it is never null; false leaves the user on the
     * page with no further action.
     */
    private void onCanCloseResult(MNAction onBackCallback, Boolean completed)
    {
        if (completed)
        {
            refreshDataThen(onBackCallback);
        }
    }

    @Override
    public boolean canScrollUp()
    {
        // Negative direction asks whether the page can still scroll toward its top, positive
        // toward its bottom.
        return mWebView.canScrollVertically(-1);
    }

    @Override
    public boolean canScrollDown()
    {
        return mWebView.canScrollVertically(1);
    }

    /**
     * Check the web view back stack for navigation, if not possible navigate to prior fragment
     */
    public void onBackPressed()
    {
        // The page gets first say; handleBackResult falls back to history and then to fragment
        // navigation.
        webAppBridge.handleBackButton(this::handleBackResult);
    }

    private void handleBackResult(String resultString)
    {
        // The script answer arrives later on the main thread, after the view may already be gone.
        if (!isViewAvailable()) return;

        Timber.d("onBackPressed isHandled = %s", resultString);

        // Only the result string "true" counts as handled; "false", or "null" when the script
        // fails or returns nothing, lets native back handling run.
        boolean isHandled = Boolean.parseBoolean(resultString);

        // If isHandled is false, let the system navigate by default
        if (!isHandled)
        {
            // WebView history is used before leaving; navigateBack still passes through onBack's
            // close check and data refresh.
            if (mWebView.canGoBack())
            {
                Timber.d("webView goBack");
                mWebView.goBack();
            }
            else
            {
                Timber.d("activity onBackPressed");
                navigateBack();
            }
        }
    }

    protected void onToolbarButtonPressed()
    {
        // The keyboard is closed before the page handles the tap; handleHeaderButton drops taps
        // while one is pending.
        AppUtil.hideKeyboard();
        webAppBridge.handleHeaderButton();
    }

    /* Receivers */

    protected void onTokenReceived(MobileAccessToken token)
    {
        // A null or empty token is treated like a token error: error dialog, whose dismissal leads
        // back.
        if (token == null || token.isEmpty())
        {
            Timber.e("Server sent an empty Mobile Access Token");
            showLoadError();
        }
        else
        {
            if (authenticate)
            {
                // Only the token placeholder in the URI is replaced; the rest of the URI is kept.
                mUri = UrlUtil.fillPlaceholderMuat(mUri, token.tokenString);
            }

            Timber.d("mUri = %s", mUri);

            loadUrl(mUri);
        }
    }

    protected void onTokenError(CommandError error)
    {
        hideSpinner();
        Timber.e(error.toString());
        showLoadError();
    }

    private void refreshDataThen(MNAction onComplete)
    {
        // Runs three refresh tasks through ParallelExecutor and keeps a dark loading dialog up
        // until its completion callback closes it and runs onComplete.
        ParallelExecutor executor = new ParallelExecutor();

        executor.addTask(new ParallelExecutor.ParallelTask("User Refresh",
                                                           false,
                                                           this::refreshUser));
        executor.addTask(new ParallelExecutor.ParallelTask("Space Refresh",
                                                           false,
                                                           this::refreshSpace));
        executor.addTask(new ParallelExecutor.ParallelTask("Branding Refresh",
                                                           false,
                                                           this::refreshBranding));

        Timber.d("Performing Data Refresh...");

        LoadingDialog.showDark();

        executor.execute(() -> closeLoadingAndInvoke(onComplete));
    }

    /**
     * Each task receives the completion and error callbacks that the executor passes in.
     */
    private void refreshUser(MNAction onComplete, MNConsumer onError)
    {
        User.current()
            .refresh(this, onComplete, onError);
    }

    private void refreshSpace(MNAction onComplete, MNConsumer onError)
    {
        // The refetched space is ignored here; only the completion signal is forwarded.
        space.refetch(this,
                      refreshedSpace -> MNCallback.safeInvoke(onComplete),
                      onError);
    }

    private void refreshBranding(MNAction onComplete, MNConsumer onError)
    {
        // If the main feed is the current non-dialog fragment, its space info is refetched before
        // completing; otherwise the task completes at once.
        invokeOnMainFeed(() -> MNCallback.safeInvoke(onComplete));
    }

    private static void closeLoadingAndInvoke(MNAction onComplete)
    {
        LoadingDialog.close();
        MNCallback.safeInvoke(onComplete);
    }

    private void invokeOnMainFeed(MNAction onComplete)
    {
        MBFragment currentFragment = FragmentNavigator.getCurrentFragmentNonDialog();

        if (currentFragment instanceof MainFeedFragment)
        {
            MainFeedFragment mainFeedFragment = (MainFeedFragment) currentFragment;
            mainFeedFragment.refetchSpaceInfo(onComplete);
        }
        else
        {
            MNCallback.safeInvoke(onComplete);
        }
    }

    /* Helpers */

    private void loadUrl(String url)
    {
        // Null, empty or whitespace URLs show the error dialog instead of loading, and that
        // dialog's dismissal leads back.
        if (StringUtils.isBlank(url))
        {
            showLoadError();
            return;
        }

        // External pages load without custom headers, so the language header only goes to internal
        // pages.
        if (external)
        {
            mWebView.loadUrl(url);
        }
        else
        {
            Map<String, String> customHeaders = getCustomHeaders();
            mWebView.loadUrl(url, customHeaders);
        }
    }

    private Map<String, String> getCustomHeaders()
    {
        // A one-entry map carrying the effective language tag under a custom request header.
        return HackUtil.createMap("X-Mighty-Accept-Language", LocaleUtil.getEffectiveLanguageTag());
    }

    private void handleDeepLinkError(CommandError error)
    {
        Timber.w("An error occurred with the deep link from the server %s", error.toString());

        showLoadError();
    }

    /* User Feedback Dialogs */

    private void showLoadError()
    {
        hideSpinner();

        // Dismissing the dialog runs goBackFromError, which goes through the page-first
        // onBackPressed.
        DialogHelper.showErrorDialog(R.string.error_try_again_later, this::goBackFromError);
    }

    private void goBackFromError()
    {
        onBackPressed();
    }

    /* Spinner Support */

    private void showSpinner()
    {
        titleModel.markBusy();
    }

    private void hideSpinner()
    {
        titleModel.markIdle();
    }

    /* File Selection Support */

    private void openFileChooser(boolean allowMultiple, String mimeType)
    {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a
        // stream; EXTRA_ALLOW_MULTIPLE is only set for multi-select inputs, and the result comes
        // back in onActivityResult under REQUEST_CODE_FILE_PICKER.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (allowMultiple)
        {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(mimeType);

        startActivityForResult(Intent.createChooser(intent, StringUtil.getString(R.string.select_file)),
                               REQUEST_CODE_FILE_PICKER);
    }

    /* Deep Link Support */

    private void openDeepLink(String deepLink)
    {
        // The outcome is reported asynchronously to onDeepLinkResult.
        DeepLinkManager.handleLink(deepLink, true, this::onDeepLinkResult);
    }

    private void onDeepLinkResult(DeepLinkResult result)
    {
        // Success closes the loading dialog; failure logs the original error and shows the load
        // error dialog.
        if (result.isSuccess())
        {
            Timber.d("Web UI Deep Link Handled");
            LoadingDialog.close();
        }
        else
        {
            Timber.d("Web UI Deep Link Failed: %s", result.getOriginalError()
                                                          .getMessage());
            handleDeepLinkError(result.getOriginalError());
        }
    }

    private void runOnUIThread(Runnable action)
    {
        // JavascriptInterface calls arrive on a WebView background thread, so UI work is posted to
        // the main thread and runs only if the view still exists when the post is executed.
        getActivity().runOnUiThread(() -> runIfViewAvailable(action));
    }

    private void runIfViewAvailable(Runnable action)
    {
        if (!isViewAvailable()) return;

        action.run();
    }

    private void navigateBack()
    {
        // Going through onBack means the page's close check and the data refresh both happen
        // before FragmentNavigator pops this fragment.
        onBack(WebUiFragment::handleFragmentBackPressed);
    }

    private static void handleFragmentBackPressed()
    {
        FragmentNavigator.handleBackPressed();
    }

    @Override
    public boolean canSwipeToDismiss()
    {
        return false;
    }

    /* Inner Class */

    public class ChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            // progress runs from 0 to 100; any value below 100 shows the header busy, and 100
            // marks it idle and attaches the interface again for internal pages.
            if (progress < 100)
            {
                titleModel.markBusy();
            }
            else
            {
                titleModel.markIdle();

                // External pages must not get access to the native bridge
                if (!external)
                {
                    mWebView.addJavascriptInterface(jsEndpoint, "MBAndroid");
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> valueCallback,
                                         FileChooserParams fileChooserParams)
        {
            // Multi-select only when the page's input asks for MODE_OPEN_MULTIPLE.
            boolean multipleOK = (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

            String mimeType;

            if (fileChooserParams.getAcceptTypes().length == 0 ||
                (fileChooserParams.getAcceptTypes().length == 1 &&
                 StringUtils.isBlank(fileChooserParams.getAcceptTypes()[0])))
            {
                mimeType = "*/*";
            }
            else
            {
                mimeType = fileChooserParams.getAcceptTypes()[0];
            }

            // An older pending request is answered with null before it is replaced, so the WebView
            // isn't left waiting on it.
            if(mFileUploadCallback != null)
            {
                mFileUploadCallback.onReceiveValue(null);
            }

            mFileUploadCallback = valueCallback;

            if (mimeType.equals("image/*"))
            {
                DialogUtil.showImageChooserDialog(selectedFile -> onImageSelected(selectedFile.getValue()));
            }
            else
            {
                WebUiFragment.this.openFileChooser(multipleOK, mimeType);
            }

            // Returning true tells the WebView this fragment will answer valueCallback itself.
            return true;
        }

        private void onImageSelected(FileInfo file)
        {
            // A missing or non-image file is reported as no selection (null).
            if (file == null || !file.isImage())
            {
                mFileUploadCallback.onReceiveValue(null);
            }
            else
            {
                mFileUploadCallback.onReceiveValue(new Uri[] {file.getUri()});
            }

            mFileUploadCallback = null;
        }
    }

    /**
     * Calls into the page's M.MobileApps functions through evaluateJavascript; each result is
     * passed back on the main thread.
     */
    class WebAppBridge implements WebJSFunctions
    {
        /**
         * Only the text "true", ignoring case, parses as true; the "null" of a failed script
         * becomes false.
         */
        private static void invokeBooleanCallback(MNConsumer<Boolean> callback, String input)
        {
            MNCallback.safeInvoke(callback, Boolean.parseBoolean(input));
        }

        private static void invokeStringCallback(MNConsumer<String> callback, String input)
        {
            MNCallback.safeInvoke(callback, input);
        }

        public void canClose(MNConsumer<Boolean> callback)
        {
            // Guard against the web app object not being defined
            String script = "!M ? true : M.MobileApps.canClose()";
            // A false or failed answer blocks closing, since onCanCloseResult acts only on true.
            evaluate(script, null, resultString -> invokeBooleanCallback(callback, resultString));
        }

        public void handleBackButton(MNConsumer<String> callback)
        {
            // The raw result string goes to the callback; handleBackResult parses it.
            String script = "M.MobileApps.handleBackButton()";
            evaluate(script, null, callback);
        }

        public void handleHeaderButton()
        {
            // Drops repeated taps while the previous header-button script hasn't answered.
            if (headerButtonPending)
            {
                return;
            }

            headerButtonPending = true;

            // When M is falsy the script yields false without calling the page.
            String script = "!!M && M.MobileApps.handleHeaderButton()";
            evaluate(script, null, this::onHeaderButtonResult);
        }

        private void onHeaderButtonResult(String result)
        {
            // Whatever the page answers (true, false, or null when its script fails), the next
            // tap is taken.
            headerButtonPending = false;
        }

        public void alertComplete()
        {
            String script = "M.MobileApps.alertComplete()";
            // Tells the page the native alert was dismissed; no answer is awaited.
            evaluate(script, null, null);
        }

        public void confirmComplete(boolean result)
        {
            // The boolean is written into the call as a bare literal, e.g. true gives
            // M.MobileApps.confirmComplete(true).
            String script = "M.MobileApps.confirmComplete(%s)";
            evaluate(script, Boolean.toString(result), null);
        }

        public void getContactsSuccess(List<ContactBody> contacts)
        {
            String script = "M.MobileApps.getContactsSuccess(%s)";
            // The contacts are inserted as raw JSON, so the page receives a JavaScript value
            // rather than a string.
            String json = JsonConverter.serializePhoneContacts(contacts);

            evaluate(script, json, null);
        }

        public void getContactsError(String message)
        {
            String script = "M.MobileApps.getContactsError('%s')";
            // The message is escaped for a single-quoted JavaScript string, e.g. don't becomes
            // don\'t, so quotes can't end the literal early.
            evaluate(script, StringEscapeUtils.escapeEcmaScript(message), null);
        }

        public void multiMenuSelect(String data)
        {
            String script = "M.MobileApps.multiMenuSelect('%s')";
            evaluate(script, StringEscapeUtils.escapeEcmaScript(data), null);
        }

        public void multiMenuCancel()
        {
            String script = "M.MobileApps.multiMenuCancel()";
            evaluate(script, null, null);
        }

        private void evaluate(String script, String data, MNConsumer<String> callback)
        {
            // After the views are unbound there is no WebView to run in, and the call is skipped.
            if (mWebView == null) return;

            // Scripts with a %s placeholder must be given non-empty data; scripts without data are
            // run unchanged.
            String finalScript = StringUtils.isNotEmpty(data)
                    ? String.format(script, data)
                    : script;

            // Without a callback the result is discarded; otherwise it is passed through
            // MNCallback.safeInvoke.
            ValueCallback<String> safeCallback = callback == null
                    ? null
                    : result -> invokeStringCallback(callback, result);

            mWebView.evaluateJavascript(finalScript, safeCallback);
        }
    }

    public class JavaScriptEndpoint
    {

        @JavascriptInterface
        public void requestStart()
        {
            Timber.d("JS Method Invoked: requestStart()");

            runOnUIThread(this::showSpinnerOnUiThread);
        }

        private void showSpinnerOnUiThread()
        {
            showSpinner();
        }

        @JavascriptInterface
        public void requestFinish()
        {
            Timber.d("JS Method Invoked: requestFinish()");

            runOnUIThread(this::hideSpinnerOnUiThread);
        }

        private void hideSpinnerOnUiThread()
        {
            hideSpinner();
        }

        @JavascriptInterface
        public void showToast(String json)
        {
            Timber.d("JS Method Invoked: showToast(%s)", json);

            // JSON is parsed on the calling thread; empty data is dropped without touching the UI.
            JSToastData data = JsonConverter.deserializeToastData(json);

            if (data.isEmpty()) return;

            runOnUIThread(() -> displayToast(data));
        }

        private static void displayToast(JSToastData data)
        {
            ToastUtil.showStyle(data.message, data.type);
        }

        @JavascriptInterface
        public void handleAlert(String message)
        {
            Timber.d("JS Method Invoked: handleAlert(%s)", message);

            runOnUIThread(() -> showAlert(message));
        }

        private void showAlert(String message)
        {
            // Invalid HTML is stripped before display; dismissal calls back into the page with
            // alertComplete.
            DialogUtil.showInfo(HtmlUtil.stripInvalidHtml(message), "", this::onAlertDismissed);
        }

        private void onAlertDismissed()
        {
            webAppBridge.alertComplete();
        }

        @JavascriptInterface
        public void handleConfirm(String json)
        {
            Timber.d("JS Method Invoked: handleConfirm(%s)", json);

            JSConfirmDialogData data = JsonConverter.deserializeDialogData(json);

            if (data.isEmpty()) return;

            runOnUIThread(() -> showConfirmDialog(data));
        }

        private void showConfirmDialog(JSConfirmDialogData data)
        {
            // The user's choice is reported to the page through onConfirmResult and
            // confirmComplete.
            DialogUtil.showConfirmationDialog(data, this::onConfirmResult);
        }

        private void onConfirmResult(Boolean result)
        {
            Timber.d("Confirmation Dialog Selection: [%s]", result);

            webAppBridge.confirmComplete(result);
        }

        @JavascriptInterface
        public void handleMultiItemMenu(String json)
        {
            Timber.d("JS Method Invoked: handleMultiItemMenu(%s)", json);

            JSMultiItemMenuData data = JsonConverter.deserializeMultiItemMenuData(json);

            if (data.isEmpty()) return;

            runOnUIThread(() -> showMultiItemMenu(data));
        }

        private void showMultiItemMenu(JSMultiItemMenuData data)
        {
            // Selection sends the chosen item id to the page, and cancel sends multiMenuCancel, so
            // the page gets one of the two answers.
            DialogUtil.showMultiItemMenuDialog(
                    data,
                    this::onMenuItemSelected,
                    this::onMenuCanceled);
        }

        private void onMenuItemSelected(String itemId)
        {
            Timber.d("Menu Item Selection: %s", itemId);

            webAppBridge.multiMenuSelect(itemId);
        }

        private void onMenuCanceled()
        {
            Timber.d("Menu Canceled");
            webAppBridge.multiMenuCancel();
        }

        @JavascriptInterface
        public void updateHeaderTheme(String json)
        {
            Timber.d("JS Method Invoked: updateHeaderTheme(%s)", json);

            runOnUIThread(() -> applyHeaderTheme(json));
        }

        private void applyHeaderTheme(String json)
        {
            if (!isViewAvailable()) return;

            // Unlike the other endpoints this parses on the UI thread; a null or empty theme is
            // ignored.
            HeaderThemeData data = JsonDataKt.deserializeInto(json, HeaderThemeData.class);

            if (JsonDataKt.isNullOrEmpty(data)) return;

            // The page's color themes both headers; light themes get dark text on the secondary
            // header, others white.
            int color = data.getColor();
            boolean light = data.isLight();

            titleModel.setCustomStyle(color, light)
                      .markDirty();

            mSecondaryHeaderText.setBackgroundColor(color);

            if (light)
            {
                mSecondaryHeaderText.setTextColor(MNColor.text_on_light);
            }
            else
            {
                mSecondaryHeaderText.setTextColor(MNColor.white);
            }
        }

        @JavascriptInterface
        public void updateHeaderButton(String json)
        {
            Timber.d("JS Method Invoked: updateHeaderButton(%s)", json);

            JSHeaderButtonData data = JsonConverter.deserializeHeaderButtonData(json);

            if (data.isEmpty())
            {
                Timber.w("There was nothing to update.");
                return;
            }

            runOnUIThread(() -> applyHeaderButton(data));
        }

        private void applyHeaderButton(JSHeaderButtonData data)
        {
            // Each change is applied only if present, so e.g. data holding just an enabled flag
            // toggles the current button and keeps its text or icon.
            if (data.hasTextUpdate())
            {
                titleModel.setPrimaryRightTextButton(data.text, this::onTextButtonPressed);
            }

            if (data.hasIconUpdate())
            {
                titleModel.setPrimaryRightIcon(data.getIconResource(), this::onIconButtonPressed);
            }

            if (data.hasEnabledUpdate())
            {
                titleModel.togglePrimaryRightEnabled(data.isEnabled());
            }

            // One markDirty after all updates, so the header redraws once.
            titleModel.markDirty();
        }

        private void onTextButtonPressed(TextGutterModel model)
        {
            // Text and icon buttons both route to onToolbarButtonPressed, which asks the page to
            // handle the tap.
            onToolbarButtonPressed();
        }

        private void onIconButtonPressed(IconGutterModel model)
        {
            onToolbarButtonPressed();
        }

        @JavascriptInterface
        public void clearHeaderButton()
        {
            Timber.d("JS Method Invoked: clearHeaderButton()");

            runOnUIThread(this::clearHeaderRightItem);
        }

        private void clearHeaderRightItem()
        {
            titleModel.removePrimaryRightItem()
                      .markDirty();
        }

        @JavascriptInterface
        public void updateTitle(String title)
        {
            Timber.d("JS Method Invoked: updateTitle(%s)", title);

            runOnUIThread(() -> setTitleText(title));
        }

        private void setTitleText(String title)
        {
            titleModel.setTitle(title)
                      .markDirty();
        }

        @JavascriptInterface
        public void updateSecondaryHeaderText(String text)
        {
            Timber.d("JS Method Invoked: updateSecondaryHeaderText(%s)", text);

            // Blank text, including null, removes the secondary header; any other text shows it
            // with that text.
            if (StringUtils.isBlank(text))
            {
                runOnUIThread(this::hideSecondaryHeader);
            }
            else
            {
                runOnUIThread(() -> showSecondaryHeader(text));
            }
        }

        private void hideSecondaryHeader()
        {
            ViewHelper.removeViews(mSecondaryHeaderText);
        }

        private void showSecondaryHeader(String text)
        {
            ViewHelper.showViews(mSecondaryHeaderText);
            mSecondaryHeaderText.setText(text);
        }

        @JavascriptInterface
        public void setClipboardText(String text)
        {
            Timber.d("JS Method Invoked: setClipboardText(%s)", text);

            runOnUIThread(() -> setClipboard(text));
        }

        private static void setClipboard(String text)
        {
            AppUtil.setClipboardText(text);
        }

        @JavascriptInterface
        public void openInBrowser(String url)
        {
            Timber.d("JS Method Invoked: openInBrowser(%s)", url);

            runOnUIThread(() -> openLink(url));
        }

        private static void openLink(String url)
        {
            AppUtil.launchBrowser(url);
        }

        @JavascriptInterface
        public void returnToApp(String json)
        {
            Timber.d("JS Method Invoked: returnToApp(%s)", json);

            // Parsed on the JavaScript thread; the branch is chosen on the UI thread.
            JSReturnToAppData data = JsonConverter.deserializeReturnToAppData(json);

            runOnUIThread(() -> handleReturnToApp(data));
        }

        private void handleReturnToApp(JSReturnToAppData data)
        {
            // Empty data cancels the pending request and goes back. A link cancels it, refreshes
            // data and opens the deep link. A data payload refreshes, posts the result under the
            // request id and goes back without cancelling. Any other directive is handled like
            // empty data.
            if (data.isEmpty())
            {
                Timber.d("Navigating Back...");
                cancelPendingRequest(getRequestID());
                navigateBack();
            }
            else if (data.isLink())
            {
                Timber.d("Navigating Forward with Deep Link (After Refresh)...");
                cancelPendingRequest(getRequestID());
                refreshDataThen(() -> navigateToDeepLink(data));
            }
            else if (data.isData())
            {
                Timber.d("Navigating Back with Result Payload (After Refresh)...");
                refreshDataThen(() -> returnResultData(data));
            }
            else
            {
                Timber.w("Unknown Return To App Directive. Navigating Back...");
                cancelPendingRequest(getRequestID());
                navigateBack();
            }
        }

        private void navigateToDeepLink(JSReturnToAppData data)
        {
            openDeepLink(data.asLink());
        }

        private void returnResultData(JSReturnToAppData data)
        {
            // The result is posted before navigateBack, so it is already in place when this
            // fragment leaves.
            postOrUpdateResult(getRequestID(), data.asDataJson());
            navigateBack();
        }

        @JavascriptInterface
        public void canCloseResult(String canCloseStr)
        {
            Timber.d("JS Method Invoked: canCloseResult(%s)", canCloseStr);

            // Only "true" closes; anything else leaves the page open with no action.
            boolean shouldClose = Boolean.parseBoolean(canCloseStr);
            if (shouldClose)
            {
                // Set before navigating, so the onBack triggered by navigateBack skips asking the
                // page again and goes straight to the refresh.
                closeApproved = true;

                runOnUIThread(() -> navigateBackNow());
            }
        }

        private void navigateBackNow()
        {
            navigateBack();
        }

        @JavascriptInterface
        public void getContacts(String requestId)
        {
            Timber.d("JS Method Invoked: getContacts(%s)", requestId);

            // The permission outcome arrives in onContactsPermissionResult.
            DevicePermissionHandler.handlePermission(this::onContactsPermissionResult,
                    new DevicePermissionHandler.Permission[] {DevicePermissionHandler.Permission.CONTACTS});
        }

        private void onContactsPermissionResult(Boolean hasPermission)
        {
            // A denied permission is reported to the page with the permission-denied title text;
            // otherwise the contact list is fetched.
            if (!hasPermission)
            {
                webAppBridge.getContactsError(getString(R.string.permission_denied_title));
                return;
            }
            PhoneContactsHandler.getInstance()
                                .fetchContactList(WebUiFragment.this, this::sendContacts,
                                                  this::sendContactsError);
        }

        private void sendContacts(List<ContactBody> foundContacts)
        {
            webAppBridge.getContactsSuccess(foundContacts);
        }

        private void sendContactsError(Throwable error)
        {
            // A fetch failure is logged and its message sent to the page through getContactsError.
            Timber.w(error);

            webAppBridge.getContactsError(error.getMessage());
        }

        @JavascriptInterface
        public void triggerShareSheet(String url)
        {
            Timber.d("JS Method Invoked: triggerShareSheet(%s)", url);

            ExternalServiceHelper.share(WebUiFragment.this, url);
        }

        @JavascriptInterface
        public void lockPopup(String locked)
        {
            Timber.d("JS Method Invoked: lockPopup(%s)", locked);
        }
    }
}
