/*
 * Parses app-link urls and routes them three ways. A secure channel request opens the secure
 * message step and reports results through callback urls supplied by the caller. An action naming
 * an activation starts that activation with values taken from the url, and any other action is
 * matched against the action slices of a stored serial number. handleUrl drives all three paths,
 * and validation failures end either as an ErrorCode redirect to the stored error url or as a
 * status message in the current view. The singleton shares the callback urls and secure message
 * between parseCallbackParams, which stores them, and sendOtpResponse, cancel and reportError,
 * which read them later.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import java.util.List;

import unnamed.MultiDeviceActivation;
import unnamed.ActivationException;
import unnamed.ActivationStateHandler;
import unnamed.Action;
import unnamed.BaseActivationFlow;
import unnamed.CryptoApplication;
import unnamed.DataFieldsState;
import unnamed.StatusMessage;
import unnamed.LengthRange;
import unnamed.LicenseActivationFlow;
import unnamed.LicenseInstance;
import unnamed.MessageTemplate;
import unnamed.ParsedPacket;
import unnamed.ProtocolHandler;
import unnamed.RequestState;
import unnamed.SecureChannelMessageState;
import unnamed.AppConfiguration;
import unnamed.StandardActivation;
import unnamed.AppHelpers;

/**
 * Handles app-link urls for three cases: secure channel requests, activations named in the url,
 * and actions on an activated serial number. The singleton keeps the callback urls and the secure
 * message of the latest secure channel request whose urls were accepted.
 */
public class App2AppHandler {

    /**
     * Created lazily by getInstance and then kept, so stored callback urls outlive the request
     * that set them.
     */
    private static App2AppHandler instance;

    /**
     * null until parseCallbackParams first accepts a full set of values.
     */
    private String successUrl;
    private String errorUrl;
    private String cancelUrl;
    private String secureMessage;

