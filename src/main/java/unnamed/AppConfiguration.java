/*
 * Groups the sections of one configuration. Other code reaches them through
 * FlowManager.getConfiguration() and reads or fills each section object in place.
 */
package unnamed;

/**
 * Holds one object per configuration section, created with the configuration and never replaced,
 * so every getter always returns the same instance. The getters are named after the sections.
 */
public final class AppConfiguration {
    /**
     * Only these initializers assign the fields, so no getter returns null.
     */
    private RootDetection rootDetection = new RootDetection();
    private EulaSettings eula = new EulaSettings();
    /**
     * Its enabled flag decides whether several instances may be activated and whether the instance
     * list is shown at start.
     */
    private EnabledView multiInstance = new EnabledView();
    private ActivationInfo activations = new ActivationInfo();
    /**
     * ActionRecord.isAutoLaunch compares its id with this list's launch-at-startup id when the
     * record's parent is an ActionList.
     */
    private ActionList applications = new ActionList();
    private Notifications notifications = new Notifications();
    private Settings settings = new Settings();
    private Functional general = new Functional();
    private BackwardCompatibility backwardCompatibility = new BackwardCompatibility();

    public final RootDetection getRootDetection() {
        return this.rootDetection;
    }

    public final EulaSettings getEula() {
        return this.eula;
    }

    public final EnabledView getMultiInstance() {
        return this.multiInstance;
    }

    public final ActivationInfo getActivations() {
        return this.activations;
    }

    public final ActionList getApplications() {
        return this.applications;
    }

    public final Notifications getNotifications() {
        return this.notifications;
    }

    public final Settings getSettings() {
        return this.settings;
    }

    public final Functional getGeneral() {
        return this.general;
    }

    public final BackwardCompatibility getBackwardCompatibility() {
        return this.backwardCompatibility;
    }
}
