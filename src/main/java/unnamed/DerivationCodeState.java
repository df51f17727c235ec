package unnamed;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

/**
 * Generates the derivation code (screen 19 asks for the password and challenge when they are
 * needed, screen 24 shows the code) and goes back to the settings on cancel, on screen 24, or when
 * cancelSelection runs.
 */
public final class DerivationCodeState extends BasePermissionFlow {
    public DerivationCodeState(ProtocolHandler handler) {
        super(handler);
    }

    @Override
    protected final void proceed() throws ActivationException {
        // Unless AppHelpers.isTokenPasswordProtected() or AppHelpers.needsActivationChallenge() holds, the code is generated with no password and no challenge.
        if (!AppHelpers.isTokenPasswordProtected() && !AppHelpers.needsActivationChallenge()) {
            String derivationCode = AppHelpers.generateDerivationCode(null, null);
            navigator.show(
                AppHelpers.derivationCodeScreen(derivationCode)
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
                        String password = this.navigator.getField(0x2);
                        String challenge = this.navigator.getField(0xB);
                        // The code is generated from the typed password and challenge and shown on
                        // screen 24.
                        String derivationCode = AppHelpers.generateDerivationCode(password, challenge);

                        navigator.show(
                            AppHelpers.derivationCodeScreen(derivationCode)
                        );
                    }
                    break;
                case 0x18:
                    // Any input on screen 24 (0x18) finishes the screen.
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

        AbstractFlowManager.getInstance().showSettingsScreen();
    }

    @Override
    public final void onAction(int action) { }

    @Override
    protected final void cancelSelection() {
        finishScreen();
    }
}
