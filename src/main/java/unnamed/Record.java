package unnamed;

import java.util.ArrayList;
import java.util.List;

import com.cyvevex.stub.token.TokenLibrary;

/**
 * A decoded token (static vector plus, once activated, dynamic vector) as the token library
 * returns it; ParsedPacket is the view the app reads it through.
 */
public final class Record {

	private final TokenLibrary.Token token;
	private final byte[] staticVector;
	private final byte[] dynamicVector;
	private final List<CryptoApplication> blocks = new ArrayList<CryptoApplication>();

	public Record(final TokenLibrary.Token token, final byte[] staticVector, final byte[] dynamicVector) {
		this.token = token;
		this.staticVector = staticVector;
		this.dynamicVector = dynamicVector;
		if (token.apps != null) {
			for (final TokenLibrary.App app : token.apps) {
				blocks.add(new CryptoApplication(app));
			}
		}
	}

	/** 0, or the library's return code when a vector did not decode. */
	public int getStatus() {
		return token.status;
	}

	/** Activated: a dynamic vector is present. */
	public boolean isActive() {
		return token.activated;
	}

	/** Locked after too many wrong passwords. */
	public boolean isLocked() {
		return token.locked;
	}

	public boolean isEnabled() {
		return !token.locked;
	}

	/** 0: the serial-number suffix must be typed at activation. */
	public byte getCategory() {
		return (byte) token.category;
	}

	/** The token is protected by a password. */
	public boolean isPasswordRequired() {
		return token.passwordRequired;
	}

	/** A password is set on an activated token. */
	public boolean isVerified() {
		return token.activated && token.passwordRequired;
	}

	/** Some crypto application is time based. */
	public boolean isSynchronized() {
		for (final CryptoApplication block : blocks) {
			if (block.isTimeBased()) {
				return true;
			}
		}
		return false;
	}

	public int getVersion() {
		return token.version;
	}

	/** The activation-code format: 0 decimal, 1 hex (the alternate format). */
	public byte getMode() {
		return (byte) token.codeFormat;
	}

	public List<CryptoApplication> getBlocks() {
		return blocks;
	}

	public byte[] getStaticVector() {
		return staticVector;
	}

	public byte[] getDynamicVector() {
		return dynamicVector;
	}

	/** Kind of the first crypto application. */
	public byte getType() {
		return blocks.isEmpty() ? 0 : (byte) blocks.get(0).getKind();
	}

	/** Maximum password length. */
	public int getMaxPasswordLength() {
		return token.passwordMax;
	}

	/** Minimum password length. */
	public int getMinPasswordLength() {
		return token.passwordMin;
	}

	/** The serial number (the 3-character prefix alone before activation). */
	public String getSerialNumber() {
		return token.serial;
	}

	/** Vendor id of the token. */
	public byte getVendorId() {
		return (byte) token.vendor;
	}

	public int getCodeLength() {
		return token.codeLength;
	}

	public int getCounter() {
		return token.counter;
	}

	public int getTriesLeft() {
		return token.triesLeft;
	}
}
