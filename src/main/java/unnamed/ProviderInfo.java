package unnamed;

/**
 * The provider information settings entry and its view.
 */
public final class ProviderInfo extends ViewSpec {


}
