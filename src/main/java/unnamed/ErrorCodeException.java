/*
 * Checked exception carrying a numeric error code and an optional cause; getMessage turns the code
 * into fixed English text, with one case for each code from -4501 to -4528 and generic text for
 * any other. The cause is kept in its own field and returned by the overridden getCause rather
 * than passed to the Exception constructor.
 */
package unnamed;

public final class ErrorCodeException extends Exception
{

    /**
     * The only state getMessage reads; set once by either constructor.
     */
    private int errorCode;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private Throwable cause;

    public ErrorCodeException(final int errorCode)
    {
        this.errorCode = errorCode;
    }

    public ErrorCodeException(final int errorCode, final Throwable cause)
    {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public final int getErrorCode()
    {
        return errorCode;
    }

    @Override
    public final Throwable getCause()
    {
        return cause;
    }

    @Override
    public final String getMessage()
    {
        // Default text for a code with no case below; for example -4600 gives "Unknown error code:
        // -4600", and each matching case replaces it.
        String result = new StringBuffer("Unknown error code: ").append(errorCode).toString();

        switch (errorCode)
        {

            // Raised by CryptoUtils.processCipher for any cipher failure.
            case -4501:
                result = "Internal error";
                break;

            // The 512-character limit appears only in this text.
            case -4502:
                result = "Activation password too long. Limited to 512 characters.";
                break;

            // -4503 to -4505 report null or empty, wrong length and non-hex content, in that
            // order; the same three-step pattern repeats for the private key, server key, nonce
            // and initial vector inputs. A 32-hex-digit string is 16 bytes.
            case -4503:
                result = "CHS key null or empty. Must be a 32 hexadecimal string.";
                break;

            case -4504:
                result = "Incorrect CHS key length. Must be a 32 hexadecimal string.";
                break;

            case -4505:
                result = "Incorrect CHS key format. Must be a 32 hexadecimal string.";
                break;

            // 64 hex digits are 32 bytes.
            case -4506:
                result = "Client private key null or empty. Must be a 64 hexadecimal string.";
                break;

            case -4507:
                result = "Incorrect Client private key length. Must be a 64 hexadecimal string.";
                break;

            case -4508:
                result = "Incorrect Client private key format. Must be a 64 hexadecimal string.";
                break;

            // 128 hex digits are 64 bytes.
            case -4509:
                result = "Encrypted server public key null or empty. Must be a 128 hexadecimal string.";
                break;

            case -4510:
                result = "Incorrect Encrypted server public key length. Must be a 128 hexadecimal string.";
                break;

            case -4511:
                result = "Incorrect Encrypted server public key format. Must be a 128 hexadecimal string.";
                break;

            case -4512:
                result = "Encrypted nonces null or empty. Must be a 32 hexadecimal string.";
                break;

            case -4513:
                result = "Incorrect Encrypted nonces length. Must be a 32 hexadecimal string.";
                break;

            case -4514:
                result = "Incorrect Encrypted nonces format. Must be a 32 hexadecimal string.";
                break;

            // 8 hex digits are 4 bytes.
            case -4515:
                result = "Client nonce null or empty. Must be a 8 hexadecimal string.";
                break;

            case -4516:
                result = "Incorrect Client nonce length. Must be a 8 hexadecimal string.";
                break;

            case -4517:
                result = "Incorrect Client nonce format. Must be a 8 hexadecimal string.";
                break;

            // The XFAD and XERC checks name no fixed length, only hex content.
            case -4518:
                result = "XFAD null or empty. Must be an hexadecimal string.";
                break;

            case -4519:
                result = "Incorrect XFAD format. Must be an hexadecimal string.";
                break;

            case -4520:
                result = "Incorrect XERC format. Must be an hexadecimal string.";
                break;

            case -4521:
                result = "Server initial vector null or empty. Must be a 32 hexadecimal string.";
                break;

            case -4522:
                result = "Incorrect Server initial vector length. Must be a 32 hexadecimal string.";
                break;

            case -4523:
                result = "Incorrect Server initial vector format. Must be a 32 hexadecimal string.";
                break;

            // Reported when a decrypted nonce differs from the nonce supplied by the caller.
            case -4524:
                result = "Error while checking the nonce: the decrypted nonce is not equal to the nonce which is provided in parameter.";
                break;

            // -4525 to -4527 bound the shared data length between 4 and 512.
            case -4525:
                result = "Shared data length null or empty.";
                break;

            case -4526:
                result = "Shared data length too short. Min length is 4.";
                break;

            case -4527:
                result = "Shared data length too long. Max length is 512.";
                break;

            case -4528:
                result = "The checksum cannot be validated.";
                break;

            // Codes not listed keep the default text built above.
            default:
                break;
        }

        return result;
    }

}
