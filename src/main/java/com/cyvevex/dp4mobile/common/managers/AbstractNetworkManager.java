/*
 * Sends a request template over a subclass-provided connection and turns the reply into a
 * Hashtable of fields. fillPlaceholders runs first to put device, profile and token values into
 * the template and to blank every other placeholder. openConnection then sends it, the body is
 * read fully and parsed either as XML or as semicolon-separated key=value pairs, and
 * closeConnection runs in every case. After parsing, ResponseHandler sees the fields, a server
 * time shifts the stored clock offset, and a nonzero return code becomes an ActivationException.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import unnamed.RequestFields;
import unnamed.ActivationException;
import unnamed.MessageTemplate;
import unnamed.ViewSpec;
import unnamed.NetworkResponse;
import unnamed.LicenseInstance;
import unnamed.ParsedPacket;
import unnamed.AppHelpers;

public abstract class AbstractNetworkManager {
    protected static AbstractNetworkManager instance;

    public static AbstractNetworkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException( "AbstractNetworkManager not initialized" );
        }
        return instance;
    }

    /**
     * Returns the fields only when RETCODE is missing, empty or "0". HTTP failures, I/O failures
     * and server error codes all surface as ActivationException.
     */
    public final Hashtable sendRequest( MessageTemplate requestModel, ViewSpec flowMessages ) throws ActivationException {
        NetworkResponse connection = null;
        ByteArrayOutputStream outputStream = null;
        Hashtable responseFields = null;
        try {
            // The template is completed before the connection is opened, so the request that is
            // sent carries the filled values.
            fillPlaceholders(requestModel);
            connection = this.openConnection(requestModel);
            int httpStatus = connection.getStatusCode();
            // Only 2xx replies are read. Every other status throws below, so responseFields is
            // non-null once the finally block is passed.
            if (httpStatus >= 200 && httpStatus < 300) {
                byte[] buffer = new byte[2048];
                outputStream = new ByteArrayOutputStream();
                int bytesRead;
                // Reads in 2048-byte chunks until read returns -1.
                for (bytesRead = connection.getInputStream().read( buffer ); bytesRead != -1; bytesRead = connection.getInputStream().read( buffer )) {
                    outputStream.write( buffer, 0, bytesRead );
                }
                byte[] responseBytes = outputStream.toByteArray();
                // Decoded with the platform default charset.
                String responseText = new String( responseBytes );
                // "<?xml" anywhere in the text, not only at its start, selects the XML parser.
                if ( responseText.indexOf( "<?xml" ) == -1 )
                    responseFields = parseResponse( responseText );
                else
                    responseFields = AppHelpers.parseXmlResponse( responseText );
            } else {
                // 1xx, 3xx and codes above 599 count as unreachable. A 4xx or 5xx code gives
                // HttpError: for 404, "%_ErrorCode_%" in the label becomes "404".
                if ( ( httpStatus < 400 ) || ( httpStatus > 599 ) ) {
                    throw new ActivationException("NetworkNotReachable", FlowManager.getInstance().getMessages().getLabel("NetworkNotReachable").getText());
                }

                String errorMessage = flowMessages.getLabel("HttpError").getText();
                errorMessage = AppHelpers.replace(errorMessage, "%_ErrorCode_%", Integer.toString(httpStatus));
                throw new ActivationException("HttpError", errorMessage);
            }
        }
        catch (ActivationException e) {
            // Rethrown unchanged so the generic catch below does not rewrap it as
            // NetworkNotReachable.
            throw e;
        }
        catch (Exception e) {
            throw new ActivationException( "NetworkNotReachable", FlowManager.getInstance().getMessages().getLabel( "NetworkNotReachable" ).getText(), e);
        }
        finally {
            // Runs on success and on failure. An error while closing throws its own
            // NetworkNotReachable, which replaces any exception already in flight.
            try {
                this.closeConnection();
                if ( outputStream != null ) {
                    outputStream.close();
                }
            }
            catch ( Exception closeError ) {
               throw new ActivationException( "NetworkNotReachable", FlowManager.getInstance().getMessages().getLabel("NetworkNotReachable").getText(), closeError );
            }
        }
        ResponseHandler.handle(responseFields);
        String serverTime = (String) responseFields.get("SERVERTIME");
        // A digit-only SERVERTIME updates the time shift and saves storage at once. A value such
        // as "12a" forces RETCODE to "999", which below becomes CouldNotInitializeServerTime even
        // when the server sent "0".
        if ( !AppHelpers.isNullOrEmpty(serverTime) ) {
            if ( AppHelpers.isDigits( serverTime ) ) {
                long timeDelta = AppHelpers.serverTimeOffset(Long.parseLong(serverTime));
                AbstractFlowManager.getInstance().setTimeShift(timeDelta);
                AbstractStorageManager.getInstance().save();
            }
            else {
                responseFields.put("RETCODE", "999");
            }
        }
        String returnCode = (String) responseFields.get("RETCODE");
        String message = (String) responseFields.get("MESSAGE");
        // For example, RETCODE "42" with no MESSAGE gives the InternalValidationError label with
        // "%_ErrorCode_%" replaced by "42". A server MESSAGE is used as is.
        if (!AppHelpers.isNullOrEmpty(returnCode) && !returnCode.equals("0")) {
            String exceptionKey = "InternalValidationError";
            if ( "999".equals( returnCode ) ) {
                message = flowMessages.getLabel("CouldNotInitializeServerTime").getText();
                exceptionKey = "CouldNotInitializeServerTime";
            }
            else if (AppHelpers.isNullOrEmpty(message)) {
                message = AppHelpers.replace(flowMessages.getLabel("InternalValidationError").getText(), "%_ErrorCode_%", returnCode);
            }
            throw new ActivationException( exceptionKey, message );
        }
        return responseFields;
    }

    /**
     * Strips html tags, CR and LF, splits on ";" and then on "=", and keeps only pairs that split
     * into exactly two parts, so "a=b=c" is dropped. Keys are trimmed, and so are values.
     */
    private static Hashtable parseResponse( String rawResponse ) {
        Hashtable<String, String> responseMap = new Hashtable<>();
        String normalizedResponse = rawResponse.trim();

        String htmlParts = AppHelpers.replace(normalizedResponse, "<html>","");
        htmlParts = AppHelpers.replace(htmlParts, "</html>","");
        htmlParts = AppHelpers.replace(htmlParts, "\r","");
        htmlParts = AppHelpers.replace(htmlParts, "\n","");

        String[] fieldPairs = AppHelpers.split(htmlParts, ";");

        for (int index = 0; index < fieldPairs.length; index++) {
            String[] keyValuePair = AppHelpers.split(fieldPairs[index], "=");
            if (keyValuePair != null && keyValuePair.length == 2) {
                String key = keyValuePair[0] == null ? "" : keyValuePair[0].trim();
                String value = keyValuePair[1] == null ? "" : keyValuePair[1].trim();
                // Only the four server-configured key names map to internal names. Every other key
                // maps to "", so unknown pairs overwrite one another under the empty key and the
                // last one wins.
                key = (key.equals( FlowManager.getInstance().getServerConfig().getResponseKeys().getMessageKey() ) ) ? "MESSAGE"
                        : (key.equals( FlowManager.getInstance().getServerConfig().getResponseKeys().getReturnCodeKey() ) ) ? "RETCODE"
                        :(key.equals( FlowManager.getInstance().getServerConfig().getResponseKeys().getServerTimeKey() )) ? "SERVERTIME"
                        :(key.equals( FlowManager.getInstance().getServerConfig().getResponseKeys().getXfadKey() )) ? "XFAD"
                        : "";
                responseMap.put(key, value);
            }
        }

        return responseMap;
    }


    /**
     * Values are filled before the blanking pass below. That pass sets empty strings for every
     * listed placeholder, including those filled here, so nothing is left unreplaced in the
     * template.
     */
    public static void fillPlaceholders( MessageTemplate requestModel ) throws ActivationException {
        AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
        DeviceIdentifierManager identifierManager = DeviceIdentifierManager.getInstance();

        AppHelpers.fillPlaceholder(requestModel, "%_Version_%", AbstractFlowManager.getVersion());

        LicenseInstance selectedProfile = flowManager.getSelectedProfile();
        if ( selectedProfile != null ) {
            String userIdentifier = selectedProfile.getUserId();
            AppHelpers.fillPlaceholder(requestModel, "%_UserIdentifier_%", userIdentifier);
        }

        ParsedPacket activeToken = AbstractStorageManager.getActiveToken();
        if ( activeToken != null ) {
            String serialNumber = activeToken.getSerialNumber();
            AppHelpers.fillPlaceholder(requestModel, "%_SerialNumber_%", serialNumber);

            // A sequence number is sent only for counter-based tokens, not for time-based ones.
            if ( !activeToken.isTimeBased() ) {
                int sequence = activeToken.getCounter();
                AppHelpers.fillPlaceholder(requestModel, "%_SequenceNumber_%", String.valueOf(sequence));
            }
        }

        AppHelpers.fillPlaceholder(requestModel, "%_DeviceIdentifier_%", identifierManager.getDeviceId());
        // "true" only when getEnvironmentRisk returns 2, and "false" for any other value.
        AppHelpers.fillPlaceholder(requestModel, "%_RootingStatus_%", flowManager.getEnvironmentRisk() == 2 ? "true" : "false");
        AppHelpers.fillPlaceholder(requestModel, "%_PlatformName_%", flowManager.getIdentifier());

        // Set the remaining placeholders to empty values
        AppHelpers.fillPlaceholder(requestModel, "%_ErrorCode_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_Nonce_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_RegistrationIdentifier_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_AuthorizationCode_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_OTP_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_DerivationCode_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_Challenge_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_SerialNumber_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_SequenceNumber_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_InitialVector_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_UserIdentifier_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_TransactionIdentifier_%", "");

        // Reads the first eight entries of RequestFields.placeholders, so that array must hold at
        // least eight.
        for (int i = 0; i < 8; ++i) {
            AppHelpers.fillPlaceholder(requestModel, RequestFields.placeholders[i], "");
        }

        AppHelpers.fillPlaceholder(requestModel, "%_PublicKey_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_Version_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_PlatformName_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_DeviceIdentifier_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_InstanceName_%", "");
        AppHelpers.fillPlaceholder(requestModel, "%_RootingStatus_%", "");
    }


    protected abstract NetworkResponse openConnection(MessageTemplate requestModel) throws java.io.IOException;

    protected abstract void closeConnection() throws ActivationException;

}
