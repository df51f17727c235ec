package unnamed;

/**
 * Holds one instance of each store, created with the registry and never replaced, so every getter
 * always returns the same instance. The getter names follow the field names, not the types.
 */
public final class ServiceRegistry {
    private PolicyMessages sessionStore = new PolicyMessages();
    private EulaSettings deviceStore = new EulaSettings();
    private EnabledView keyStore = new EnabledView();
    private ActivationInfo policyStore = new ActivationInfo();
    private ActionList configStore = new ActionList();
    private Notifications tokenStore = new Notifications();
    private Settings cacheStore = new Settings();
    private Functional settingsStore = new Functional();
    private BackwardCompatibility logStore = new BackwardCompatibility();

    public final PolicyMessages getSessionStore() {
        return this.sessionStore;
    }

    public final EulaSettings getDeviceStore() {
        return this.deviceStore;
    }

    public final EnabledView getKeyStore() {
        return this.keyStore;
    }

    public final ActivationInfo getPolicyStore() {
        return this.policyStore;
    }

    public final ActionList getConfigStore() {
        return this.configStore;
    }

    public final Notifications getTokenStore() {
        return this.tokenStore;
    }

    public final Settings getCacheStore() {
        return this.cacheStore;
    }

    public final Functional getSettingsStore() {
        return this.settingsStore;
    }

    public final BackwardCompatibility getLogStore() {
        return this.logStore;
    }
}