    /**
     * Handles an incoming app link url.
     *
     * @param url The url to be parsed
     */
    public static void handleUrl(final String url)
    {

        // Set only after the callback urls are accepted. Errors are redirected to the caller only
        // when a usable error url exists; a failed parse leaves this false, and the error is shown
        // locally.
        boolean openChannel = false;

        ActivationException pendingException = null;

        try
        {
            // An environment failure is held rather than thrown, so a secure channel request can
            // still record its callback urls and have the failure reported to its error url.
            AbstractFlowManager.getInstance().verifyEnvironment(true);
        }
        catch (final ActivationException e)
        {
            pendingException = e;
        }

        try
        {

            final String actionString = url.substring(url.indexOf("://") + 3);
            final String[] pairs = AppHelpers.split(actionString, "?");
            Hashtable params = null;
            String action = null;

            if (pairs.length > 1)
            {
                // Parameters
                action = pairs[0];
                final String pairStrings = pairs[1];

                params = new Hashtable<>();
                final String[] pairStringsArray = AppHelpers.split(pairStrings, "&");
                for (int i = 0; i < pairStringsArray.length; ++i)
                {
                    final String[] parameters = AppHelpers.split(pairStringsArray[i], "=");
                    if (parameters.length == 2)
                    {
                        params.put(parameters[0].toLowerCase(), parameters[1]);
                    }
                }
            }
            else if (pairs.length == 1)
            {
                // No parameters
                action = pairs[0];
            }

            // Action names are matched ignoring case, here and in the activation and slice
            // searches below.
            if ("app2app_secure_channel".equals(action.toLowerCase()))
            {
                // Keep the callback urls so that errors can be reported back
                App2AppHandler.getInstance().parseCallbackParams(params);

                openChannel = true;
            }

            // Rethrown only after the callback urls are parsed, so an environment failure on a
            // secure channel request ends as an error-code redirect.
            if (pendingException != null)
            {
                throw pendingException;
            }

            // With the EULA enabled but not yet accepted, only request code 18
            // is handled.
            if (FlowManager.getConfiguration().getEula().isEnabled() && !AbstractStorageManager.getInstance().getState().isEulaAccepted())
            {
                AbstractFlowManager.getInstance().handleRequestCode(18);
                return;
            }

            // An empty action is sent to request code 18, the same as the unaccepted EULA case.
            if (AppHelpers.isNullOrEmpty(action))
            {
                AbstractFlowManager.getInstance().handleRequestCode(18);
            }
            else
            {

                if (openChannel)
                {
                    App2AppHandler app2App = App2AppHandler.getInstance();

                    // Error code 2 is returned when multi-device activation is off or no secure
                    // channel application is configured (index -1). Error code 4 is returned when
                    // no instance is activated yet.
                    if (!AppHelpers.usesMultiDeviceActivation())
                    {
                        app2App.redirectWithErrorCode(2);
                        return;
                    }

                    if (FlowManager.getConfiguration().getApplications().getSecureChannelIndex() == -1)
                    {
                        app2App.redirectWithErrorCode(2);
                        return;
                    }

                    if (!AppHelpers.hasActivatedInstance())
                    {
                        app2App.redirectWithErrorCode(4);
                        return;
                    }

                    // The secure message stored by parseCallbackParams for this request is handed
                    // to the new step, which becomes the current step before refresh shows it.
                    ProtocolHandler view = AbstractFlowManager.getInstance().getCurrentView();
                    SecureChannelMessageState secureChannelMessage = new SecureChannelMessageState(view);
                    AbstractFlowManager.getInstance().setCurrentStep(secureChannelMessage);
                    secureChannelMessage.setExternalMessage(app2App.secureMessage);
                    secureChannelMessage.refresh();
                    return;
                }

                // Search the slices to activate.
                final List list = FlowManager.getConfiguration().getActivations().getActivations();
                // The loop stops at the first activation entry whose name matches, so later
                // entries with the same name are never used.
                boolean activationIdentified = false;
                for (int i = 0; !activationIdentified && i < list.size(); ++i)
                {
                    // The list also holds the help items of the activation choice.
                    if (!(list.get(i) instanceof RequestState)) continue;
                    final RequestState activationState = (RequestState) list.get(i);
                    if (activationState.getName().toLowerCase().equals(action.toLowerCase()))
                    {
                        activationIdentified = true;

                        // This flag decides whether the matched entry is treated as a
                        // MultiDeviceActivation or a StandardActivation, and it is cast to that
                        // type.
                        if (!FlowManager.getConfiguration().getActivations().isStandardActivation())
                        {
                            final MultiDeviceActivation activation = (MultiDeviceActivation) activationState;

                            final String autolaunchError = FlowManager.getConfiguration().getGeneral().getLabel("AutoLaunchError")
                                    .getText();
                            final String serialNumberAlreadyActivated = activation.getLicenseActivation().getLabel("SerialNumberAlreadyActivated")
                                    .getText();

                            // Rejects a further activation when an instance is already activated
                            // and only one instance is allowed.
                            if (AppHelpers.hasActivatedInstance() && !AppHelpers.allowsMultipleInstances())
                            {
                                throw new ActivationException("SerialNumberAlreadyActivated", serialNumberAlreadyActivated);
                            }

                            final LicenseActivationFlow licenseActivation = new LicenseActivationFlow(
                                    AbstractFlowManager.getInstance().getCurrentView());
                            licenseActivation.activationMethod = activation;

                            // When an authorization code is required, the values come from the url
                            // through startActivationWithCode; otherwise the activation flow is
                            // shown for the user to complete.
                            if (activation.getLicenseActivation().getOnlineLicense().isAuthorizationCodeRequired())
                            {
                                startActivationWithCode(params, licenseActivation, autolaunchError);
                            }
                            else
                            {
                                AbstractFlowManager.getInstance().setCurrentStep(licenseActivation);
                                AbstractFlowManager.getInstance().getCurrentStep().refresh();
                            }
                        }
                        else
                        {
                            final StandardActivation slice = (StandardActivation) activationState;

                            final String autolaunchError = FlowManager.getConfiguration().getGeneral().getLabel("AutoLaunchError")
                                    .getText();
                            final String serialNumberAlreadyActivated = slice.getActivationData().getLabel("SerialNumberAlreadyActivated").getText();

                            if (AppHelpers.hasActivatedInstance() && !AppHelpers.allowsMultipleInstances())
                            {
                                throw new ActivationException("SerialNumberAlreadyActivated", serialNumberAlreadyActivated);
                            }
                            if (slice.getActivationData().getOnlineData().isAuthorizationCodeRequired())
                            {

                                final ActivationStateHandler activationHandler = new ActivationStateHandler(
                                        AbstractFlowManager.getInstance().getCurrentView());
                                activationHandler.activationMethod = slice;

                                startActivationWithCode(params, activationHandler, autolaunchError);
                            }
                            else
                            {

                                // Each value stays null when it is absent from the url; the
                                // password code is read from the erc parameter.
                                String serialNumber = null;
                                String activationCode = null;
                                String passwordCode = null;
                                String userId = null;
                                String challenge = null;

                                if (params != null)
                                {
                                    serialNumber = (String) params.get("serialnumber");
                                    activationCode = (String) params.get("activationcode");
                                    passwordCode = (String) params.get("erc");
                                    userId = (String) params.get("userid");
                                    challenge = (String) params.get("challenge");
                                }

                                // Uppercased before validation, so lowercase hex in the url passes
                                // the hex check.
                                if (!AppHelpers.isNullOrEmpty(passwordCode))
                                {
                                    passwordCode = passwordCode.toUpperCase();
                                }

                                // The active token decides whether codes are checked as hex
                                // (alternate format) or as decimal digits.
                                final ParsedPacket packet = AbstractStorageManager.getActiveToken();

                                // Verify that replies are valid and do not exceed
                                // range
                                if (!AppHelpers.isNullOrEmpty(serialNumber)) // Serial number format
                                {
                                    // A serial number must be all digits and at most 7 characters,
                                    // so "1234567" passes, while "12345678" and "12A4" fail.
                                    boolean invalidSerialNumber = !(AppHelpers.isDigits(serialNumber));

                                    boolean tooLongSerialNumber = serialNumber.length() > 7;
                                    if (invalidSerialNumber || tooLongSerialNumber)
                                    {
                                        throw new ActivationException("AutoLaunchError", autolaunchError);
                                    }
                                }

                                if (!AppHelpers.isNullOrEmpty(activationCode)) // Activation code
                                {
                                    boolean invalidActivationCode = (packet.isAlternateFormat() && !AppHelpers.isHex(activationCode))
                                            || (!packet.isAlternateFormat() && !AppHelpers.isDigits(activationCode));
                                    boolean tooLongActivationCode = activationCode.length() > AppHelpers.getMaxActivationCodeLength();
                                    if (invalidActivationCode || tooLongActivationCode)
                                    {
                                        throw new ActivationException("AutoLaunchError", autolaunchError);
                                    }
                                }

                                if (!AppHelpers.isNullOrEmpty(passwordCode)) // Password code
                                {

                                    boolean invalidPasswordCode = (packet.isAlternateFormat() && !AppHelpers.isHex(passwordCode))
                                            || (!packet.isAlternateFormat() && !AppHelpers.isDigits(passwordCode));

                                    // Password codes may have up to 91 characters; the user id
                                    // check below allows up to 40.
                                    boolean tooLongPasswordCode = passwordCode.length() > 91;

                                    if (invalidPasswordCode || tooLongPasswordCode)
                                    {
                                        throw new ActivationException("AutoLaunchError", autolaunchError);
                                    }
                                }

                                if (!AppHelpers.isNullOrEmpty(userId))
                                {
                                    if (userId.length() > 40)
                                    {
                                        throw new ActivationException("AutoLaunchError", autolaunchError);
                                    }
                                }

                                // The challenge is length-checked only when post-activation needs
                                // a challenge. The limit is the first maximum length of the crypto
                                // application at the post-activation index; otherwise the
                                // challenge is passed on unchecked.
                                final boolean isChallengeSla = AppHelpers.hasPostActivation() && AppHelpers.needsActivationChallenge();

                                if (!AppHelpers.isNullOrEmpty(challenge) && isChallengeSla && (challenge.length() > packet
                                        .getCryptoApplication(slice.getPostActivation().getCryptoAppIndex()).getMaxLengths()[0]))
                                {
                                    throw new ActivationException("AutoLaunchError", autolaunchError);
                                }

                                // The handler is registered as the current step first, and
                                // activateWithCodes is called through getCurrentStep so it runs on
                                // the registered step.
                                final ActivationStateHandler activationHandler = new ActivationStateHandler(
                                        AbstractFlowManager.getInstance().getCurrentView());
                                activationHandler.activationMethod = slice;
                                AbstractFlowManager.getInstance().setCurrentStep(activationHandler);
                                ((ActivationStateHandler) AbstractFlowManager.getInstance().getCurrentStep())
                                        .activateWithCodes(serialNumber, activationCode, passwordCode, userId, challenge);
                            }
                        }
                    }
                }

                // If none of the activation slices match the callback url,
                // look for a matching slice of an activated serial number.
                if (!activationIdentified)
                {
                    // Any action that matched no activation name is treated as an action on a
                    // stored serial number.
                    App2AppHandler.launchActionForSerial(action, params);
                }
            }

        }
        catch (final ActivationException e)
        {
            // A secure channel request reports the error through its error url via reportError;
            // any other request shows the error in the current view.
            if (openChannel)
            {
                // Report error with secure channel
                App2AppHandler.getInstance().reportError(e);
            }
            else
            {
                AbstractFlowManager.getInstance().getCurrentView().show(new StatusMessage(e));
            }
        }
    }

