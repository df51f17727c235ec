package unnamed;

/**
 * A state a model object can be in.
 */
public class State {
}
