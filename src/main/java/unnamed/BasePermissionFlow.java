package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

/**
 * Flow that selects the token to use before proceeding.
 *
 */
public abstract class BasePermissionFlow extends FlowState {
	
	public BasePermissionFlow(ProtocolHandler navigator) {
		super(navigator);
	}
	
	/**
	 * Continues once a token has been selected.
	 * 
	 * @throws ActivationException
	 */
	protected abstract void proceed() throws ActivationException;
	
	/**
	 * Called when the first choice (cancel) of the token selection is picked; leaves the flow.
	 */
	protected abstract void cancelSelection();
	
	/**
	 * Handles a choice made on any other screen.
	 * 
	 * @param selectedItem
	 */
	protected abstract void onRequest(int selectedItem);
	
	@Override
	protected void execute() {
		try {
			// The selection prompt appears only when all three conditions hold, including a count
			// above 1. Otherwise, when AppHelpers.hasActivatedInstance() is true, the first stored
			// profile is selected before proceed().
			if (AppHelpers.hasActivatedInstance() &&
					AppHelpers.allowsMultipleInstances() &&
					AppHelpers.getInstanceCount() > 1) {
				
				final ScreenDescriptor selectionTitle =
						AppHelpers.instanceListScreen();
				navigator.show(selectionTitle);
			} else {
				// Select token automatically if appropriate.
				if (AppHelpers.hasActivatedInstance())
					AbstractFlowManager
							.getInstance()
							.setSelectedProfile(
									(LicenseInstance) AbstractStorageManager.getInstance().getState().getInstances().get(0));
				proceed();
			}
		} catch (ActivationException e) {
			// Camera permission and biometric failure errors keep the context. Any other error
			// also clears it, returning to the main menu.
			if("CameraPermissionRequired".equals(e.getCode()))
				navigator.show(AppHelpers.errorDialog(e, true));
			else if("BiometricAuthenticationFailed".equals(e.getCode()))
				navigator.show(AppHelpers.errorDialog(e));
			else
			{
				navigator.show(AppHelpers.errorDialog(e));
				// If there was a problem, go back to main menu.
				clearContext();
			}
		}
	}
	
	/**
	 * Callback triggered upon user interaction, handling the token selection
	 * and passing other choices to the <code>onRequest</code> abstract method.
	 * 
	 * @param iSelectedOption The selected option.
	 */
	@Override
	public final void handleStep(int iSelectedOption) {
		try {
			switch (navigator.getScreen()) {
			case 25:
				// Option 0 cancels the selection. Any other option maps to profile index option - 300,
				// so 300 selects the first profile.
				if (iSelectedOption == 0) {
					cancelSelection();
				} else {
					LicenseInstance data = (LicenseInstance) AbstractStorageManager.getInstance().getState().getInstances().get(
							iSelectedOption - 300);
					AbstractFlowManager.getInstance().setSelectedProfile(data);
					proceed();
				}
				break;
			default:
				onRequest(iSelectedOption);
				break;
			}
		} catch (ActivationException e) {
			navigator.show(AppHelpers.errorDialog(e));
		}
	}
}