    private App2AppHandler()
    {
        // Nothing
    }

    /**
     * Created on first use. The stored callback urls stay until the next parseCallbackParams call
     * that accepts its urls replaces them.
     */
    public static App2AppHandler getInstance()
    {
        if (instance == null)
        {
            instance = new App2AppHandler();
        }

        return instance;
    }

    /**
     * Saves and decodes callback urls and secure message, if they are available.
     */
    public final void parseCallbackParams(final Hashtable parameters) throws ActivationException
    {
        try
        {

            // An empty parameter table, or a missing or empty x-success, x-error, x-cancel or
            // secure_message, rejects the request.
            if ((parameters == null) || parameters.isEmpty())
            {
                throw new ActivationException("AutoLaunchError", FlowManager.getConfiguration().getGeneral().getLabel("AutoLaunchError")
                        .getText());
            }

            String success = (String) parameters.get("x-success");
            String error = (String) parameters.get("x-error");
            String cancel = (String) parameters.get("x-cancel");

            final String message = (String) parameters.get("secure_message");

            if (AppHelpers.isNullOrEmpty(success) || AppHelpers.isNullOrEmpty(error) || AppHelpers
                    .isNullOrEmpty(cancel) || AppHelpers.isNullOrEmpty(message))
            {
                throw new ActivationException("AutoLaunchError", FlowManager.getConfiguration().getGeneral().getLabel("AutoLaunchError")
                        .getText());
            }

            // Urls may arrive encoded.
            success = decodeUrl(success);
            error = decodeUrl(error);
            cancel = decodeUrl(cancel);

            // Every url must match one of the allowed urls
            if (!isAllowedUrl(success) || !isAllowedUrl(error) || !isAllowedUrl(cancel))
            {
                throw new ActivationException("AutoLaunchError", FlowManager.getConfiguration().getGeneral().getLabel("AutoLaunchError")
                        .getText());
            }

            // Stored only once all are accepted, so a rejected link leaves the earlier ones in place
            successUrl = success;
            errorUrl = error;
            cancelUrl = cancel;
            secureMessage = message;

        }
        catch (final Exception e)
        {
            // Every failure inside, including runtime errors, is rethrown as the same
            // AutoLaunchError, so callers see a single error kind.
            throw new ActivationException("AutoLaunchError", FlowManager.getConfiguration().getGeneral().getLabel("AutoLaunchError")
                    .getText());
        }

    }

