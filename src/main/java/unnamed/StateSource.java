package unnamed;

/**
 * Gives the current state of a model object.
 */
public interface StateSource {

	State getCurrentState();
}
