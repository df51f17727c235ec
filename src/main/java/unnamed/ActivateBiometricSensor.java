package unnamed;

/**
 * The biometrics on/off settings entry and its view.
 */
public final class ActivateBiometricSensor extends ViewSpec {


}
