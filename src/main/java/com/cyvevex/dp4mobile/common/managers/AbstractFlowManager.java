/*
 * Runs the app's interactive flow as one shared manager. Taps, back presses and request codes from
 * the view first pass a busy guard that subclasses implement. Each event then goes to the running
 * FlowState step if there is one; otherwise the view's screen number and the pendingPrompt code
 * decide what happens. At start-up, verifyEnvironment checks storage, root status, biometrics,
 * activation data and location, and resumeFlow then picks one of three paths: a pending
 * notification, a saved signature backup, or the normal EULA and profile selection path.
 * chooseNextStep decides between activation, the biometric offer, the default transaction and the
 * main menu. resetFlow clears the session and the per-flow fields, so a view must be set again
 * before the next event.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppHelpers;
import unnamed.DeviceRegistry;
import unnamed.ActionRecord;
import unnamed.ActionList;
import unnamed.TransactionListState;
import unnamed.ActivationInfo;
import unnamed.ActivationMessage;
import unnamed.RequestState;
import unnamed.MultiDeviceActivation;
import unnamed.BiometricCancelledException;
import unnamed.DeleteInstanceState;
import unnamed.StatusMessage;
import unnamed.AppConfiguration;
import unnamed.ActivationException;
import unnamed.TextSeparator;
import unnamed.ProtocolHandler;
import unnamed.GeolocationConfig;
import unnamed.DerivationCodeState;
import unnamed.RenameInstanceState;
import unnamed.ErrorMessages;
import unnamed.LicenseInstance;
import unnamed.ActivationStateHandler;
import unnamed.MessageTemplate;
import unnamed.RootDetection;
import unnamed.ActivateBiometricSensor;
import unnamed.MessageFetchTask;
import unnamed.LicenseActivationFlow;
import unnamed.BackgroundTask;
import unnamed.Functional;
import unnamed.FlowState;
import unnamed.SecureChannelAction;
import unnamed.SecureChannelMessageState;
import unnamed.ParsedPacket;
import unnamed.Action;
import unnamed.DataFieldsState;

/**
 * Holds the flow state for the whole app. Subclasses supply the busy lock, request dispatch,
 * camera and root detection, and the identifier strings.
 */
public abstract class AbstractFlowManager {

   /**
    * getInstance and the static onUserActivity read this field. It is never assigned in this
    * class, so another class must set it before either is used.
    */
   protected static AbstractFlowManager instance;

   /**
    * Static, so it is shared outside any single flow and is only cleared by resetFlow. It becomes
    * true once the auto-launch question has been asked, or when startFlowForSelection launches an
    * ActionRecord. While it is true, request code 8 on screen 1 never asks the question again.
    */
   private static boolean autoLaunchHandled = false;
   private static boolean keyRestored = false;
   /**
    * Only read directly while currentStep is null. While a step runs, setView, getCurrentView and
    * closeWaitDialog use the step's navigator instead.
    */
   protected ProtocolHandler view;
   /**
    * When this is non-null, actions, back presses and request codes are forwarded to it. Many
    * branches replace it; setViewAndClearStep and resetFlow set it back to null.
    */
   FlowState currentStep;

   /**
    * Pending prompt: 8 auto-launch question, 20 add-instance question, 800 biometrics from the menu,
    * 801 biometric offer during the flow.
    */
   private int pendingPrompt;
   /**
    * The profile the flow works on, or null before a selection. Prompt 8, the enable and disable
    * biometric branches and chooseNextStep's ALWAYS check call methods on it, so those paths rely
    * on a profile having been chosen.
    */
   private LicenseInstance selectedProfile;
   public boolean resultPending = false;

   private boolean busy = false;

   /**
    * A value of -1 means the risk has not been computed yet. getEnvironmentRisk fills it lazily,
    * and verifyEnvironment always recomputes it; a value of 2 together with a "block" policy stops
    * start-up.
    */
   private byte rootStatus = -1;

   /**
    * At most one watcher exists at a time. It is created only when this field is null, and
    * stopBackgroundWatcher interrupts it and sets the field to null again.
    */
   private FlowWatcher backgroundThread;

