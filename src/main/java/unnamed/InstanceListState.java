package unnamed;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

/**
 * Shows the instance list and ends with showSuccess on cancel, on mode 0x18, or when showChoices
 * runs.
 */
public final class InstanceListState extends BasePermissionFlow {
    public InstanceListState(ProtocolHandler handler) {
        super(handler);
    }

    @Override
    protected final void proceed() throws ActivationException {
        // Unless AppHelpers.isTokenPasswordProtected() or AppHelpers.needsActivationChallenge() holds, the list text is built with both names null.
        if (!AppHelpers.isTokenPasswordProtected() && !AppHelpers.needsActivationChallenge()) {
            String profileListText = AppHelpers.generateDerivationCode((String) null, (String) null);
            navigator.show(
                AppHelpers.derivationCodeScreen(profileListText)
            );
        } else {
            navigator.show(
                AppHelpers.derivationChallengeScreen()
            );
        }
    }

    @Override
    public final void onRequest(int input) {
        try {
            switch (this.navigator.getScreen()) {
                case 0x13:
                    if (input == 0) {
                        finishScreen();
                    } else {
                        String oldName = this.navigator.getField(0x2);
                        String newName = this.navigator.getField(0xB);
                        // The old and new names are rendered into the list text and the same
                        // screen is shown again.
                        String listText = AppHelpers.generateDerivationCode(oldName, newName);

                        navigator.show(
                            AppHelpers.derivationCodeScreen(listText)
                        );
                    }
                    break;
                case 0x18:
                    // Any input in mode 0x18 finishes the screen.
                    finishScreen();
                    break;
            }
        } catch (ActivationException ex) {
            this.navigator.show(
                AppHelpers.errorDialog(ex)
            );
        }
    }

    private void finishScreen() {
        clearContext();

        AbstractFlowManager.getInstance().showMainScreen();
    }

    @Override
    public final void onAction(int action) { }

    @Override
    protected final void showChoices() {
        finishScreen();
    }
}
