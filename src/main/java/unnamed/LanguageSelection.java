package unnamed;

/**
 * The language selection settings entry and its view.
 */
public final class LanguageSelection extends ViewSpec {


}