    /**
     * Fills the %_OTP_% placeholder of the stored success url with value and opens it, so
     * parseCallbackParams must have stored that url first.
     */
    public final void sendOtpResponse(final String value)
    {
        final MessageTemplate message = new MessageTemplate();
        message.setUrl(successUrl);
        AppHelpers.fillPlaceholder(message, "%_OTP_%", value);
        openUrl(message);
    }

    public final void cancel()
    {
        redirect(cancelUrl);
    }

    /**
     * Maps known error keys to caller error codes: RootDetection gives 3, an invalid transaction
     * message or image gives 5, and an incorrect license gives 6. An invalid signature gives 7,
     * ApplicationLocked gives 8, SVModified or a wrong crypto application index gives 2, and any
     * other key gives 1.
     */
    public final void reportError(ActivationException e)
    {

        int errorCode = 1;

        String errorKey = e.getCode();

        // We build different error codes for common types of error
        if ("RootDetection".equals(errorKey))
        {
            errorCode = 3;
        }
        else if ("TransactionMessageImageNotValid".equals(errorKey) || "TransactionMessageNotValid".equals(errorKey))
        {
            errorCode = 5;
        }
        else if ("TransactionMessageLicenseIncorrect".equals(errorKey))
        {
            errorCode = 6;
        }
        else if ("TransactionMessageSignatureNotValid".equals(errorKey))
        {
            errorCode = 7;
        }
        else if ("ApplicationLocked".equals(errorKey))
        {
            errorCode = 8;
        }
        else if ("SVModified".equals(errorKey) || "TransactionMessageCryptoApplicationIndexIncorrect"
                .equals(errorKey))
        {
            errorCode = 2;
        }

        redirectWithErrorCode(errorCode);
    }

