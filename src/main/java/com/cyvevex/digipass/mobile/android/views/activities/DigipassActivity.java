package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZenitheToken.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.ViewUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.ActivationException;
import unnamed.ShakeListener;
import unnamed.BackgroundDrawable;
import unnamed.ButtonRow;
import unnamed.ButtonSpec;
import unnamed.CellPair;
import unnamed.ConfigException;
import unnamed.CountdownTimer;
import unnamed.Credential;
import unnamed.CredentialBundle;
import unnamed.DateTimeSpec;
import unnamed.DateTimeWidget;
import unnamed.LayoutConstants;
import unnamed.EditableField;
import unnamed.StatusMessage;
import unnamed.EulaSettings;
import unnamed.ExtendedCredential;
import unnamed.InfoRow;
import unnamed.RgbaColor;
import unnamed.KeyHolder;
import unnamed.KeyedSession;
import unnamed.Prompt;
import unnamed.ProtocolHandler;
import unnamed.ScreenDescriptor;
import unnamed.ShakeDetector;
import unnamed.StaticProperties;
import unnamed.ViewFactory;
import unnamed.ViewHelper;
import unnamed.AppHelpers;
import unnamed.ScreenItem;

/**
 * Activity hosting the views of the application. It builds the screens sent by the flow manager and answers its callbacks.
 */
public class DigipassActivity extends Activity implements LayoutConstants, ShakeListener, ProtocolHandler
{
	/**
	 * Integer.MAX_VALUE marks "not read yet". The field is static, so the orientation requested by
	 * the first instance is kept across re-creations.
	 */
	private static int originalOrientation = Integer.MAX_VALUE;
	ScreenDescriptor		pendingView;

	int					   screenCode;
	LinearLayout			  rootLayout;
	AlertDialog			   alertDialog;
	ProgressRunnable		  progressRunnable  = new ProgressRunnable(this, (byte) 0);
	ProgressDialog			progressDialog;
	private DisplayMetrics	displayMetrics;
	ProgressBar			   progressBar;
	private DateTimeWidget	dateTimeWidget;

	private Intent			launchIntent;

	private IntentHandlerTask launchTask;
	private ScreenStateReceiver screenReceiver;

	private Menu optionsMenu;

	private SparseArray<Object> inputValues = new SparseArray<Object>();

	public int progressInterval = 50;

	ShakeDetector shakeDetector;

	boolean			 busy	  = false;
	private ArrayList<KeyedSession>		 menuItems	  = new ArrayList<KeyedSession>();
	ArrayList<View>	 refreshViews = new ArrayList<View>();

	// a handler with access to the UI thread
	Handler uiHandler = new Handler();

	// is the activity ready to handle events
	volatile boolean ready = true;

	// the given code is ignored, the screen code is always reset to 0
	static int resetScreenCode(DigipassActivity activity, int code) {
		activity.screenCode = 0;
		return 0;
	}


	/**
	 * The session is reset before the message is handled. The screen code is zeroed and the
	 * activity re-registered as view before request code 18 is sent.
	 */
	static void handleNotificationIntent(DigipassActivity activity, Intent intent) {
		try {
			if (com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient.hasPayload(intent)) {
				String message = com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient.getPayload(intent);
				activity.resetSession(false);
				AbstractNotificationManager.restoreSession(message, false, false);
				activity.screenCode = 0;
				AbstractFlowManager.getInstance().setView(activity);
				AbstractFlowManager.getInstance().handleRequestCode(18);
			}
		} catch (ConfigException | ActivationException e) {
			// the notification is ignored
		}
	}


