package unnamed;

/**
 * A message of the activation server or of a secure channel: type (0 license activation, 1
 * instance activation, 2 deactivation, 3 transaction to sign), the serial number it is for,
 * whether the content is encrypted, the content, and the notification id.
 */
public final class ActivationMessage {

	public int type;
	public String serialNumber;
	public boolean encrypted;
	public String content;
	public String notificationId;
}
