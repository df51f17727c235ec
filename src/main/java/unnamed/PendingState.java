package unnamed;

/**
 * The state of a model object whose work is not finished yet.
 */
public final class PendingState extends State {
}