    private void redirectWithErrorCode(int errorCode)
    {
        StringBuffer url = new StringBuffer(errorUrl);
        if (errorUrl.indexOf("?") == -1)
        {
            url.append('?');
        }
        else
        { // parameters already
            url.append('&');
        }
        url.append("ErrorCode=").append(errorCode);

        redirect(url.toString());
    }

    private void redirect(final String url)
    {
        final MessageTemplate message = new MessageTemplate();
        message.setUrl(url);
        openUrl(message);
    }

    /**
     * Opening goes through the flow manager's request handling; a failure there is shown in the
     * current view instead of reaching the caller.
     */
    private static void openUrl(final MessageTemplate message)
    {

        try
        {
            AbstractFlowManager.getInstance().handleRequest(message);
        }
        catch (final ActivationException e)
        {
            AbstractFlowManager.getInstance().getCurrentView().show(new StatusMessage(e));
        }

    }

    /**
     * Decodes once, and decodes again only if the result still holds "%3A%2F%2F", the encoded form
     * of "://", so a url encoded twice still comes out plain.
     */
    private static String decodeUrl(final String url)
    {
        String afterDecode = AppHelpers.urlDecode(url);

        // Handle case of double encoded url
        if (afterDecode.indexOf("%3A%2F%2F") != -1)
        {
            afterDecode = AppHelpers.urlDecode(afterDecode);
        }

        return afterDecode;
    }

    /**
     * Accepts the url when any configured allowed url matches it; an empty list rejects every url.
     */
    private static boolean isAllowedUrl(final String url)
    {
        boolean allowed = false;
        List allowedUrls = FlowManager.getConfiguration().getGeneral().getAllowedUrls();

        for (int i = 0; !allowed && i < allowedUrls.size(); ++i)
        {
            final MessageTemplate trustedUrl = (MessageTemplate) allowedUrls.get(i);

            if (matchesAllowedUrl(url, trustedUrl.getUrl()))
            {
                allowed = true;
            }
        }

        return allowed;
    }

    private static boolean matchesAllowedUrl(final String url, final String allowedUrl)
    {
        if (!url.startsWith(allowedUrl))
        {
            return false;
        }

        final int schemeEnd = allowedUrl.indexOf("://");
        if (schemeEnd == -1)
        {
            return true;
        }

        // When the allowed url ends inside its host part, the url must not continue that host
        final String allowedAuthority = allowedUrl.substring(schemeEnd + 3);
        if (allowedAuthority.length() == 0 || allowedAuthority.indexOf('/') != -1 || allowedAuthority.indexOf('?') != -1
                || allowedAuthority.indexOf('#') != -1)
        {
            return true;
        }

        int i = allowedUrl.length();
        if (i < url.length() && url.charAt(i) == ':' && allowedAuthority.indexOf(':') == -1)
        {
            ++i;
            while (i < url.length() && Character.isDigit(url.charAt(i)))
            {
                ++i;
            }
        }

        return i == url.length() || "/?#".indexOf(url.charAt(i)) != -1;
    }