   /**
    * Throws IllegalStateException instead of returning null, so the static helpers fail
    * immediately if no instance has been set.
    */
   public static AbstractFlowManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractFlowManager not initialized");
      }
      return instance;
   }

   /**
    * On any touch or typing: restarts the idle time of the watcher and restarts
    * the expiry timer of the password cache.
    */
   public static void onUserActivity() {
      // The watcher may not exist, because it was never started or because a request code stopped
      // it. The password cache timer is restarted either way.
      if (getInstance().backgroundThread != null) {
         getInstance().backgroundThread.restartIdleTime();
      }
      GlobalPasswordCache.restartExpiryTimer();
   }

   /**
    * If RequestFilter.check throws, dispatchRequest is never reached. Because the method is final,
    * subclasses cannot skip the check.
    */
   public final void handleRequest(MessageTemplate request) throws ActivationException {
      RequestFilter.check(request);
      dispatchRequest(request);
   }

   public abstract void dispatchRequest(MessageTemplate request) throws ActivationException;

   public abstract String getIdentifier();

   public abstract String getLabel();

   /**
    * Guards handleAction, handleBack and handleRequestCode. When it returns false the event is
    * dropped and releaseBusy is not called, so a true result must mean the caller now holds the
    * lock.
    */
   public abstract boolean tryAcquireBusy();

   public static String getVersion() {
      return "4.7.9";
   }

   public static boolean isDebugBuild() {
      return false;
   }

   /**
    * Stores the view where getCurrentView will read it: the manager's own field while idle, or the
    * step's navigator while a step runs. In the second case the view field keeps its old value.
    */
   public final void setView(ProtocolHandler view) {
      if (currentStep == null) {
         this.view = view;
      }
      else {
         currentStep.setNavigator(view);
      }
   }

   public final ProtocolHandler getCurrentView() {
      return (currentStep == null ? view : currentStep.getNavigator());
   }


   /**
    * Handles a view action, delegating it to the current step when there is one,
    * otherwise handling it according to the flow state.
    */
   public void handleAction(int i) {
      // While another event holds the manager, the action is ignored entirely, including releaseBusy.
      if (tryAcquireBusy()) {
         try {
            if (currentStep != null) {
               currentStep.onAction(i);
            }
            else if (pendingPrompt == 8) {
               // Under prompt 8, code 7 stores NEVER and code 6 stores ALWAYS, each saved
               // immediately. Any other code stores nothing. In all three cases the default
               // transaction is started next, so the answer never blocks it.
               if (i == 7) {
                  selectedProfile.setAutoLaunchMode("NEVER");
                  AbstractStorageManager.getInstance().save();
               }
               else if (i == 6) {
                  selectedProfile.setAutoLaunchMode("ALWAYS");
                  AbstractStorageManager.getInstance().save();
               }
               // do transaction
               ActionRecord transaction =
                     (ActionRecord) FlowManager.getConfiguration().getApplications().getActions().get(
                           FlowManager.getConfiguration().getApplications().getTransactionIndex());
               // The default action is the entry at getTransactionIndex in the configured action
               // list, cast to ActionRecord. After refresh starts the step, later actions go to it
               // through currentStep.
               currentStep = new TransactionListState(transaction, view);
               currentStep.refresh();
            }
            else if (pendingPrompt == 20) {
               // Only code 17 confirms adding an instance. It clears the cached password, selects
               // the storage's DPP instance and starts a fresh activation step. Any other code
               // does nothing here.
               if (i == 17) {
                  GlobalPasswordCache.clearPassword();
                  selectedProfile = AbstractStorageManager.getInstance().getOrCreateDppInstance();
                  currentStep = new ActivationStateHandler(view);
                  currentStep.refresh();
               }
            }
            else if (pendingPrompt == 800 || pendingPrompt == 801) {
               // Code 17 accepts the prompt. If biometrics are already in use, it disables them
               // after a successful fingerprint check; otherwise it starts enabling them. Other
               // codes only matter under prompt 801, handled in the else branch below.
               if (i == 17) {
                  if (AppHelpers.usesBiometrics()) {
                     // User supports fingerprint
                     try {
                        ActivateBiometricSensor biometricSettings = FlowManager.getConfiguration().getSettings().getSecurityPolicy();
                        int result = BiometricManager.getInstance().authenticate(
                              biometricSettings.getLabel("BiometricDescriptionMessage").getText());
                        // Result 1 becomes an ActivationException, shown through the catch at the
                        // end of this method. Result 2 is treated as a cancel. Any other value
                        // counts as success.
                        if (result == 1) {
                           throw new ActivationException(
                                 biometricSettings.getError("BiometricAuthenticationFailed").getText());
                        }
                        else if (result == 2) {
                           throw new BiometricCancelledException();
                        }
                        else {
                           if (AppHelpers.hasActivatedInstance()) {
                              List<LicenseInstance> instances =
                                    AbstractStorageManager.getInstance().getState().getInstances();
                              // With AppHelpers.hasActivatedInstance() every profile loses biometrics and its key. Otherwise
                              // only the current token and the selected profile do.
                              for (int j = instances.size() - 1; j >= 0; j--) {
                                 instances.get(j).setBiometricUsed(false);

                                 ParsedPacket token =
                                       AbstractStorageManager.getTokenFor(instances.get(j));
                                 // Each profile's stored password is removed by its token's serial
                                 // number, so no profile keeps a password behind the fingerprint.
                                 BiometricManager.getInstance().removePassword(token.getSerialNumber());
                              }
                           }
                           else {
                              ParsedPacket token = AbstractStorageManager.getActiveToken();
                              BiometricManager.getInstance().removePassword(token.getSerialNumber());
                              selectedProfile.setBiometricUsed(false);
                           }

                           // The cached password is cleared and the changed flags are saved before
                           // the settings screen appears.
                           GlobalPasswordCache.clearPassword();
                           AbstractStorageManager.getInstance().save();
                           view.show(AppHelpers.settingsScreen());
                        }
                     }
                     catch (BiometricCancelledException cancelled) {
                        // A cancelled fingerprint is handled as a back navigation, not as an error
                        // screen.
                        handleBack();
                     }
                  }
                  else {
                     // The answer from the password screen comes back later through
                     // handleRequestCode, which then calls submitPassword with the entered text.
                     if (AbstractStorageManager.getActiveToken().isPasswordRequired()) {
                        // Biometrics not in use yet and the token has a password
                        // to verify
                        view.show(AppHelpers.enableBiometricsScreen());
                     }
                     else {
                        // Biometrics not in use yet and the token has no password
                        // set: submit the empty password (submitPassword still asks the fingerprint).
                        submitPassword("");
                     }
                  }
               }
               else {
                  // Declining the offer made during the flow (801) continues the flow with
                  // autoSelect true. Declining from the menu (800) leaves the current screen in
                  // place.
                  if (pendingPrompt == 801) {
                     chooseNextStep(true);
                  }
               }
            }
         }
         catch (ActivationException ex) {
            // Every ActivationException from the branches ends on an error screen, and onFlowUpdated
            // still runs.
            view.show(new StatusMessage(ex));
         }
         // Only ActivationException is caught above, so this line runs after normal completion or
         // after that exception.
         releaseBusy();
      }
   }

   /**
    * goBack is public and takes no lock; this wrapper adds the busy guard for back presses that
    * come from the view.
    */
   public void handleBack() {
      if (tryAcquireBusy()) {
         goBack();
         releaseBusy();
      }
   }

   /**
    * Handles going back from the current screen, or delegates it to the current step.
    */
   public final void goBack() {
      try {
         if (currentStep == null) {
            switch (view.getScreen()) {
               // On screen 0, back closes the application.
               case 0:
                  view.closeApplication();
                  break;

               // Back on these screens only acts when the token is unusable. Unless reactivation
               // is allowed, the stored profiles are dropped and saved first; then activation
               // starts, forced when reactivation is allowed. With a usable token, back does
               // nothing here.
               case 3:
               case 6:
               case 7:
               case 8:
               case 19:
                  if (!AppHelpers.isTokenUsable()) {
                     if (!AppHelpers.allowsReactivation()) {
                        if (AppHelpers.dropsAllInstancesOnLock()) {
                           // With AppHelpers.dropsAllInstancesOnLock() all profiles are cleared, otherwise only the selected one
                           // is removed.
                           AbstractStorageManager.getInstance().getState().getInstances().clear();
                        }
                        else {
                           AbstractStorageManager.getInstance().getState().removeInstance(selectedProfile);
                        }
                        AbstractStorageManager.getInstance().save();
                        getInstance().selectedProfile = null;
                        selectedProfile = null;
                     }
                     startActivationStep(AppHelpers.allowsReactivation());
                  }
                  break;

               // verifyEnvironment sets screen 31 before throwing SVModified or
               // LocationServiceDisabled. Back from screen 31 returns to screen 0 and restarts the
               // flow through resumeFlow.
               case 31:
                  view.setScreen(0);
                  resumeFlow();
                  break;

               default:
                  break;
            }
         }
         else {
            currentStep.onBack();
         }
      }
      catch (ActivationException ex) {
         // Errors from reactivation or resumeFlow become a dialog instead of propagating, so
         // handleBack still reaches releaseBusy.
         view.show(AppHelpers.errorDialog(ex));
      }
   }

   /**
    * Uses the same routing as getCurrentView: the step's navigator while a step runs, otherwise
    * the stored view.
    */
   public final void closeWaitDialog() {
      if (currentStep != null) {
         currentStep.getNavigator().closeWaitDialog();
      }
      else {
         view.closeWaitDialog();
      }
   }

   /**
    * Handles a request code from the view. Code 802 always resumes the flow. Otherwise a running
    * step receives the code, or the code is interpreted by screen number. Every ActivationException ends
    * on an error screen, and onFlowUpdated runs afterwards.
    */
   public void handleRequestCode(int code) {
      if (tryAcquireBusy()) {
         // Every request code that passes the guard stops the idle watcher first. Only
         // startBackgroundWatcher creates a new one.
         stopBackgroundWatcher();
         try {
            // Code 802 resumes the flow whatever the screen, and even while a step is running.
            if (code == 802) {
               resumeFlow();
            }
            else {
               if (currentStep == null) {
                  switch (view.getScreen()) {
                     case 0:
                        // On screen 0 the environment checks run before resumeFlow. Passing false
                        // makes disabled location services fatal. Any failed check throws before
                        // resumeFlow and ends on the error dialog.
                        verifyEnvironment(false);
                        resumeFlow();
                        break;
                     case 1:
                        // Screen 1 codes: 0 back, 8 default action, 28 synchronization, 9 main
                        // screen, 20 add instance, 100–199 transaction, 600–699 action item.
                        if (code == 0) {
                           // When the instance list is shown at start, back clears the selection
                           // and returns to the list. Otherwise the application closes.
                           if (AppHelpers.showsInstanceListAtStart()) {
                              // Reset selected profile
                              selectedProfile = null;

                              // notify selected key for selection
                              view.show(AppHelpers.instanceListScreen());
                           }
                           else {

                              view.closeApplication();
                           }
                        }
                        else if (code == 8) {
                           // Get data
                           ActionList configStore =
                                 FlowManager.getConfiguration().getApplications();
                           int actionIndex = configStore.getTransactionIndex();
                           ActionRecord transaction =
                                 (ActionRecord) configStore.getActions().get(actionIndex);

                           // Ask once about automatic launch before running the default action
                           boolean askAutoLaunch = !autoLaunchHandled
                                 && selectedProfile != null
                                 && selectedProfile.getAutoLaunchMode().equals("LATER")
                                 && transaction.isAutoLaunch();
                           // Example: with profile mode LATER, an auto-launchable default
                           // transaction and the question not yet asked, the flag is set,
                           // pendingPrompt becomes 8 and the question appears; handleAction then
                           // resolves the answer. In any other case the transaction starts
                           // directly.
                           if (askAutoLaunch) {
                              autoLaunchHandled = true;
                              pendingPrompt = 8;
                              view.show(AppHelpers.autoLaunchPrompt());
                           }
                           else {
                              // Launch transaction normally
                              currentStep = new TransactionListState(transaction, view);
                              currentStep.refresh();
                           }
                        }
                        else if (code == 28) {
                           // Code 28 starts a SecureChannelMessageState step, and its refresh
                           // takes over from here.
                           currentStep = new SecureChannelMessageState(view);
                           currentStep.refresh();
                        }
                        else if (code == 9) {
                           view.show(AppHelpers.settingsScreen());
                        }

                        // A shake or long click asks whether to add an instance
                        else if (code == 20) {
                           pendingPrompt = 20;
                           view.show(AppHelpers.addInstancePrompt());
                        }
                        else if (code >= 100
                              && code < 200) {
                           // Codes 100 to 199 become an action index by subtracting 100. For
                           // example, code 103 opens DataFieldsState for action 3.
                           currentStep =
                                 new DataFieldsState(view, code
                                       - 100);
                           currentStep.refresh();
                        }
                        else if (code >= 600
                                 && code < 700) {
                           // Codes 600 to 699 index the same action list after subtracting 600.
                           // For example, code 602 shows entry 2, and the cast requires that entry
                           // to be a TextSeparator.
                           int configStoreIndex = code - 600;
                           view.show(AppHelpers.textItemScreen((TextSeparator) FlowManager.getConfiguration().getApplications().getActions().get(configStoreIndex),
                                 42));
                        }
                        break;
                     case 2:
                        switch (code) {
                           case 0:
                              // Code 0 on screen 2 leaves through completeFlow(true), which can go
                              // straight back into the only configured action instead of the main
                              // menu.
                              completeFlow(true);
                              break;
                           case 11:
                              view.show(AppHelpers.changePasswordScreen());
                              break;
                           case 12: {
                              // One entry per stored profile when AppHelpers.hasActivatedInstance() holds, otherwise a single
                              // entry.
                              List items = new ArrayList<>();
                              if (AppHelpers.hasActivatedInstance()) {
                                 List<LicenseInstance> profiles =
                                       AbstractStorageManager.getInstance().getState().getInstances();
                                 for (int j = 0; j < profiles.size(); j++) {
                                    items.add(AppHelpers.instanceInfoItem(profiles.get(j)));
                                 }
                              }
                              else {
                                 items.add(AppHelpers.activeTokenInfoItem());
                              }
                              view.show(AppHelpers.instanceInfoScreen(items));
                              break;
                           }
                           case 13:
                              view.show(AppHelpers.providerInfoScreen());
                              break;
                           case 14: {
                              // Code 14 starts an activation that carries the current selection as
                              // previousProfile and sets keepSession. Code 25's activation sets
                              // only previousProfile.
                              ActivationStateHandler activationStep = new ActivationStateHandler(view);
                              activationStep.previousProfile = getInstance().selectedProfile;
                              activationStep.keepSession = true;
                              currentStep = activationStep;
                              currentStep.refresh();
                              break;
                           }
                           case 15:
                              view.show(AppHelpers.offlineTimeSyncScreen());
                              break;
                           case 16: {
                              // Code 16 fetches the server time in a background task. The label
                              // text is used as the wait message, and its key name is passed along
                              // with it.
                              MessageFetchTask serverTimeTask = new MessageFetchTask(view);
                              String waitMessage = FlowManager.getConfiguration().getSettings().getOnlineSynchronization()
                                    .getLabel("GetServerTimeWaitMessage").getText();
                              serverTimeTask.start(MessageFetchTask.class.getName(), waitMessage,
                                    "GetServerTimeWaitMessage");
                              break;
                           }
                           case 19:
                              currentStep = new DerivationCodeState(view);
                              currentStep.refresh();
                              break;
                           case 25:
                              // Code 25 chooses between the two activation kinds the same way
                              // startActivationStep does, but without keepSession, and it passes
                              // the current selection as previousProfile.
                              if (AppHelpers.usesMultiDeviceActivation()) {
                                 LicenseActivationFlow serviceStep = new LicenseActivationFlow(view);
                                 serviceStep.previousProfile = getInstance().selectedProfile;
                                 currentStep = serviceStep;
                              }
                              else {
                                 ActivationStateHandler activationStep = new ActivationStateHandler(view);
                                 activationStep.previousProfile = getInstance().selectedProfile;
                                 currentStep = activationStep;
                              }
                              currentStep.refresh();
                              break;
                           case 26:
                              currentStep = new RenameInstanceState(view);
                              currentStep.refresh();
                              break;
                           case 27:
                              currentStep = new DeleteInstanceState(view);
                              currentStep.refresh();
                              break;
                           case 400:
                              view.show(AppHelpers.languageScreen());
                              break;
                           case 800:
                              // pendingPrompt is set to 800 before either prompt appears.
                              // handleAction and screen 44 read it to return to the settings
                              // screen instead of continuing the flow.
                              pendingPrompt = 800;
                              if (AppHelpers.usesBiometrics()) {
                                 view.show(AppHelpers.biometricDisablePrompt());
                              }
                              else {
                                 view.show(AppHelpers.biometricOfferPrompt());
                              }
                              break;
                           default:
                              // Codes 700 to 799 index the settings list after subtracting 700.
                              // For example, code 701 shows entry 1, which must be a
                              // TextSeparator.
                              if (code >= 700 && code < 800) {
                                 view.show(AppHelpers.textItemScreen((TextSeparator) FlowManager.getConfiguration().getSettings().getSettingsList()
                                       .get(code - 700), 43));
                              }
                              break;
                        }
                        break;

                     // Change password screen
                     case 3:
                        // Code 0 skips reading the fields. The settings screen is shown either way.
                        if (code != 0) {
                           // The values of fields 0, 1 and 14 are passed to changePassword. If it
                           // throws ActivationException, the settings screen below is skipped and
                           // the error dialog is shown instead.
                           AppHelpers.changePassword(view
                                 .getField(0), view
                                 .getField(1), view
                                 .getField(14));
                        }
                        view.show(AppHelpers.settingsScreen());
                        break;

                     case 4:
                        view.show(AppHelpers.settingsScreen());
                        break;

                     case 5:
                        if (code == 0) {
                           view.closeApplication();
                        }
                        else {
                           // The acceptance is saved before startProfileSelection, so resumeFlow
                           // skips the EULA screen from then on.
                           AbstractStorageManager.getInstance().getState().setEulaAccepted(true);
                           AbstractStorageManager.getInstance().save();
                           startProfileSelection();
                        }
                        break;

                     case 14:
                        view.show(AppHelpers.settingsScreen());
                        break;

                     // Offline server time screen
                     case 22:
                        if (code != 0) {
                           // Field 10 must hold a number; anything else is reported as a time
                           // that could not be set.
                           try {
                              // Example: a field value of "abc" raises NumberFormatException,
                              // which is rethrown as the CouldNotInitializeServerTime error and
                              // ends on the error dialog.
                              AppHelpers.setServerTime(Long.parseLong(view
                                    .getField(10)));
                           }
                           catch (NumberFormatException ex) {
                              throw new ActivationException("CouldNotInitializeServerTime", FlowManager.getInstance()
                                    .getMessages().getLabel("CouldNotInitializeServerTime").getText());
                           }
                        }
                        view.show(AppHelpers.settingsScreen());
                        break;

                     case 25:
                        // Every code on screen 25 clears the cached password first, including the
                        // code that closes the application.
                        GlobalPasswordCache.clearPassword();
                        if (code == 0) {
                           view.closeApplication();
                        }
                        else if (code == 25) {
                           // Code 25 clears the selection and starts a new activation of the kind
                           // that startActivationStep would choose.
                           selectedProfile = null;
                           if (AppHelpers.usesMultiDeviceActivation()) {
                              currentStep = new LicenseActivationFlow(view);
                           }
                           else {
                              currentStep = new ActivationStateHandler(view);
                           }
                           currentStep.refresh();
                        }

                        // A shake or long click asks whether to add an instance
                        else if (code == 20) {
                           pendingPrompt = 20;
                           view.show(AppHelpers.addInstancePrompt());
                        }
                        else if (code == 21) {
                           // Code 21 adds a new profile, selects it and continues with autoSelect
                           // true.
                           selectedProfile =
                                 AbstractStorageManager.getInstance().getState().addProfile();
                           chooseNextStep(true);
                        }
                        else {
                           // Any other code selects the stored profile at code minus 300. For
                           // example, code 302 picks index 2, so the code must lie between 300 and
                           // 300 plus the list size. autoSelect false means the flow later shows
                           // the main menu instead of launching a step.
                           selectedProfile =
                                 AbstractStorageManager.getInstance().getState().getInstances()
                                 .get(code - 300);
                           chooseNextStep(false);
                        }
                        break;

                     case 27:
                        if (code == 0) {
                           view.show(AppHelpers.settingsScreen());
                        }
                        else {
                           // Code 400 plus a language index, e.g. 401 uses language 1. Element 0 of
                           // the entry is its language code. The configuration is reloaded after
                           // the save so the new language applies before the settings screen is shown.
                           String languageCode =
                                 ((String[]) FlowManager
                                       .getInstance()
                                       .getLanguages()
                                       .get(code
                                       - 400))[0];
                           // The language is saved before the configuration reload, so the reload
                           // already reads the new language.
                           AbstractStorageManager.getInstance().getState().setLanguage(languageCode);
                           AbstractStorageManager.getInstance().save();
                           FlowManager.getInstance().reloadConfiguration();
                           view.show(AppHelpers.settingsScreen());
                        }
                        break;

                     case 42:
                        // Code handling on screen 42 always completes the flow with confirmation.
                        completeFlow(true);
                        break;

                     case 43:
                        view.show(AppHelpers.settingsScreen());
                        break;

                     case 44:
                        // Code 0 cancels: it returns to the settings screen in state 800 and continues
                        // the flow otherwise. Any other code submits field 2 as the password.
                        if (code == 0) {
                           if (pendingPrompt == 800) {
                              view.show(AppHelpers.settingsScreen());
                           }
                           else {
                              chooseNextStep(true);
                           }
                        }
                        else {
                           submitPassword(view
                                 .getField(2));
                        }
                        break;

                     default:
                        break;
                  }
               }
               else {
                  // While a step runs, it receives the code unchanged, whatever the screen.
                  currentStep.handleStep(code);
               }
            }
         }
         catch (ActivationException ex) {
            // CameraPermissionRequired is shown with the extra true flag; every other error code
            // gets the plain dialog.
            if ("CameraPermissionRequired".equals(ex.getCode())) {
               view.show(AppHelpers.errorDialog(ex, true));
            }
            else {
               view.show(AppHelpers.errorDialog(ex));
            }
         }
         // This line runs after normal completion or after a caught ActivationException.
         releaseBusy();
      }
   }

   /**
    * Do the security check
    */
   final void verifyEnvironment(boolean isReloading) {
      // The stored instances are read once, before the configuration (it needs the chosen language).
      if (AbstractStorageManager.getInstance().getState().getVersion() != 3) {
         // A state version of 3 counts as already loaded; any other version triggers loadState.
         AbstractStorageManager.getInstance().loadState();
      }

      // Reload the configuration
      FlowManager.getInstance().reloadConfiguration();

      AppConfiguration registry = FlowManager.getConfiguration();

      // Get environment risks
      rootStatus = detectEnvironmentRisk();

      // Check for root
      RootDetection root = registry.getRootDetection();
      // Only status 2 is checked, and only the "block" policy stops start-up. With any other
      // policy the status is kept for getEnvironmentRisk.
      if (rootStatus == 2) {
         // Block context if forbidden
         if ("block".equals(root.getPolicy())) {
            throw new ActivationException("RootDetection", root.getError(
                  "RootDetection").getText());
         }
      }

      // Drop the biometric keys of all profiles when the biometric key is no longer valid
      if (!BiometricManager.getInstance().isFingerprintAvailable()) {
         // Only profiles flagged as using biometrics are changed: their flag is cleared and the
         // password stored under their token serial is removed. A single save follows the loop.
         List<LicenseInstance> instances = AbstractStorageManager.getInstance().getState().getInstances();
         for (int j = instances.size() - 1; j >= 0; j--) {
            if (instances.get(j).isBiometricUsed()) {
               instances.get(j).setBiometricUsed(false);
               ParsedPacket token = AbstractStorageManager.getTokenFor(instances.get(j));
               BiometricManager.getInstance().removePassword(token.getSerialNumber());
            }
         }
         AbstractStorageManager.getInstance().save();
      }

      // Set a password format on profiles that have none yet
      List<LicenseInstance> keys = AbstractStorageManager.getInstance().getState().getInstances();
      for (LicenseInstance k : keys) {
         // A password format of 0 means none was set yet. Profiles that already have a format
         // keep it.
         if (k.getPasswordFormat() == 0) {
            // Example: with alphanumeric passwords an unset profile gets format 2; otherwise it
            // gets format 1.
            if (AppHelpers.usesAlphanumericPasswords()) {
               k.setPasswordFormat(2);
            }
            else {
               k.setPasswordFormat(1);
            }
         }
      }

      // Check if same activation is used
      ActivationInfo activation = registry.getActivations();
      if (AppHelpers.usesMultiDeviceActivation()) {
         // The application data is hex-decoded and must contain crypto applications. If it does
         // not, the error text comes from the first configured activation, so that list must not
         // be empty in this mode.
         byte[] activationHash = AppHelpers.fromHex(activation.getApplicationData());
         if (!AppHelpers.hasCryptoApplications(new ParsedPacket(activationHash))) {
            // Target activation not used
            MultiDeviceActivation server = (MultiDeviceActivation) activation.getActivations().get(0);
            ErrorMessages activationPolicyMessages = server.getExtraActivationData();
            throw new ActivationException(
                  "MultiDeviceActivationCryptoApplicationIndexIncorrect",
                  activationPolicyMessages.getError(
                        "MultiDeviceActivationCryptoApplicationIndexIncorrect").getText());
         }
      }

      // Geolocation activated trigger
      GeolocationManager geolocationManager = GeolocationManager.getInstance();
      // True when no GEOLOCATION_STATUS_ACQUIRED context is stored.
      boolean locationNotAcquired =
            (ContextDataManager
                  .getContext(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED) == null);
      if (locationNotAcquired) {
         GeolocationConfig geolocationConfig =
               FlowManager.getConfiguration().getGeneral().getGeolocation();
         // The one-off lookup thread starts only when no location has been acquired yet and
         // geolocation is enabled in the settings. The monitor below starts either way.
         if (geolocationConfig.isEnabled()) {
            Thread geolocationThread = new Thread(new GeolocationTask(
                  geolocationManager, geolocationConfig));
            geolocationThread.start();
         }
      }

      // Start monitoring Geolocation in real time
      GeolocationMonitor.getInstance().start();

      AbstractStorageManager storage = AbstractStorageManager.getInstance();
      // Unusable instances are removed before the activation check, so only the remaining profiles
      // are compared.
      storage.removeUnusableInstances();

      Functional settings = registry.getGeneral();

      // Reset the stored profiles when the activation no longer matches them
      if (settings.isActivationCheckEnabled()) {
         DeviceRegistry accountStorage = storage.getState();
         List<LicenseInstance> licenses = accountStorage.getInstances();
         if (licenses.size() > 0) {
            // The hex of the first profile's static vector must equal the configured application
            // data. On a mismatch all profiles and the DPP instance are dropped and saved, and
            // screen 31 is set so that back resumes the flow. Then SVModified is thrown.
            if (!AppHelpers.toHex(licenses.get(0).getStaticVector()).equals(
                  activation.getApplicationData())) {
               // licenses changed-reset
               accountStorage.getInstances().clear();
               accountStorage.setDppInstance(null);
               storage.save();
               selectedProfile = null;

               view.setScreen(31);
               throw new ActivationException("SVModified",
                     settings.getError(
                           "SVModified")
                           .getText());
            }
         }

      }

      if (settings.getGeolocation().isEnabled()) {
         // A reload (isReloading true) skips the location service check.
         if (!isReloading && !geolocationManager.isLocationEnabled()) {
            // Forbid start if location services have been disabled
            view.setScreen(31);
            throw new ActivationException("LocationServiceDisabled",
                  settings.getError(
                        "LocationServiceDisabled").getText());
         }
      }

      // This line is reached only when every check above passed, because each failed check throws.
      AbstractNotificationManager.refreshNotifications();
   }

   /**
    * Shows the profile selection screen.
    */
   public final void showProfileSelection() {
      view.show(AppHelpers.instanceListScreen());
   }

   public final void refreshAndStartSelection() {

      AbstractNotificationManager.refreshNotifications();

      startFlowForSelection(false);
   }

   public final void showMainMenu() {
      startFlowForSelection(false);
   }

   /**
    * Looks up the configured return step and, when autoSelect is set and the step
    * was found, launches it; otherwise completes the flow.
    */
   private void startFlowForSelection(boolean autoSelect) {

      // The list mixes Action, ActionRecord and SecureChannelAction entries, and each type uses
      // its own matching rule below.
      List<Object> steps =
            FlowManager.getConfiguration().getApplications().getActions();

      // Get the returned step
      int startupStepIndex = -1;
      String stepId =
            FlowManager.getConfiguration().getApplications().getLaunchAtStartup();
      // An empty or null launchAtStartup leaves the index at -1, which always leads to
      // completeFlow(false).
      if (!AppHelpers.isNullOrEmpty(stepId)) {
         for (int i = 0; i < steps.size(); i++) {
            Object step = steps.get(i);
            // The first entry whose id matches and whose type-specific condition holds becomes the
            // startup step; later matches are ignored.
            if (step instanceof Action) {
               Action cloudStep = (Action) step;
               if (stepId.equals(cloudStep.getId())
                     && AppHelpers.usesCryptoApp(cloudStep)) {
                  startupStepIndex = i;
                  break;
               }
            }
            else if (step instanceof ActionRecord) {
               ActionRecord actionStep = (ActionRecord) step;
               if (stepId.equals(actionStep.getId())
                     && AppHelpers.hasListRequest(actionStep)) {
                  startupStepIndex = i;
                  break;
               }
            }
            else if (step instanceof SecureChannelAction
                     && stepId.equals(((SecureChannelAction) step).getId())
                     && AppHelpers.hasNoTransactionAction()) {
               startupStepIndex = i;
               break;
            }
         }
      }

      // completeFlow(false) always shows the main menu, because its single-action shortcut
      // requires mustConfirm.
      if (!autoSelect || startupStepIndex == -1) {
         completeFlow(false);
      }
      else {
         Object transactionOrSync =
               FlowManager.getConfiguration().getApplications().getActions().get(startupStepIndex);
         if (transactionOrSync instanceof Action) {
            // startupStepIndex is the item's index in the action list and is used as the action
            // index.
            currentStep = new DataFieldsState(view, startupStepIndex);
            currentStep.refresh();
         }
         else if (transactionOrSync instanceof SecureChannelAction) {
            currentStep = new SecureChannelMessageState(view);
            currentStep.refresh();
         }
         else {
            // An ActionRecord marks auto-launch handled, completes with confirmation, then launches on
            // a separate thread.
            autoLaunchHandled = true;
            completeFlow(true);
            // The ActionRecord path completes the flow first and then hands this manager to
            // TransactionLauncherThread, which runs on its own thread.
            new TransactionLauncherThread(this).start();
         }
      }
   }

   public final void completeConfirmedFlow() {
      completeFlow(true);
   }

   /**
    * Launches the right step for the selected profile, or shows the end screen.
    *
    * @param mustConfirm Request the confirmation from the user
    */
   public final void completeFlow(boolean mustConfirm) {
      // chooseNextStep runs only when confirmation is asked for, AppHelpers.hasSingleAction() holds and none of the other
      // conditions hold. Otherwise the end screen is shown.
      if (mustConfirm && AppHelpers.hasSingleAction() && !AppHelpers.hasSettingsList() && !AppHelpers.hasTransactionAction() && !AppHelpers.allowsMultipleInstances() && !AppHelpers.hasSecureChannelAction()) {
         chooseNextStep(true);
      }
      else {
         view.show(AppHelpers.mainMenuScreen());
      }
   }

   public final void startActivationStep(boolean forceActivation) {
      // With AppHelpers.usesMultiDeviceActivation() a service activation starts and forceActivation is ignored.
      if (AppHelpers.usesMultiDeviceActivation()) {
         currentStep = new LicenseActivationFlow(view);
      }
      else {
         currentStep = new ActivationStateHandler(view);
         // keepSession is set only for a forced activation; the LicenseActivationFlow branch has
         // no such flag.
         if (forceActivation) {
            ((ActivationStateHandler) currentStep).keepSession = true;
         }
      }
      currentStep.refresh();
   }

   public final void showSettingsScreen() {
      view.show(AppHelpers.settingsScreen());
   }

   public final void startServiceStep(ActivationMessage activationMessage,
         String codeValue, ProtocolHandler view) {
      // The step is cleared first, so the new LicenseActivationFlow starts without any previous
      // step.
      setViewAndClearStep(view);
      LicenseActivationFlow cloudRequestStep = new LicenseActivationFlow(view);

      List<RequestState> activationRequestManagers = FlowManager
            .getConfiguration().getActivations().getActivations();
      // The loop has no break, so when several methods share the name, the last one wins. If none
      // matches, activationMethod is left unset.
      for (RequestState amr : activationRequestManagers) {
         if (amr.getName().equals(codeValue)) {
            cloudRequestStep.activationMethod = amr;
         }
      }
      // The step is driven by activateInstance with the given message instead of by refresh.
      currentStep = cloudRequestStep;
      ((LicenseActivationFlow) getInstance().currentStep)
            .activateInstance(activationMessage);
   }

   /*
    * Selects the given profile, or goes on with the flow when none is given.
    */
   public final void selectProfile(LicenseInstance profile, ProtocolHandler view) {
      setViewAndClearStep(view);
      // This runs only when more than one profile is stored or a profile is given. Otherwise the
      // application closes.
      if (AbstractStorageManager.getInstance().getState().getInstances().size() > 1
            || profile != null) {

         // Abort the ongoing activation of the previously selected profile
         ParsedPacket ongoingActivationToken =
               AbstractStorageManager.getActiveToken();
         // With no active token, or an invalid one, the previous selection is removed from storage
         // before the switch.
         if ((ongoingActivationToken == null)
               || ongoingActivationToken.isInvalid()) {
            AbstractStorageManager.getInstance().getState()
                  .removeInstance(getInstance().selectedProfile);
            AbstractStorageManager.getInstance().save();
         }

         selectedProfile = null;

         // Precedence: a given profile opens the settings screen; then the main menu when an
         // activated instance exists; then the profile list, unless the view is already on screen
         // 25; otherwise the application closes.
         if (profile != null) {
            selectedProfile = profile;
            showSettingsScreen();
         }
         else if (AppHelpers.hasActivatedInstance()) {
            startFlowForSelection(false);
         }
         else if (AppHelpers.allowsMultipleInstances()
               && getCurrentView().getScreen() != 25) {
            showProfileSelection();
         }
         else {
            view.closeApplication();
         }
      }
      else {
         view.closeApplication();
      }
   }

   public final void startBackgroundWatcher() {
      try {
         // Created only when AppHelpers.hasPasswordCacheTimeout() holds and no watcher exists, so repeated calls never start a
         // second one.
         if (AppHelpers.hasPasswordCacheTimeout() && backgroundThread == null) {
            backgroundThread = new FlowWatcher(this);
            backgroundThread.start();
         }
      }
      catch (ActivationException ex) {
         // Creating or starting the watcher can raise ActivationException, which is shown as a
         // dialog instead of propagating.
         view.show(AppHelpers.errorDialog(ex));
      }
   }

   private void stopBackgroundWatcher() {
      if (backgroundThread != null) {
         // The field is set back to null after the interrupt, so the next startBackgroundWatcher
         // creates a new watcher.
         backgroundThread.interrupt();
         backgroundThread = null;
      }
   }

   /** Set view and clear step */
   public final void setViewAndClearStep(ProtocolHandler view) {
      this.view = view;
      currentStep = null;
   }

   /** @return the current step */
   public final FlowState getCurrentStep() {
      return currentStep;
   }

   /** @param currentStep the current step to set */
   public final void setCurrentStep(FlowState currentStep) {
      this.currentStep = currentStep;
   }

   /** @return the selected profile */
   public final LicenseInstance getSelectedProfile() {
      return selectedProfile;
   }

   /**
    * The stored sequence number has two slots chosen by the profile's default flag. With no
    * selection, the false slot is read.
    */
   public final long getTimeShift() {
      boolean activeProfile = false;
      if (selectedProfile != null) {
         activeProfile = selectedProfile.isDefault();
      }
      return AbstractStorageManager.getInstance().getState().getSequenceNumber(activeProfile);
   }

   public final void setTimeShift(long timeShift) {
      // Unlike getTimeShift, this method needs a selected profile to choose the slot.
      AbstractStorageManager.getInstance().getState().setSequenceNumber(timeShift, selectedProfile.isDefault());
   }

   public final void setSelectedProfile(LicenseInstance selectedProfile) {
      this.selectedProfile = selectedProfile;
   }

   /**
    * Detection runs only on the first call while the value is -1; later calls return the cached
    * value that verifyEnvironment or this method stored.
    */
   public final byte getEnvironmentRisk() throws ActivationException {
      // Get environment risks
      if (rootStatus == -1) {
         rootStatus = detectEnvironmentRisk();
      }

      return rootStatus;
   }

   public final void finishFlow() {
      resetFlow(true);
   }

   public final void resetFlow(boolean reset) {
      // true clears all contexts; false clears only the session contexts.
      if (reset) {
         ContextDataManager.clearAll();
      }
      else {
         ContextDataManager.clearSessionContexts();
      }

      // The configuration may be null, so the backup condition below checks it before reading the
      // settings.
      AppConfiguration registry = FlowManager.getConfiguration();

      // Keep the data of a pending signature so that it can be resumed later
      if (registry != null
            && registry.getGeneral().isSignatureBackupEnabled()
            && currentStep instanceof DataFieldsState
            && currentStep.getNavigator().getScreen() == 6) {
         try {
            // Contexts are cleared before this point, so the backup written here survives the
            // reset. It is written only for a DataFieldsState on screen 6 that needs data fields.
            // It stores the serial, the field values and the index under SIGNATURE_BACKUP, where
            // resumeFlow reads them back.
            if (((DataFieldsState) currentStep).needsDataFields()) {
               String currentSerialNumber =
                     AbstractStorageManager.getActiveToken().getSerialNumber();
               String[] transactionData =
                     ((DataFieldsState) currentStep).getFieldValues();
               // The index is stored as a string, and resumeFlow turns it back into a number with
               // Integer.parseInt.
               String transactionIndex =
                     ((DataFieldsState) currentStep).getIndex() + "";

               ContextDataManager
                     .addSessionContextWithStep(
                           currentSerialNumber, ContextDataManager.Type.SERIAL_NUMBER,
                           ContextDataManager.Origin.UNDEFINED,
                           ContextDataManager.FlowStep.SIGNATURE_BACKUP);
               ContextDataManager.addSessionContextWithStep(
                     transactionData, ContextDataManager.Type.DATA_FIELDS,
                     ContextDataManager.Origin.UNDEFINED,
                     ContextDataManager.FlowStep.SIGNATURE_BACKUP);
               ContextDataManager.addSessionContextWithStep(
                     transactionIndex, ContextDataManager.Type.ACTION_INDEX,
                     ContextDataManager.Origin.UNDEFINED,
                     ContextDataManager.FlowStep.SIGNATURE_BACKUP);
            }
         }
         catch (ActivationException ex) {
            view.show(new StatusMessage(ex));
         }
      }

      BackgroundTask.cancelAll();

      // Background tasks are cancelled and the busy flag is cleared before the per-flow fields are
      // nulled. Because view becomes null, setView or setViewAndClearStep must run before any
      // handler can show a screen again.
      clearBusy();

      GlobalPasswordCache.clearPassword();
      GlobalPasswordCache.stopExpiryTimer();

      stopBackgroundWatcher();

      autoLaunchHandled = false;
      selectedProfile = null;
      currentStep = null;
      view = null;
   }

   public abstract boolean hasCamera();

   public abstract void acquireBusy();

   /**
    * Called after each handled view action, request code or back navigation.
    */
   public abstract void releaseBusy();

   public abstract void clearBusy();

   public abstract byte detectEnvironmentRisk() throws ActivationException;

   public abstract String getDescription();

   /**
    * Priority order: a pending notification first, then a normal start when no signature backup
    * exists, otherwise the backed-up transaction is resumed. A notification discards the backed-up
    * serial number, data fields and index.
    */
   public final void resumeFlow() {
      // The backup serial is read before the notification branch removes the backup contexts.
      String backupSerialNumber = (String) ContextDataManager
            .findSessionContext(
                  ContextDataManager.Type.SERIAL_NUMBER,
                  ContextDataManager.Origin.UNDEFINED,
                  ContextDataManager.FlowStep.SIGNATURE_BACKUP);

      if (AbstractNotificationManager.hasPendingNotification()) {
         ContextDataManager
               .removeSessionContext(ContextDataManager.Type.SERIAL_NUMBER);
         ContextDataManager
               .removeSessionContext(ContextDataManager.Type.DATA_FIELDS);
         ContextDataManager
               .removeSessionContext(ContextDataManager.Type.ACTION_INDEX);
         String transactionSerialNumber = (String) ContextDataManager
               .getContextWithOrigin(ContextDataManager.Type.SERIAL_NUMBER,
                     ContextDataManager.Origin.NOTIFICATION);
         String transactionActionId = (String) ContextDataManager
               .getContextWithOrigin(
                     ContextDataManager.Type.TRANSACTION_ACTION_ID,
                     ContextDataManager.Origin.NOTIFICATION);
         // The notification is consumed only after its serial and action id have been read from
         // the contexts.
         AbstractNotificationManager.consume();
         selectedProfile = AbstractStorageManager
               .findEntryBySerial(transactionSerialNumber);
         ActionRecord action = null;
         List<ActionRecord> actions =
               FlowManager.getConfiguration().getNotifications().getTransactionActions();
         // The action is matched by id. If nothing matches, action stays null and is passed to
         // TransactionListState as it is.
         for (ActionRecord configuredAction : actions) {
            if (configuredAction.getId().compareTo(transactionActionId) == 0) {
               action = configuredAction;
               break;
            }
         }
         currentStep = new TransactionListState(action, view);
         currentStep.refresh();
      }
      else if (backupSerialNumber == null) {
         // When the EULA is disabled, acceptance is recorded and saved automatically, so the EULA
         // screen is skipped even if a later configuration enables it.
         if (!FlowManager.getConfiguration().getEula().isEnabled()
               && !AbstractStorageManager.getInstance().getState().isEulaAccepted()) {
            AbstractStorageManager.getInstance().getState().setEulaAccepted(true);
            AbstractStorageManager.getInstance().save();
         }

         if (FlowManager.getConfiguration().getEula().isEnabled()
               && !AbstractStorageManager.getInstance().getState().isEulaAccepted()) {
            view.show(AppHelpers.eulaScreen());
         }
         else {
            startProfileSelection();
         }
      }
      else {
         selectedProfile = AbstractStorageManager
               .findEntryBySerial(backupSerialNumber);
         // The index comes from the string that resetFlow stored for the backup. For example, "3"
         // reopens DataFieldsState for action 3 with the profile found by the backed-up serial.
         int transactionIndex = Integer.parseInt((String) ContextDataManager
               .findSessionContext(
                     ContextDataManager.Type.ACTION_INDEX,
                     ContextDataManager.Origin.UNDEFINED,
                     ContextDataManager.FlowStep.SIGNATURE_BACKUP));
         currentStep = new DataFieldsState(view, transactionIndex);
         currentStep.refresh();
      }
   }

   private void startProfileSelection() {
      List<LicenseInstance> profilesList = AbstractStorageManager
            .getInstance().getState().getInstances();

      // With AppHelpers.showsInstanceListAtStart() the list is shown when any profile exists, and activation starts otherwise.
      // Without it, a single stored profile is selected automatically.
      if (AppHelpers.showsInstanceListAtStart()) {
         if (profilesList.size() > 0) {
            // notify selected key for selection
            view.show(AppHelpers.instanceListScreen());
         }
         else {
            // No profile activated.
            startActivationStep(false);
         }
      }
      else {
         // With several profiles and no list at start, selectedProfile keeps its current value.
         if (profilesList.size() == 1) {
            selectedProfile = profilesList.get(0);
         }
         chooseNextStep(true);
      }
   }

   /**
    * No current token starts activation. A token that is not activated starts activation, forced
    * when AppHelpers.allowsReactivation() holds and the token is temporary. An activated token gets the biometric offer, the
    * "ALWAYS" default action, or the return-step lookup, in that order.
    */
   private void chooseNextStep(boolean autoSelect) {

      // Check if state change is needed
      ParsedPacket token =
            AbstractStorageManager.getActiveToken();
      if (token == null) {

         startActivationStep(false);
      }
      else {
         if (!token.isActive()) {

            // Activation is forced only when reactivation is allowed and the token is blocked.
            boolean forceService = AppHelpers.allowsReactivation()
                  && token.isBlocked();

            startActivationStep(forceService);
         }
         else {

            // Offer the biometric screen
            if (!AppHelpers.hasOfferedBiometrics() && AppHelpers.canOfferBiometrics()) {
               // pendingPrompt 801 tells handleAction and screen 44 to continue the flow
               // afterwards. The prompt-shown flag is saved before the prompt appears.
               pendingPrompt = 801;
               AbstractStorageManager.getInstance().getState().setBiometricPromptShown(true);
               AbstractStorageManager.getInstance().save();
               view.show(AppHelpers.biometricOfferPrompt());
            }
            else {
               // The ALWAYS check calls getAutoLaunchMode on selectedProfile, so a profile must be
               // selected when the token is active and this branch is reached.
               if (!AppHelpers.usesMultiDeviceActivation() && !AppHelpers.hasNoTransactionAction()
                     && "ALWAYS".equals(selectedProfile.getAutoLaunchMode())) {

                  // Launch default transaction.
                  int defaultTransactionIndex = FlowManager.getConfiguration()
                        .getApplications().getTransactionIndex();
                  ActionRecord action =
                        (ActionRecord) FlowManager.getConfiguration().getApplications().getActions()
                              .get(defaultTransactionIndex);
                  currentStep = new TransactionListState(action, view);
                  currentStep.refresh();
               }
               else {
                  startFlowForSelection(autoSelect);
               }
            }

         }
      }
   }

   /*
    * Verifies the password provided by the user and stores it behind the biometric key.
    */
   private void submitPassword(String password) throws ActivationException {
      try {
         ActivateBiometricSensor biometricSettings = FlowManager.getConfiguration().getSettings().getSecurityPolicy();

         // An empty password is accepted only when the token is not password protected, which
         // covers the empty password handleAction submits.
         if (AppHelpers.isNullOrEmpty(password) && AppHelpers.isTokenPasswordProtected()) {
            throw new ActivationException(biometricSettings.getError(
                  "PasswordEmpty").getText());
         }

         // The character checks and checkPassword run before the fingerprint prompt, so an invalid
         // password never reaches the biometric step.
         AppHelpers.checkPasswordCharacters(password, "PasswordCharactersNotAlphanumeric",
               "PasswordCharactersNotNumeric", biometricSettings);

         // With an activated instance, the same password is stored under every profile's token
         // serial and each profile is flagged. Otherwise only the active token and the selected
         // profile are updated.
         if (AppHelpers.hasActivatedInstance()) {

            // Check biometry
            AppHelpers.checkPassword(password, biometricSettings, true);
            int result = BiometricManager.getInstance().authenticate(
                  biometricSettings.getLabel("BiometricDescriptionMessage").getText());
            if (result == 1) {
               throw new ActivationException(
                     biometricSettings.getError("BiometricAuthenticationFailed").getText());
            }
            else if (result == 2) {
               // User has triggered the Cancel action.
               throw new BiometricCancelledException();
            }

            List<LicenseInstance> instances =
                  AbstractStorageManager.getInstance().getState().getInstances();
            for (int j = instances.size() - 1; j >= 0; j--) {
               instances.get(j).setBiometricUsed(true);
               ParsedPacket token = AbstractStorageManager.getTokenFor(instances.get(j));
               BiometricManager.getInstance().store(password, token.getSerialNumber());
            }

         }
         else {
            ParsedPacket token = AbstractStorageManager.getActiveToken();

            // Password validation
            AppHelpers.checkPassword(password, biometricSettings);

            // Check biometry
            int result = BiometricManager.getInstance().authenticate(
                  biometricSettings.getLabel("BiometricDescriptionMessage").getText());
            if (result == 1) {
               throw new ActivationException(
                     biometricSettings.getError("BiometricAuthenticationFailed").getText());
            }
            else if (result == 2) {
               // User has triggered the Cancel action.
               throw new BiometricCancelledException();
            }

            BiometricManager.getInstance().store(password, token.getSerialNumber());
            selectedProfile.setBiometricUsed(true);
         }

         // Each successful path clears the cached password and saves the new biometric flags.
         GlobalPasswordCache.clearPassword();
         AbstractStorageManager.getInstance().save();

         // A request from the menu (800) returns to settings; the offer made during the flow (801)
         // continues with chooseNextStep.
         if (pendingPrompt == 800) {

            // Go back to main menu
            view.show(AppHelpers.settingsScreen());
         }
         else {
            chooseNextStep(true);
         }
      }
      catch (BiometricCancelledException user) {
         // A cancelled fingerprint becomes a back navigation; other ActivationExceptions go to the
         // caller.
         handleBack();
      }
   }
}
