/*
 * Runs the data-field step of one configured action, chosen by its index in the configuration's
 * action list. refresh checks geolocation first when both the application and the action enable
 * it; execute then either sends the action's output request, rebuilds the data-field screen from
 * fields saved at the signature backup step, or defers to the inherited flow. proceed, onRequest
 * and onBack react to the current screen number (6 for entry, 17 for scanned fields, 18 for the
 * shown result). sendRequest gathers and length-checks the field values, gets a biometric password
 * if needed, generates the result, and either shows it or passes it to handleResponse. Field
 * values and kept responses travel between these calls through ContextDataManager session entries,
 * and waitingValidation records that a validation task was started.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.FlowStep;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache;

import java.util.Hashtable;

public final class DataFieldsState extends BasePermissionFlow
{
    /**
     * Position of the action in the configured action list; only getIndex reads it after
     * construction.
     */
    private int index;
    /**
     * Loaded once in the constructor; every method reads its switches, labels and error texts from
     * this action.
     */
    private Action definition;
    /**
     * Set true only by handleResponse and never reset in this class; once true, onBack finishes
     * the flow instead of deferring to the parent on any screen.
     */
    private boolean waitingValidation = false;

    public DataFieldsState(ProtocolHandler protocolHandle, int i)
    {
        super(protocolHandle);
        this.index = i;
        // An index outside the action list fails here, at construction, before any screen is
        // shown.
        this.definition = (Action) FlowManager.getConfiguration().getApplications().getActions().get(i);
    }

    @Override
    public final void refresh()
    {
        // Both switches must be on; if either is off the geolocation step is skipped and execute
        // runs at once.
        if (AppHelpers.usesGeolocation() == true && definition.isLocationEnabled() == true)
        {
            checkGeolocation();
        }
        else
        {
            execute();
        }
    }

    @Override
    protected final void execute()
    {
        try
        {
            // Stays false for crypto-app actions, because the template text is only searched when
            // the crypto application is off.
            boolean missingIdentifier = false;

            // Verify whether the user identification token field is present in the template.
            if (definition.isCryptoAppEnabled() == false)
            {
                MessageTemplate template = AppHelpers.outputRequest(definition);
                String[] keywords = new String[]{"%_UserIdentifier_%"};
                // Stops at the first keyword absent from the template text; with the single
                // keyword, a template "Hi %_UserIdentifier_%" leaves the flag false, while "Hi"
                // sets it true.
                for (int i = 0; i < keywords.length && missingIdentifier == false; i++)
                {
                    if (template.getText().indexOf(keywords[i]) == -1)
                    {
                        missingIdentifier = true;
                    }
                }
            }

            // Without the identifier placeholder, the output request is sent directly and no data
            // fields are collected.
            if (missingIdentifier == true)
            {
                clearContext();
                AbstractFlowManager.getInstance().handleRequest(AppHelpers.outputRequest(definition));
            }
            else
            {
                // Fields saved at the signature backup step take priority: when present, the
                // screen is rebuilt from them and the inherited flow in super.execute is not run.
                String[] savedFields = (String[]) ContextDataManager.findSessionContext(Type.DATA_FIELDS, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP);
                if (savedFields != null)
                {
                    navigator.show(AppHelpers.dataFieldsScreen(definition, savedFields));
                }
                else
                {
                    super.execute();
                }
            }
        }
        catch (ActivationException e)
        {
            // The error dialog is shown first, then the context is cleared so the next attempt
            // starts empty.
            navigator.show(AppHelpers.errorDialog(e));
            clearContext();
        }
    }

    @Override
    protected final void proceed() throws ActivationException
    {
        // Only crypto-app actions collect data fields; any other action goes straight to its
        // output request.
        if (definition.isCryptoAppEnabled() == true)
        {
            if (AppHelpers.scansDataFields(definition) == true)
            {
                navigator.show(AppHelpers.dataFieldsScanScreen(definition));
            }
            else if (AppHelpers.isTokenPasswordProtected() == true || AppHelpers.hasTypedDataField(definition) == true)
            {
                // showDataFieldsScreen starts the watcher again, so it is started twice on this
                // path.
                AbstractFlowManager.getInstance().startBackgroundWatcher();
                // May be null when nothing was saved from an autolaunch; it is passed as is to the
                // screen builder.
                String[] savedFields = (String[]) ContextDataManager.getSessionContext(Type.DATA_FIELDS, Origin.AUTOLAUNCH);
                showDataFieldsScreen(savedFields);
            }
            else
            {
                // No data-field screen is needed, so the request is sent with a null password;
                // sendRequest replaces it only when biometrics are used and no password is cached.
                sendRequest(null);
            }
        }
        else
        {
            clearContext();
            AbstractFlowManager.getInstance().handleRequest(AppHelpers.outputRequest(definition));
        }
    }

    @Override
    public final void onBack()
    {
        AbstractFlowManager afm = AbstractFlowManager.getInstance();
        // While a result is pending, back presses are ignored on every screen.
        if (!afm.resultPending)
        {
            // Screen 17 is the scanned-field screen handled in onRequest; after a validation task
            // has started, back also leaves to the menu.
            if (navigator.getScreen() == 17 || waitingValidation == true)
            {
                // Launch the menu
                clearContext();
                try
                {
                    AbstractFlowManager.getInstance().completeConfirmedFlow();
                }
                catch (ActivationException e)
                {
                    navigator.show(AppHelpers.errorDialog(e));
                }
            }
            else if (navigator.getScreen() == 1)
            {
                // On screen 1, back only clears the context and shows no other screen.
                clearContext();
            }
            else if (navigator.getScreen() == 0)
            {
                // Launch the menu
                clearContext();
                try
                {
                    AbstractFlowManager.getInstance().completeConfirmedFlow();
                }
                catch (ActivationException e)
                {
                    navigator.show(AppHelpers.errorDialog(e));
                }
            }
            else
            {
                super.onBack();
            }
        }
    }

    @Override
    public final void onRequest(int key)
    {
        try
        {
            // Screen 6 is the data-field entry screen; its field 2 holds the typed password.
            if (navigator.getScreen() == 6)
            {
                // Key 0 leaves the state. When none of the three conditions hold, the application
                // is closed.
                if (key == 0)
                {
                    // The application is closed only when there is no settings list, no scanning
                    // and exactly one action; otherwise the flow ends normally.
                    if (AppHelpers.hasSettingsList() == true || AppHelpers.scansDataFields(definition) == true || AppHelpers.hasSingleAction() == false)
                    {
                        clearContext();
                        AbstractFlowManager.getInstance().completeConfirmedFlow();
                    }
                    else
                    {
                        navigator.closeApplication();
                    }
                }
                else if (key == '\t')
                {
                    // The tab key leaves this state for the settings screen.
                    clearContext();

                    // the menu might be already launched, calling the launch menu will show the menu if needed but
                    // it will not relaunch the menu (and trigger the it processes if the menu is already shown)
                    AbstractFlowManager.getInstance().showSettingsScreen();
                }
                else
                {
                    // sendRequest replaces the empty string with the biometric secret only when no
                    // password is cached. Otherwise the token call takes the cached password.
                    if (AppHelpers.usesBiometrics() == true)
                    {
                        // The password is obtained through biometrics, so an empty string is passed.
                        sendRequest("");
                    }
                    else
                    {
                        // Field 2 of the screen is used as the password; with biometrics the empty
                        // string is passed instead.
                        sendRequest(navigator.getField(2));
                    }
                }
            }
            else if (navigator.getScreen() == 17)
            {
                if (key == 0)
                {
                    clearContext();
                    AbstractFlowManager.getInstance().completeConfirmedFlow();
                }
                else
                {
                    // Field 12 holds the scanned content and field 15 the acquisition id, which
                    // must be decimal digits for parseInt.
                    String fieldFormat = navigator.getField(12);
                    int acquisitionId = Integer.parseInt(navigator.getField(15));
                    CryptoApplication app = AbstractStorageManager.getActiveToken().getCryptoApplication(definition.getApplicationIndex());
                    int DTFnumber = app.getDataFieldCount();
                    // The parser is told whether more than one data field is configured for the
                    // application.
                    boolean multiple = DTFnumber > 1;
                    Hashtable<String, String> dtfs = AppHelpers.parseScannedFields(fieldFormat, acquisitionId, definition, multiple);
                    Hashtable<Integer, String> fields = new Hashtable<>();
                    // Keys DTF1 to DTF8 are mapped to zero-based indexes, and highestFieldFound
                    // ends as the largest n found. Example: keys DTF1 and DTF3 give fields {0, 2}
                    // and highestFieldFound 3. Keys above DTF8 are not examined.
                    int highestFieldFound = 0;

                    if (dtfs.containsKey("DTF1") == true)
                    {
                        highestFieldFound = 1;
                        fields.put(new Integer(0), dtfs.get("DTF1"));
                    }
                    if (dtfs.containsKey("DTF2") == true)
                    {
                        highestFieldFound = 2;
                        fields.put(new Integer(1), dtfs.get("DTF2"));
                    }
                    if (dtfs.containsKey("DTF3") == true)
                    {
                        highestFieldFound = 3;
                        fields.put(new Integer(2), dtfs.get("DTF3"));
                    }
                    if (dtfs.containsKey("DTF4") == true)
                    {
                        highestFieldFound = 4;
                        fields.put(new Integer(3), dtfs.get("DTF4"));
                    }
                    if (dtfs.containsKey("DTF5") == true)
                    {
                        highestFieldFound = 5;
                        fields.put(new Integer(4), dtfs.get("DTF5"));
                    }
                    if (dtfs.containsKey("DTF6") == true)
                    {
                        highestFieldFound = 6;
                        fields.put(new Integer(5), dtfs.get("DTF6"));
                    }
                    if (dtfs.containsKey("DTF7") == true)
                    {
                        highestFieldFound = 7;
                        fields.put(new Integer(6), dtfs.get("DTF7"));
                    }
                    if (dtfs.containsKey("DTF8") == true)
                    {
                        highestFieldFound = 8;
                        fields.put(new Integer(7), dtfs.get("DTF8"));
                    }

                    ParsedPacket packet = AbstractStorageManager.getActiveToken();
                    // Same count as DTFnumber, read again from the active token.
                    byte maxId = packet.getCryptoApplication(definition.getApplicationIndex()).getDataFieldCount();

                    // verifies that the highest data field found is not greater than the count of data fields in the settings
                    if (highestFieldFound > maxId)
                    {
                        String errorMsg = definition.getError("ImageInvalid").getText();
                        throw new ActivationException("ImageInvalid", errorMsg);
                    }

                    // Check each data field of the application against the fields found in the DTFs
                    InputDtf[] dtf = definition.getInputDtfs();
                    // Every configured field must match the scan: scan-type fields (input type 1)
                    // must be present, all others absent. The definition must list at least maxId
                    // input entries.
                    for (int i = 0; i < maxId; i++)
                    {
                        // A data field that is not of the scan type but was found in a DTF
                        if ((dtf[i].getInputType() != 1 && fields.containsKey(new Integer(i)) == true)
                            // A scanned data field that was not found in a DTF
                            || (dtf[i].getInputType() == 1 && fields.containsKey(new Integer(i)) == false))
                        {
                            // Error because the scanned data fields do not match the definition.
                            String errorMsg = definition.getError("ImageInvalid").getText();
                            throw new ActivationException("ImageInvalid", errorMsg);
                        }

                        if (fields.containsKey(new Integer(i)) == true)
                        {
                            // Fetch the data field value
                            String value = fields.get(new Integer(i));

                            // Only fields found in the scan are range-checked here; sendRequest
                            // checks all fields again later.
                            if (LengthRange.isOutOfRange(definition, packet, i, value) == true)
                            {
                                // Error, the data value does not fit in the length range
                                String errorMsg = definition.getError("ImageInvalid").getText();
                                throw new ActivationException("ImageInvalid", errorMsg);
                            }
                        }
                    }

                    // Fetch all data fields
                    String[] dFields = new String[DTFnumber];
                    // Missing keys give null entries. Example: DTFnumber 3 with only DTF1 and DTF2
                    // scanned gives a null third entry.
                    for (int i = 0; i < DTFnumber; i++)
                    {
                        dFields[i] = dtfs.get("DTF" + (i + 1));
                    }

                    // Stored with origin SCANNER so that sendRequest reads scan-type values from
                    // this entry.
                    ContextDataManager.addSessionContextWithOrigin(dFields, Type.DATA_FIELDS, Origin.SCANNER);

                    // A screen is shown when a password must be typed, fields must be displayed or
                    // any field is typed; otherwise the request is sent straight away.
                    if (AppHelpers.isTokenPasswordProtected() == true || definition.showsDataFields() == true || AppHelpers.hasTypedDataField(definition) == true)
                    {
                        AbstractFlowManager.getInstance().startBackgroundWatcher();
                        showDataFieldsScreen(dFields);
                    }
                    else
                    {
                        sendRequest(null);
                    }
                }
            }
            else if (navigator.getScreen() == 18)
            {
                // Screen 18 shows the result; Enter continues with the response and fields that
                // sendRequest kept in session context.
                if (key == '\n')
                {
                    AuthResult response = (AuthResult) ContextDataManager.getSessionContext(Type.RESPONSE);
                    String[] inputDataFields = (String[]) ContextDataManager.getSessionContext(Type.DATA_FIELDS);
                    handleResponse(response.getValue(), inputDataFields);
                }
                else if (key == '\t')
                {
                    clearContext();

                    // the menu might be already launched, calling the launch menu will show the menu if needed but
                    // it will not re-launch the menu (and trigger the it processes if the menu is already shown)
                    AbstractFlowManager.getInstance().showSettingsScreen();
                }
                else if (key == 29)
                {
                    // Key 29 ends the flow through completeFlow(false) instead of the confirmed
                    // completion used elsewhere.
                    clearContext();
                    AbstractFlowManager.getInstance().completeFlow(false);
                }
                else if (AppHelpers.closesInBackground() == true && AppHelpers.hasSingleAction() == true && AppHelpers.allowsMultipleInstances() == false  && AppHelpers.hasSecureChannelAction() == false)
                {
                    // Close the application
                    navigator.closeApplication();
                }
                else
                {
                    // Launch the menu
                    clearContext();
                    AbstractFlowManager.getInstance().completeConfirmedFlow();
                }
            }
        }
        catch (ActivationException e)
        {
            // A camera permission error gets the dialog variant with the extra true argument;
            // every other error gets the plain dialog.
            if ("CameraPermissionRequired".equals(e.getCode()))
            {
                navigator.show(AppHelpers.errorDialog(e, true));
            }
            else
            {
                navigator.show(AppHelpers.errorDialog(e));
            }
        }
    }

    @Override
    protected final void cancelSelection()
    {
        // Cancelling clears this state's context and ends the flow back to the menu.
        clearContext();
        AbstractFlowManager.getInstance().completeConfirmedFlow();
    }

    /**
     * The password may be null, empty, or typed; when biometrics are used and no password is
     * cached, it is replaced by the stored biometric secret.
     */
    private void sendRequest(String password) throws ActivationException
    {
        try
        {
            ParsedPacket packet = AbstractStorageManager.getActiveToken();

            CryptoApplication application = packet.getCryptoApplication(definition.getApplicationIndex());

            byte numberOfFields = application.getDataFieldCount();

            // Fields saved from an autolaunch are used as they are, in place of assembling values
            // below.
            String[] savedFields = (String[]) ContextDataManager.getSessionContext(Type.DATA_FIELDS, Origin.AUTOLAUNCH);

            String[] inputFields = null;
            // With zero data fields, inputFields stays null, no length check runs, and generateOtp
            // receives null.
            if (numberOfFields > 0)
            {
                if (savedFields == null)
                {
                    // Needed only for scan-type entries; it holds what onRequest stored after a
                    // scan.
                    String[] scannerFields = (String[]) ContextDataManager.getSessionContext(Type.DATA_FIELDS, Origin.SCANNER);

                    String[] dataFields = new String[numberOfFields];
                    InputDtf[] dtf = definition.getInputDtfs();
                    // Each field is filled by input type first (1 scan, 0 menu from screen field i
                    // + 100), otherwise by source; a source other than 0 to 3 leaves the entry
                    // null.
                    for (int i = 0; i < numberOfFields; i++)
                    {
                        if (dtf[i].getInputType() == 1) // Scan type
                        {
                            dataFields[i] = scannerFields[i];
                        }
                        else if (dtf[i].getInputType() == 0) // Menu type
                        {
                            dataFields[i] = navigator.getField(i + 100);
                        }
                        else if (dtf[i].getSource() == 0) // Application version
                        {
                            // Every "." is removed from the application version before it is used
                            // as a field value.
                            dataFields[i] = AppHelpers.replace(AbstractFlowManager.getInstance().getVersion(), ".", "");
                        }
                        else if (dtf[i].getSource() == 2) // SN
                        {
                            // The first three characters of the serial number are dropped; a
                            // serial "XYZ123" gives "123".
                            dataFields[i] = "" + packet.getSerialNumber().substring(3);
                        }
                        else if (dtf[i].getSource() == 3) // Counter
                        {
                            dataFields[i] = "" + packet.getCounter();
                        }
                        else if (dtf[i].getSource() == 1) // Rooting status
                        {
                            // Root status 2 (rooted) gives "1", and any other status gives "0".
                            if (AbstractFlowManager.getInstance().getEnvironmentRisk() == 2)
                            {
                                dataFields[i] = "1";
                            }
                            else
                            {
                                dataFields[i] = "0";
                            }
                        }
                    }

                    inputFields = dataFields;
                }
                else
                {
                    inputFields = savedFields;
                }

                // We now must verify if all fields are within their length limits
                for (int i = 0; i < numberOfFields; i++)
                {
                    // Fetching this data field's length limits
                    int minLength = LengthRange.minLengthFor(definition, packet, i);
                    int maxLength = LengthRange.maxLengthFor(definition, packet, i);

                    // A null value counts as length 0, so it fails any minimum above zero.
                    int fieldLength = (inputFields[i] == null) ? 0 : inputFields[i].length();

                    if (fieldLength < minLength)
                    {
                        // Example: the first field (i = 0) too short gives code
                        // "DataField1TooShort", and the message has %_MinLength_% replaced by the
                        // minimum.
                        String code = "DataField{X}TooShort".replace("{X}", (i + 1) + "");
                        String message = definition.getError(code).getText();
                        message = message.replace("%_MinLength_%", minLength + "");
                        throw new ActivationException(code, message);
                    }
                    else if (fieldLength > maxLength)
                    {
                        // A value that is too long is reported with the generic InternalError
                        // text.
                        String message = definition.getError("InternalError").getText();
                        throw new ActivationException("InternalError", message);
                    }
                }
            }

            // The biometric prompt runs only when no password is cached. Status 1 is a failure and
            // status 2 a cancellation; any other status goes on to read the secret, which is
            // cached so later requests skip the prompt.
            if (AppHelpers.usesBiometrics() == true && GlobalPasswordCache.hasPassword() == false)
            {
                String title = definition.getLabel("BiometricDescriptionMessage").getText();
                int biometricStatus = BiometricManager.getInstance().authenticate(title);
                if (biometricStatus == 1)
                {
                    String message = definition.getError("BiometricAuthenticationFailed").getText();
                    throw new ActivationException("BiometricAuthenticationFailed", message);
                }
                else if (biometricStatus == 2)
                {
                    // Caught at the end of this method and turned into a back press.
                    throw new BiometricCancelledException();
                }

                password = BiometricManager.getInstance().retrieve(packet.getSerialNumber());
                GlobalPasswordCache.setPassword(password);
            }

            // inputFields is null when the application has no data fields.
            AuthResult response = AppHelpers.generateOtp(definition, definition.getApplicationIndex(), password, inputFields, definition.isLocationEnabled());
            // A kept response is stored for the Enter key on screen 18; when the result is not
            // displayed at all, handleResponse runs immediately.
            if (definition.getOutputData().isResultDisplayed() == true)
            {
                if (definition.getOutputData().isResponseKept() == true)
                {
                    ContextDataManager.addSessionContext(response, Type.RESPONSE);
                    if (inputFields != null && inputFields.length > 0)
                    {
                        // Fields are stored only when there is at least one, alongside the
                        // response.
                        ContextDataManager.addSessionContext(inputFields, Type.DATA_FIELDS);
                    }
                }
                navigator.show(AppHelpers.actionResponseScreen(definition, response));
            }
            else
            {
                handleResponse(response.getValue(), inputFields);
            }
        }
        catch (BiometricCancelledException e)
        {
            // A cancelled biometric prompt is handled exactly like the back key.
            onBack();
        }
    }

    private void handleResponse(final String signature, final String[] dataFields) throws ActivationException
    {
        // The validation template combines the generated signature with the data fields used to
        // produce it.
        MessageTemplate template = AppHelpers.signatureValidationRequest(definition, signature, dataFields);

        if (definition.getOutputData().isValidationRequired() == true)
        {
            // Set before the task starts, so a later onBack returns to the menu.
            waitingValidation = true;

            // The validation request is sent by a background task that shows the wait label while
            // it runs.
            MessageTask task = new MessageTask(navigator, definition, template);
            String message = definition.getLabel("InternalValidationWaitMessage").getText();
            task.start(MessageTask.class.getName(), message, "InternalValidationWaitMessage");
        }
        else
        {
            // The request is handed over before the context is cleared.
            AbstractFlowManager.getInstance().handleRequest(template);
            clearContext();
        }
    }

    private void showDataFieldsScreen(String[] dataFields)
    {
        // startBackgroundWatcher always runs before the screen is built, even when the caller has
        // already called it.
        AbstractFlowManager.getInstance().startBackgroundWatcher();
        navigator.show(AppHelpers.dataFieldsScreen(definition, dataFields));
    }

    /**
     * True only when the application has at least one data field and none of them come from
     * scanning or runtime filling.
     */
    public final boolean needsDataFields()
    {
        CryptoApplication application = AbstractStorageManager.getActiveToken().getCryptoApplication(definition.getApplicationIndex());
        return (application.getDataFieldCount() > 0
            && AppHelpers.scansDataFields(definition) == false && AppHelpers.fillsDataFieldsAtRuntime(definition) == false);
    }

    /**
     * Reads screen fields 100 onward, the same offset sendRequest uses for menu-type fields; one
     * entry per configured data field.
     */
    public final String[] getFieldValues()
    {
        CryptoApplication application = AbstractStorageManager.getActiveToken().getCryptoApplication(definition.getApplicationIndex());
        String[] fields = new String[application.getDataFieldCount()];
        for (int i = 0; i < application.getDataFieldCount(); i++)
        {
            fields[i] = navigator.getField(i + 100);
        }
        return fields;
    }

    public final int getIndex()
    {
        return index;
    }
}
