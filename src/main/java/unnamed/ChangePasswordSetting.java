package unnamed;

/**
 * The change password settings entry and its view.
 */
public final class ChangePasswordSetting extends ViewSpec {


}