	static void showView(DigipassActivity activity, ScreenDescriptor screen) throws ActivationException {
		activity.screenCode = screen.getScreenCode();
		if (screen.isScanRequested()) {
			// scanning is done by the scanner activity, its result comes back in onActivityResult()
			Intent intent = new Intent(activity, KillableQRCodeScannerSDKActivity.class);
			// Scan type 0 maps to extra 1, type 1 to extra 2, and any other type to 3.
			switch (screen.getScanType()) {
				case 0:
					intent.putExtra("extra_code_type", 1);
					break;
				case 1:
					intent.putExtra("extra_code_type", 2);
					break;
				default:
					intent.putExtra("extra_code_type", 3);
					break;
			}
			activity.startActivityForResult(intent, 0);
			// Set after launching the scanner so that onResume skips the normal relaunch and
			// onStop only clears state instead of finishing.
			activity.awaitingScan = true;
		} else {
			activity.rootLayout.removeAllViews();
			boolean refresh = screen.isRefresh();
			boolean screen40 = screen.getScreenCode() == 40;
			((LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header, activity.rootLayout);
			TextView headerTitle = (TextView) activity.findViewById(R.id.header_title);
			LinearLayout headerContainer = (LinearLayout) activity.findViewById(R.id.header_container);
			headerTitle.setTypeface(Typeface.DEFAULT_BOLD);

			// shrink the title until it fits the display width
			float textSize = headerTitle.getTextSize();
			// The size is applied before each measurement and drops 1 px per pass. Example: a 30
			// px title measuring 1100 px on a 1080 px display is retried at 29 px, 28 px and so
			// on, until it fits.
			do {
				headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				textSize -= 1.0F;
			} while (headerTitle.getPaint().measureText(screen.getTitle()) > activity.getWindowManager().getDefaultDisplay().getWidth());

			headerTitle.setText(screen.getTitle());
			headerTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			headerTitle.setTextColor(Color.rgb(screen.getTitleColor().getRed(), screen.getTitleColor().getGreen(), screen.getTitleColor().getBlue()));
			headerContainer.setBackgroundColor(Color.rgb(screen.getHeaderColor().getRed(), screen.getHeaderColor().getGreen(), screen.getHeaderColor().getBlue()));

			// use the landscape background if there is one and the device is in landscape
			int orientation = activity.getResources().getConfiguration().orientation;
			// The landscape image is used only in landscape and when AppHelpers.isNullOrEmpty does not return true for
			// its name; otherwise the normal background is used.
			String background = !AppHelpers.isNullOrEmpty(screen.getLandscapeBackgroundImage()) && orientation == Configuration.ORIENTATION_LANDSCAPE
					? screen.getLandscapeBackgroundImage() : screen.getBackgroundImage();

			// An EulaSettings as first data item turns the whole screen into the EULA layout, and the
			// other items are not built.
			if (screen.getData() != null && screen.getData().get(0) instanceof EulaSettings) {
				activity.showEula(screen, (EulaSettings) screen.getData().get(0));
			} else {
				LinearLayout content = ViewUtils.createScreenLayout(activity.rootLayout, background, screen.getOverlay(), screen.getBackgroundResizeMode(), refresh, screen40);
				ViewHelper.tag(content, screen.getScreenCode());
				// Cleared first so the list holds only views of this screen. It is handed over
				// after both views and buttons have added to it.
				activity.refreshViews.clear();
				activity.buildViews(screen.getData(), refresh, content);
				activity.buildButtons(screen.getButtons(), refresh, content);
				BackgroundDrawable.setRefreshViews(activity.refreshViews);
			}
		}
	}


	/**
	 * Always stores and returns true; this ends the wait in awaitIdleAndRelease().
	 */
	static boolean markReady(DigipassActivity activity, boolean value) {
		activity.ready = true;
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			// register the screen receiver for the screen on/off events
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			// Registered here and unregistered in onDestroy; the two must stay paired.
			screenReceiver = new ScreenStateReceiver(this);
			registerReceiver(screenReceiver, intentFilter);

			// get caller intent
			launchIntent = getIntent();

			// this will remove the title bar of the screen
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.activity_digipass);

			// default layout
			rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);

			DPMobileApplication.setActivity(this);

			DPMobileApplication.setDisplay(this.getWindowManager().getDefaultDisplay());

