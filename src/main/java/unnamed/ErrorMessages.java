package unnamed;

/**
 * The ExtraActivationData of an activation: the view of its password and user identifier screens.
 */
public final class ErrorMessages extends ViewSpec {


}
