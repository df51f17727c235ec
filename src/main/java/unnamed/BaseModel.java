package unnamed;

/**
 * Base of the model objects that hold a state.
 */
public abstract class BaseModel {
}
