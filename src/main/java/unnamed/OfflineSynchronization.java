package unnamed;

/**
 * The offline time synchronisation settings entry and its view.
 */
public final class OfflineSynchronization extends ViewSpec {


}
