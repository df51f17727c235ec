/*
 * Holds one license activation and one instance activation. Each is created with this object, and
 * its getter returns that same instance on every call, so callers configure the parts in place.
 */
package unnamed;

/**
 * A multi-device activation method: license activation then instance activation.
 */
public final class MultiDeviceActivation extends RequestState {
    private final LicenseActivation licenseActivation = new LicenseActivation();
    private final InstanceActivation instanceActivation = new InstanceActivation();

    public MultiDeviceActivation() {
        super(null);
    }

    public final LicenseActivation getLicenseActivation() {
        return this.licenseActivation;
    }

    public final InstanceActivation getInstanceActivation() {
        return this.instanceActivation;
    }
}