    /**
     * Picks the stored instance for the url's serial number, finds the action slice named by type,
     * and then either starts that slice's normal flow or prefills its data fields from the url.
     */
    private static void launchActionForSerial(final String type, final Hashtable parameters) throws ActivationException
    {
        final AppConfiguration flow = FlowManager.getConfiguration();

        final String autolaunchError = flow.getGeneral().getLabel("AutoLaunchError").getText();
        final String serialNumberNotFound = flow.getGeneral().getLabel("AutoLaunchSerialNumberNotFound").getText();

        String serialNumber = null;

        // Get the serial number to search for
        if (parameters != null)
        {
            serialNumber = (String) parameters.remove("serialnumber");
        }
        // A serial number is required when multiple instances are allowed; with a single instance
        // it may be left out.
        if (AppHelpers.isNullOrEmpty(serialNumber) && AppHelpers.allowsMultipleInstances())
        {
            throw new ActivationException("AutoLaunchError", autolaunchError);
        }

        LicenseInstance selectedInstance = null;

        // Find if file contains a serial number that matches request
        final List targetSerialNumbers = AbstractStorageManager.getInstance().getState().getInstances();

        ParsedPacket selectedToken = null;

        if (!AppHelpers.isNullOrEmpty(serialNumber))
        {
            // The loop does not stop at a match, so if two instances share the serial number
            // (ignoring case), the last one is selected.
            for (int i = 0; i < targetSerialNumbers.size(); ++i)
            {
                final LicenseInstance instance = (LicenseInstance) targetSerialNumbers.get(i);
                final ParsedPacket token = AbstractStorageManager.getTokenFor(instance);

                if (serialNumber.toLowerCase().equals(token.getSerialNumber().toLowerCase()))
                {
                    selectedToken = token;
                    selectedInstance = instance;
                }
            }
            // A serial number that matches no stored instance fails with
            // AutoLaunchSerialNumberNotFound.
            if (selectedInstance == null)
            {
                throw new ActivationException("AutoLaunchSerialNumberNotFound", serialNumberNotFound);
            }
            AbstractFlowManager.getInstance().setSelectedProfile(selectedInstance);
            // If serial number not defined, take first on the list
        }
        else if (targetSerialNumbers.size() > 0)
        {
            // Without a serial number the first stored instance is used; when none is stored, the
            // token comes from getTokenFor(null).
            AbstractFlowManager.getInstance().setSelectedProfile((LicenseInstance) targetSerialNumbers.get(0));
            selectedToken = AbstractStorageManager.getTokenFor((LicenseInstance) targetSerialNumbers.get(0));
        }
        else
        {
            selectedToken = AbstractStorageManager.getTokenFor(null);
        }

        // A null token, or one that fails isTypeOneOrThree, is sent to request code 18 instead of
        // a slice.
        if ((selectedToken == null) || !selectedToken.isTypeOneOrThree())
        {
            AbstractFlowManager.getInstance().handleRequestCode(18);
        }
        else
        {
            // Check that the type parameter matches one of the slices
            final List slices = FlowManager.getConfiguration().getApplications().getActions();
            Action currentSlice = null;

            // Entries that are not Action are skipped, and the first name match (ignoring case)
            // wins.
            for (int i = 0; (currentSlice == null) && (i < slices.size()); ++i)
            {
                if (slices.get(i) instanceof Action)
                {
                    final Action slice = (Action) slices.get(i);
                    if (slice.getName().toLowerCase().equals(type.toLowerCase()))
                    {
                        currentSlice = slice;
                    }
                }
            }

            if (currentSlice == null)
            {
                throw new ActivationException("AutoLaunchError", autolaunchError);
            }
            else if ((currentSlice != null) && !currentSlice.isCryptoAppEnabled())
            {
                // Launch the normal flow of this slice
                AbstractFlowManager.getInstance().handleRequest(AppHelpers.outputRequest(currentSlice));
            }
            else
            {
                // The crypto application is taken from the selected token at the slice's
                // application index.
                final CryptoApplication application = selectedToken.getCryptoApplication(currentSlice.getApplicationIndex());

                // Compute actual number of data fields to fill
                if (AppHelpers.usesCryptoApp(currentSlice))
                {
                    // The field count comes from the crypto application but drops to 0 when the
                    // slice scans its data fields, and then no url values are read.
                    byte numOfDataFields = application.getDataFieldCount();
                    if (AppHelpers.scansDataFields(currentSlice))
                    {
                        numOfDataFields = 0;
                    }

                    final String[] dataFields = new String[numOfDataFields];
                    if (numOfDataFields > 0)
                    {
                        // Add challenge
                        String challenge = null;
                        // A single field takes the challenge parameter, while several fields take
                        // dtf1, dtf2 and so on, so a count of 3 reads dtf1 to dtf3. Without
                        // parameters the fields stay null.
                        if ((parameters != null) && (numOfDataFields == 1))
                        {
                            challenge = (String) parameters.get("challenge");
                            dataFields[0] = challenge;
                        }
                        else if (parameters != null)
                        {
                            for (int i = 0; i < numOfDataFields; ++i)
                            {
                                dataFields[i] = (String) parameters.get("dtf" + (i + 1));
                            }
                        }

                        for (int i = 0; i < numOfDataFields; ++i)
                        {
                            // Each field, including a null one, is checked by LengthRange for its
                            // index, and any out-of-range value rejects the whole url.
                            final boolean outOfRange = LengthRange.isOutOfRange(currentSlice, selectedToken, i, dataFields[i]);
                            if (outOfRange)
                            {
                                throw new ActivationException("AutoLaunchError", autolaunchError);
                            }
                        }

                    }

                    // Add the responses to data field on temporary storage
                    ContextDataManager.addSessionContextWithOrigin(dataFields, ContextDataManager.Type.DATA_FIELDS,
                            ContextDataManager.Origin.AUTOLAUNCH);

                    // The step gets the slice's position in the full actions list, where entries
                    // that are not Action still count.
                    final DataFieldsState currentState = new DataFieldsState(
                            AbstractFlowManager.getInstance().getCurrentView(), slices.indexOf(currentSlice));
                    AbstractFlowManager.getInstance().setCurrentStep(currentState);

                    AbstractFlowManager.getInstance().getCurrentStep().refresh();
                }
                else
                {
                    AbstractFlowManager.getInstance().handleRequestCode(18);
                }
            }
        }
    }

