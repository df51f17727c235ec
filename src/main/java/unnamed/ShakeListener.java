package unnamed;

/**
 * Told by ShakeDetector when the device has been shaken.
 */
public interface ShakeListener {

	void onShake();
}