			// the requested orientation is only read once
			if (originalOrientation == Integer.MAX_VALUE)
			{
				originalOrientation = this.getRequestedOrientation();
			}
			// A portrait request is locked explicitly.
			if (originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// keep the screen resolution info
			displayMetrics = getResources().getDisplayMetrics();

			// show images provided by the embedded application
			String splashImage = StaticProperties.getProperty("splashscreenImage");

			ViewFactory.showSplashScreen(this, rootLayout, "images/" + splashImage);

		} catch (Exception e) {
			ViewUtils.handleException(e);
		}

	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// keep the intent if launched again
		launchIntent = intent;
	}


	@Override
	protected void onResume() {
		super.onResume();

		try {

			try
			{
				// After a scan, the launch task only runs if NotificationClient.hasPayload accepts the intent. Otherwise it
				// runs when no screen is pending or NotificationClient.hasPayload accepts the intent. In all other cases the
				// pending screen is shown again.
				if (awaitingScan)
				{
					awaitingScan = false;
					if (com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient.hasPayload(launchIntent)) {
						startLaunchTask();
					}
				}
				else if(pendingView == null || com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient.hasPayload(launchIntent))
				{
					startLaunchTask();
				}
				else
				{
					show(pendingView);
				}
			} catch (ConfigException ce)
			{
			}

		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}


	/**
	 * ready stays false until something sets it back (markReady), and onStop waits on it.
	 * launchIntent is dropped so a later resume does not handle the same intent twice; onNewIntent
	 * supplies the next one.
	 */
	private void startLaunchTask() {
		ready = false;
		// start the task that will analyze the intent and react accordingly
		launchTask = new IntentHandlerTask(this, (byte) 0);
		launchTask.execute(launchIntent);
		launchIntent = null;
	}

	boolean awaitingScan = false;

	@Override
	protected void onPause() {
		super.onPause();

	}


	@Override
	protected void onStop() {
		super.onStop();

		// clean up once the activity is ready
		awaitIdleAndRelease();
	}


	/**
	 * Polls every 100 ms until ready is true, and it runs on the UI thread from onStop. If the
	 * scanner is open, only the inputs are cleared, so the activity survives the trip to the
	 * scanner. Otherwise the flow is ended or reset.
	 */
	protected final void awaitIdleAndRelease() {
		try {
			while (!ready)
				Thread.sleep(100);
			if (!awaitingScan)
			{
				finishOrLogout();
			}
			else
			{
				clearState();
			}
		} catch (Exception re) {
			ViewUtils.handleException(re);
		}
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		try {
			// remove the receiver
			unregisterReceiver(screenReceiver);

			System.gc();

		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}


	/**
	 * Builds the options menu from the persistent session items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		try {
			// save the menu just in case
			optionsMenu = menu;

			// if there are no items yet, the menu is not shown
			if (menuItems.size() == 0)
				return false;

			// clear the menu before use
			menu.clear();

			for (KeyedSession item : menuItems) {
				// create a menuItem that has the same item id
				MenuItem menuItem = menu.add(Menu.NONE, item.getId(), Menu.NONE, item.getLabel().getText());
				// the icon size depends on the screen density
				int sizeInpixel = 40;
				switch (displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					sizeInpixel = 25;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					sizeInpixel = 40;
					break;
				case DisplayMetrics.DENSITY_TV:
					sizeInpixel = 75;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					sizeInpixel = 100;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					sizeInpixel = 150;
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					sizeInpixel = 300;
					break;
				case DisplayMetrics.DENSITY_XXXHIGH:
					sizeInpixel = 600;
					break;
				}

				// scale the key icon to fit into the selected size
				Bitmap keyIcon = ViewUtils.loadBitmap(item.getLabel().getDetail()).getBitmap();
				keyIcon = Bitmap.createScaledBitmap(keyIcon, sizeInpixel, sizeInpixel, true);

				// put that icon into the converted menuItem control
				menuItem.setIcon(new BitmapDrawable(keyIcon));
			}

		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
		return true;
	}


	/**
	 * Forwards the id of the selected menu item to the flow manager.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		try {

			String message = "onOptionsItemSelected: " + menuItem.getTitle();

			// Menu item ids are the KeyedSession ids, used directly as request codes.
			AbstractFlowManager.getInstance().handleRequestCode(menuItem.getItemId());

		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 0)
			{
				String message = "Receiving Image scan result: " + resultCode;

				switch (resultCode)
				{
					// Codes 2 and 3 are scanner-specific results beyond OK and CANCELED.
					case 2:
						ViewUtils.handleException((com.cyvevex.digipass.sdk.utils.qrcodescanner.ScannerException) data.getSerializableExtra("output_exception"));
						// no code read: the flow gets an empty scan and shows its configured error
					case Activity.RESULT_OK:
						String ocrOutput = data.getStringExtra("output_result");

						// buffer the result
						inputValues.put(12, ocrOutput);
						Integer ocrOutputType = data.getIntExtra("output_code_type", 0);

						// code type 2 is stored as 1, any other as 0
						Integer ocrType = ocrOutputType == 2 ? 1 : 0;

						inputValues.put(15, ocrType.toString());

						AbstractFlowManager.getInstance().handleRequestCode(17);
						break;
					case Activity.RESULT_CANCELED:
						AbstractFlowManager.getInstance().handleRequestCode(0);
						break;
					case 3:
						finishOrLogout();
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			ViewUtils.handleException(e);
		}

	}


	@Override
	public void onUserInteraction() {
		try {
			super.onUserInteraction();

			AbstractFlowManager.onUserActivity();

		} catch (Exception e) {

			ViewUtils.handleException(e);
		}
	}


	@Override
	public final void onShake() {

		try {
			// nothing is sent while the progress dialog is shown
			if (!busy)
			{
				AbstractFlowManager.getInstance().handleRequestCode(20);
			}
		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}


	/**
	 * Returns the current value of the input registered under the given id.
	 */
	@Override
	public final String getField(int key) {
		String inputValue = null;

		String codeName = "Getting input value for id: " + key;

		try {
			// EditText values are read live and stay registered. A DateTimeWidget value is read
			// once, then removed and cleared, so a second lookup returns null. Strings are
			// returned as stored; any other type gives null.
			Object value = inputValues.get(key, null);

			if (value == null)
				return null;

			if (value instanceof EditText)
			{
				EditText editField = (EditText) value;
				inputValue = editField.getText().toString();
			}
			else if (value instanceof DateTimeWidget)
			{
				long dateValue = DateTimeWidget.getValue();
				inputValues.remove(key);
				DateTimeWidget.clear();
				inputValue = Long.toString(dateValue);
			}
			else if (value instanceof String)
			{
				inputValue = (String) value;
			}

		} catch (Exception e) {

			ViewUtils.handleException(e);
		}

		return inputValue;
	}


	@Override
	public final int getScreen() {
		return screenCode;
	}


	/**
	 * The code is kept as the screen code that getScreen() returns.
	 */
	@Override
	public final void setScreen(int code) {
		// register the code
		this.screenCode = code;
	}


	@Override
	public final void closeApplication() {

		try {
			AbstractFlowManager.getInstance().finishFlow();

			finish();
		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}


	/**
	 * Launch a single view based on an incoming event.
	 */
	@Override
	public final void show(ScreenDescriptor screen) {
		String message = "Launching view: " + screen.getTitle();

		// take note of the pending screen
		pendingView = screen;

		// only the main UI thread can update UI elements
		runOnUiThread(new ShowScreenRunnable(this));
	}


	/**
	 * Shows a status message and waits until it is confirmed.
	 */
	@Override
	public final void show(final StatusMessage info) {

		// Blocks the calling thread until the dialog sets finished[0] and signals under this lock.
		// The dialog is posted to the UI thread, so calling this from the UI thread would wait
		// forever. An interrupt also ends the wait.
		final Lock lock = new ReentrantLock();
		final Condition finishing = lock.newCondition();

		final Boolean[] finished = new Boolean[1];
		finished[0] = false;

		runOnUiThread(new AlertDialogRunnable(this, info, lock, finished, finishing));

		// wait for the dialog to fire the callback
		lock.lock();

		try
		{
			while (!finished[0])
				finishing.await();
		} catch (InterruptedException e)
		{} finally
		{
			lock.unlock();
		}
	}

	/**
	 * Shows a prompt and waits until it is answered.
	 */
	@Override
	public final void show(final Prompt promptInfo) {
		// Same blocking handshake as show(StatusMessage): never call on the UI thread. The call returns
		// once the dialog sets finished[0] or the thread is interrupted.
		final Lock lock = new ReentrantLock();

		final Condition finishing = lock.newCondition();

		final Boolean[] finished = new Boolean[1];
		finished[0] = false;

		runOnUiThread(new ListDialogRunnable(this, promptInfo, lock, finished, finishing));

		// wait for the dialog to fire the callback
		lock.lock();

		try
		{
			while (!finished[0])
				finishing.await();
		} catch (InterruptedException e)
		{} finally
		{
			lock.unlock();
		}

	}


	/**
	 * Dismisses the progress dialog, if any.
	 */
	@Override
	public final void closeWaitDialog() {
		try {
			// Does nothing without a dialog; busy is cleared only together with a dismissed
			// dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				busy = false;
			}
		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}


	@Override
	public void onBackPressed() {
		try {
			// clear the date/time widget on screen 22
			if (screenCode == 22)
				DateTimeWidget.clear();

			// forward the back key to the flow manager
			AbstractFlowManager.getInstance().handleRequestCode(0);

		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}


	@Override
	public void finish() {
		// Besides finishing, this kills the whole process, so closeApplication() and finishOrLogout() end the
		// application.
		super.finish();
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			ViewUtils.handleException(e);
		}

	}


	final void showEula(ScreenDescriptor screen, EulaSettings eulaSpec) throws ActivationException {

		try {
			// get the pre-generated layout
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			RelativeLayout eulaLayout = (RelativeLayout) layoutInflater.inflate(R.layout.eula, null);

			rootLayout.addView(eulaLayout);

			// handle overlay if present
			if (screen.getOverlay() != null)
				ViewUtils.applyOverlay(screen.getOverlay(), eulaLayout);

			// set the background image
			BitmapDrawable bitmap = ViewUtils.loadBitmap(screen.getBackgroundImage());
			eulaLayout.setBackgroundDrawable(new BackgroundDrawable(eulaLayout, bitmap, screen.getBackgroundResizeMode()));

			// tag the layout with the screen code
			ViewHelper.tag(eulaLayout, screen.getScreenCode());

			TextView eulaView = (TextView) eulaLayout.findViewById(R.id.eula_text);

			String eulaMessage = readEulaText(eulaSpec.getFileName());

			// append the contents to the view in 4K chunks
			String delimiter = "\n";
			// Example: 10000 chars with the last line break of the first chunk at index 4000.
			// Chars 0-3999 are appended, the break is consumed and not appended, and 5999 chars
			// remain. A full chunk without a line break is taken whole. The final chunk, shorter
			// than 4096, is never cut.
			int step = 4096;
			while (eulaMessage.length() > 0)
			{
				int chunkLength = step;
				if (eulaMessage.length() < chunkLength)
					chunkLength = eulaMessage.length();

				String buffer = eulaMessage.substring(0, chunkLength);
				// a full chunk is cut at its last line break
				int lineBreakIndex = -1;
				if (chunkLength == step)
				{
					lineBreakIndex = buffer.lastIndexOf(delimiter);
					if (lineBreakIndex != -1)
						buffer = buffer.substring(0, lineBreakIndex);
				}

				// each chunk is appended to the text view
				eulaView.append(buffer.toString());

				eulaMessage = eulaMessage.substring(buffer.length() + (lineBreakIndex != -1 ? delimiter.length() : 0));
			}

			ViewFactory.applyTextStyle(eulaView, eulaSpec.getTextLayout(), null);

			// the first two buttons: confirm (command 17) and cancel
			for (int i = 0; i < 2; i++) {
				// assign the command to the button
				ButtonSpec button = (ButtonSpec) screen.getButtons().get(i);
				Button commandButton;

				if (button.getCommandCode() == 17)
				{
					commandButton = (Button) eulaLayout.findViewById(R.id.command_ok);

					// tag the button with its command code
					ViewHelper.tag(commandButton, button.getCommandCode());

					commandButton.setOnClickListener(new ConfirmClickListener(this));
				}
				else
				{
					commandButton = (Button) eulaLayout.findViewById(R.id.command_cancel);

					// tag the button with its command code
					ViewHelper.tag(commandButton, button.getCommandCode());

					commandButton.setOnClickListener(new CancelClickListener(this));
				}

				commandButton.setText(button.getLabel().getText());
			}
		} catch (Exception e) {
			// Every failure, including a missing or short button list, surfaces as
			// ActivationException.
			throw new ActivationException("Error while displaying EULA content.", e);
		}
	}


	private static String readEulaText(String fileName) throws IOException, ActivationException {

		String eulaText;

		InputStream is = null;

		try {
			is = DPMobileApplication.getAssetManager().open(
					"eula" + "/" + fileName);

			// Reads byte by byte; toString() decodes with the platform default charset.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i;
			// get the text as a string
			i = is.read();
			while (i != -1) {
				baos.write(i);
				i = is.read();
			}

			eulaText = baos.toString();
		} catch (Resources.NotFoundException nfe) {
			throw new ActivationException("The specified EULA file was not found.", nfe);
		} catch (IOException ioe) {
			throw new ActivationException("Unable to read EULA file. Process has been stopped.", ioe);
		} finally {
			// Closed in finally; a failing close propagates as IOException.
			if (is != null)
				is.close();
		}

		return eulaText;
	}


	/**
	 * Populates the specified view with the information received.
	 * 
	 * @param list
	 *            The information fields received.
	 * @param refresh
	 *            Indicates whether the created views are kept in the refresh list.
	 * @param view
	 *            The view to populate.
	 */
	final void buildViews(List<ScreenItem> list, boolean refresh, LinearLayout view) {
		// avoid NPE
		if (list == null) {
			return;
		}

		// work on a copy of the list
		List<ScreenItem> temp = new ArrayList<ScreenItem>(list.size());

		for (int i = 0; i < list.size(); i++) {
			temp.add(list.get(i));
		}

		for (ScreenItem field : temp) {
			// build the control(s) matching the field type

			if (field instanceof EditableField) {
				EditableField inputField = (EditableField) field;
				EditText editText = ViewFactory.createEditField(this, inputField, view, refresh, refreshViews);

				// add the editfield to the map
				inputValues.put(inputField.getId(), editText);
			}
			else if (field instanceof InfoRow)
			{
				InfoRow infoRow = (InfoRow) field;

				TextView dataName = ViewFactory.createTextView(this, infoRow.getLabel().getText(), infoRow.getLabel().getTextLayout(), null);
				ViewHelper.tag(dataName, infoRow.getLabelStyle());

				view.addView(dataName);

				TextView dataValue = ViewFactory.createTextView(this, infoRow.getValue().getText(), infoRow.getValue().getTextLayout(), null);
				ViewHelper.tag(dataValue, infoRow.getValueStyle());

				view.addView(dataValue);

				LinearLayout separatorLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.separator_digipass_info, null);
				separatorLayout.setBackgroundColor(Color.TRANSPARENT);

				view.addView(separatorLayout);

			}
			else if (field instanceof KeyedSession)
			{
				KeyedSession sessionKey = (KeyedSession) field;

				// persistent sessions go to the options menu
				if (sessionKey.isPersistent())
				{
					menuItems.add(sessionKey);
				}
				else
				{
					int mode = screenCode;
					// Relies on pendingView being set, which show(ScreenDescriptor) does before the screen is
					// built.
					ViewFactory.addDigitView(sessionKey, view, displayMetrics, pendingView.isLongClickEnabled(), refresh, refreshViews);
				}
			}
			else if (field instanceof CellPair)
			{
				CellPair infoPair = (CellPair) field;

				ArrayList<View> refreshList = refreshViews;

				// a two cell row is dynamically added to the view
				ViewFactory.addTwoCellRow(this, infoPair, view);
			}
			else if (field instanceof CredentialBundle)
			{
				// a section label is added to the view
				CredentialBundle labelSection = (CredentialBundle) field;
				ViewFactory.addSection(this, labelSection, view, refresh, refreshViews);
			}
			else if (field instanceof ExtendedCredential)
			{
				ExtendedCredential countdownCredential = (ExtendedCredential) field;

				// a progress bar is added, driven by the countdown timer
				CountdownTimer.getInstance().start();

				// Level is in seconds and the bar works in milliseconds. Example: level 30 gives a
				// 30000 ms duration and maximum.
				int maxProgress = countdownCredential.getTimeoutSeconds() * 1000;

				CountdownTimer.getInstance().setDuration(maxProgress);

				this.progressBar = (ProgressBar) LayoutInflater.from(this).inflate(R.layout.progressbar, null);

				ProgressBar digipassProgressBar = this.progressBar;

				ArrayList<View> refreshList = refreshViews;

				// layout holding the progress bar and its label
				LinearLayout progressViewLayout = new LinearLayout(DPMobileApplication.getContext());
				progressViewLayout.setOrientation(LinearLayout.VERTICAL);
				progressViewLayout.setLayoutParams(ViewUtils.defaultParams);

				digipassProgressBar.setMax(maxProgress); // in milliseconds

				int red = countdownCredential.getBarColor().getRed();
				int green = countdownCredential.getBarColor().getGreen();
				int blue = countdownCredential.getBarColor().getBlue();

				// Each component is padded to two hex digits. Example: (5, 200, 16) gives
				// "#05c810". Components must be 0-255, otherwise the string is not a valid color
				// and parseColor throws.
				String hexRed = Integer.toHexString(red);
				String hexGreen = Integer.toHexString(green);
				String hexBlue = Integer.toHexString(blue);

				if (hexRed.length() == 1)
					hexRed = "0" + hexRed;
				if (hexGreen.length() == 1)
					hexGreen = "0" + hexGreen;
				if (hexBlue.length() == 1)
					hexBlue = "0" + hexBlue;

				String hexColor = "#" + hexRed + hexGreen + hexBlue;

				RoundRectShape rs = new RoundRectShape(new float[] {5,5,5,5,5,5,5,5}, null, null);
				ShapeDrawable sd = new ShapeDrawable(rs);
				sd.getPaint().setColor(Color.parseColor(hexColor));

				digipassProgressBar.setProgressDrawable(new ClipDrawable(sd, Gravity.LEFT, ClipDrawable.HORIZONTAL));

				Drawable background = DPMobileApplication.getContext().getResources().getDrawable(android.R.drawable.progress_horizontal);
				digipassProgressBar.setBackgroundDrawable(background);

				digipassProgressBar.setId(R.id.progress_bar);
				progressViewLayout.addView(digipassProgressBar);

				if (!AppHelpers.isNullOrEmpty(countdownCredential.getLabel().getText()))
				{
					TextView dataName = ViewFactory.createTextView(DPMobileApplication.getContext(), countdownCredential.getLabel().getText(), countdownCredential.getLabel().getTextLayout(), null);
					progressViewLayout.addView(dataName);
					ViewHelper.tag(dataName, countdownCredential.getLabelStyle());
				}

				view.addView(progressViewLayout);

				if (refresh)
				{
					refreshList.add(progressViewLayout);

				}

			}
			else if (field instanceof DateTimeSpec)
			{
				DateTimeSpec dateTimeSpec = (DateTimeSpec) field;

				// start from the saved date and time, if any
				if (DateTimeWidget.getSaved() != null)
					dateTimeWidget = DateTimeWidget.create(dateTimeSpec, DateTimeWidget.getSaved(), view);
				else
					dateTimeWidget = DateTimeWidget.create(dateTimeSpec, null, view);

				// keep the current date and listen to its changes
				DateTimeWidget.getDatePicker().init(DateTimeWidget.getDatePicker().getYear(), DateTimeWidget.getDatePicker().getMonth(), DateTimeWidget.getDatePicker().getDayOfMonth(), new DatePickerListener(this));

				DateTimeWidget.getTimePicker().setOnTimeChangedListener(new TimePickerListener(this));

				// the widget is the input with id 10
				inputValues.put(10, dateTimeWidget);
			}
			else if (field instanceof Credential)
			{
				Credential credential = (Credential) field;
				// add the label to the screen
				TextView credentialValue = ViewFactory.createFieldLabel(credential);
				if (refresh)
					refreshViews.add(credentialValue);

				view.addView(credentialValue);

			}
			else if (field instanceof KeyHolder)
			{
				KeyHolder separator = (KeyHolder) field;
				RgbaColor separatorColor = separator.getColor();
				int mode = screenCode;
				ViewFactory.addSeparator(separatorColor, view, pendingView.isLongClickEnabled(), refresh, refreshViews);
			}
			else if (field instanceof ButtonRow)
			{
					ButtonRow buttonRow = (ButtonRow) field;

					ArrayList<View> refreshPopups = refreshViews;

					ViewFactory.addButtonRow(this, buttonRow, view);

			}
		}
	}
	/**
	 * All visible buttons share one row. Null and hidden specs are skipped. Clicks go to the flow
	 * manager instance, which must implement View.OnClickListener.
	 */
	final void buildButtons(List<ButtonSpec> buttons, boolean refresh, LinearLayout buttonLayout) {
		if (buttons != null)
		{
			LinearLayout row = ViewFactory.createRowLayout(this);

			buttonLayout.addView(row);

			for (ButtonSpec buttonSpec : buttons)
			{
				if (buttonSpec != null && !buttonSpec.isHidden())
				{
					Button dynamicButton = ViewFactory.createLabel(this, buttonSpec.getCommandCode(), buttonSpec.getLabel().getText(), weightParams);

					row.addView(dynamicButton);

					dynamicButton.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

					if (refresh)
					{
						refreshViews.add(dynamicButton);
					}
				}
			}
		}
	}


	final void clearState()
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(this.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

		// EditText contents are cleared before the map is emptied.
		for (int i = 0; i < inputValues.size(); i++) {
			Object value = inputValues.get(inputValues.keyAt(i));

			if (value instanceof EditText) {
				EditText edit = (EditText) value;
				edit.getText().clear();
			}
		}

		inputValues.clear();

		menuItems.clear();
		if (optionsMenu != null) {
			optionsMenu.clear();
			optionsMenu.close();
		}

		if (shakeDetector != null)
		{
			shakeDetector.unregister();
			shakeDetector = null;
		}

		// The progress callback and countdown are reset only when a progress bar was built.
		if (progressBar != null)
		{
			uiHandler.removeCallbacks(progressRunnable);
			CountdownTimer.getInstance().reset();
			progressBar = null;
		}

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}


	/**
	 * When the configuration's closeInBackground is set the process is ended; otherwise the session is reset and the splash is
	 * shown.
	 */
	private void finishOrLogout()
	{
		if(FlowManager.getConfiguration().getGeneral().isCloseInBackground())
		{
			finish();
		}
		else
		{
			resetSession(true);
		}
	}


	private void resetSession(boolean reset) {
		AbstractFlowManager.getInstance().resetFlow(reset);

		// reset internals
		pendingView = null;
		awaitingScan = false;

		// Posted to the UI thread because resetSession may run on another thread.
		runOnUiThread(new SplashImageRunnable(this));
	}
}