    /**
     * Rejects an identifier, authorization code or activation password longer than 40 characters,
     * and an authorization code that is not printable; userId is passed on unchecked. It then
     * registers the handler as the current step and calls activate on it.
     */
    private static void startActivationWithCode(Hashtable parameters, final BaseActivationFlow activationHandler,
                                                final String autolaunchError) throws ActivationException
    {
        // Parameters
        String activationIdentifier = null;
        String authorizationCode = null;
        String activationPassword = null;
        String userId = null;

        if (parameters != null)
        {
            activationIdentifier = (String) parameters.get("identifier");
            authorizationCode = (String) parameters.get("authorizationcode");
            activationPassword = (String) parameters.get("activationpassword");
            userId = (String) parameters.get("userid");
        }

        // Verify parameters length.
        if (!AppHelpers.isNullOrEmpty(activationIdentifier) && (activationIdentifier.length() > 40))
        {
            throw new ActivationException("AutoLaunchError", autolaunchError);
        }

        if (!AppHelpers.isNullOrEmpty(authorizationCode) && ((authorizationCode.length() > 40) || !BaseActivationFlow
                .isPrintable(authorizationCode)))
        {
            throw new ActivationException("AutoLaunchError", autolaunchError);
        }

        if (!AppHelpers.isNullOrEmpty(activationPassword) && activationPassword.length() > 40)
        {
            throw new ActivationException("AutoLaunchError", autolaunchError);
        }
        AbstractFlowManager.getInstance().setCurrentStep(activationHandler);
        ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activate(activationIdentifier, authorizationCode,
                activationPassword, userId);

    }

}
