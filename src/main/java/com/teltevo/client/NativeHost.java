/*
 * Connects a native client library to the Android activity: Connect loads the "ctclient" library
 * and hands screen and text settings to native code, which then calls the public methods back for
 * edit controls, timers, GPS, sound, recording, transfers and URL requests, while the Na-prefixed
 * native methods carry results the other way. Connect must run before the timer methods or
 * Disconnect, because it creates the scheduler and timer list that Disconnect shuts down and sets
 * to null. Timers tick on one scheduler thread but are reported from the UI thread. GPS fixes and
 * satellite data reach native code through listener fields that SetGPS registers and removes, and
 * transfer and login tasks are kept in fields so a new one starts only after the previous one has
 * finished.
 */
package com.teltevo.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class NativeHost
{
	/**
	 * Holds the joined arguments of the last Connect that reached NaConnect; Disconnect and
	 * Shutdown clear it so the next Connect calls NaConnect again.
	 */
	private String mLastSignature = "";

	private ScheduledExecutorService mScheduler;
	private ArrayList<NativeTimer> mTimers;
	/**
	 * Next id handed to a scheduled timer; it starts at 1 and grows on every SetTimer, so
	 * rescheduling the same TimerId gives a new id and ticks from the old schedule find no match.
	 */
	private int mTimerUniqueness;
	private int mHeight, mWidth;
	private int mDpi;
	private boolean mGPSRestart;
	private boolean mGPSOn;
	private String mUserNameOverride;
	private boolean mAlarmSet;
	private boolean mAudioBluetooth;
	private boolean mCompassHeading;
	private boolean mTransferRequiresWifi;
	private long mLastCompassTimeStamp;
	private Location mLastLocation;

	private RunActivity mActivity;
	private AudioHelper mAudioHelper;
	private MediaPlayer mMediaPlayer;
	private LocationManager mLocationManager;
	private PowerManager.WakeLock mWakeLockGps;
	private MtpMediaScanner mMediaScanner;
	private AudioManager mAudioManager;
	private BluetoothHeadsetUtils mBluetoothHeadsetUtils;
	private Compass mCompass;

	private TransferTask mTransferTask;
	private LoginTask mLoginTask;
	private SparseArray<UrlGetTask> mUrlGetTasks = new SparseArray<UrlGetTask>();

	private String mAudioFileName;

	public NativeHost(RunActivity activity)
	{
		mTimerUniqueness = 1;
		mHeight = 0;
		mWidth = 0;

		mActivity = activity;

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		mDpi = metrics.densityDpi;

		mMediaPlayer = null;
		mAudioHelper = null;
		mLocationManager = null;
		mAudioManager = null;
		mBluetoothHeadsetUtils = null;
		mCompass = null;

		PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		mWakeLockGps = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelteVoGpsTimerTrack");
		// Not reference counted, so one release() drops the lock however many times SetGPS(true)
		// acquired it.
		mWakeLockGps.setReferenceCounted(false);
	}

	public void Connect(String folder, int width, int height, int textScaleX, int textScaleY, int textBorder, int textFont, int textSize, boolean useDpi, String userName, boolean audioBluetooth, boolean compassHeading, boolean transferRequiresWifi)
	{
		// Every argument is joined without separators; the result is compared with mLastSignature
		// below to decide whether native code needs NaConnect again.
		String signature = folder + Integer.toString(width) + Integer.toString(height)
			+ Integer.toString(textScaleX) + Integer.toString(textScaleY) + Integer.toString(textBorder) + Integer.toString(textFont)
			+ Integer.toString(textSize) + Boolean.toString(useDpi) + userName + Boolean.toString(audioBluetooth)
			+ Boolean.toString(compassHeading) + Boolean.toString(transferRequiresWifi);

		// A fresh scheduler and timer list are created on every Connect; Disconnect shuts the
		// scheduler down and clears both.
		mScheduler = Executors.newSingleThreadScheduledExecutor();
		mTimers = new ArrayList<NativeTimer>();
		mLocationManager = null;
		mCompass = null;
		mGPSRestart = false;
		mGPSOn = false;
		mWidth = width;
		mHeight = height;
		mUserNameOverride = userName;
		mAlarmSet = false;
		// Bluetooth audio is used only on Honeycomb or later; the resulting flag is also passed to
		// AudioHelper in StartRecording.
		mAudioBluetooth = audioBluetooth && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
		mCompassHeading = compassHeading;
		mTransferRequiresWifi = transferRequiresWifi;

		mMediaScanner = new MtpMediaScanner(mActivity);

		if (mAudioBluetooth)
		{
			// Routes audio through the headset's SCO link and switches to in-call mode; Disconnect
			// turns SCO off and restores normal mode.
			mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);

			Log.i("BT", "Bluetooth Headset On " + mAudioManager.getMode());
			Log.i("BT", "A2DP: " + mAudioManager.isBluetoothA2dpOn() + ". SCO: " + mAudioManager.isBluetoothScoAvailableOffCall());

			mBluetoothHeadsetUtils = new BluetoothHeadsetUtils(mActivity.getApplicationContext());
		}

		// load the native client library
		System.loadLibrary("ctclient");

		String rootPath = NativeUtility.GetRootPath();

		// Identical settings skip NaConnect, so native state built by the earlier call is reused.
		if (!signature.equals(mLastSignature))
		{
			NaConnect(this, rootPath, folder, width, height, mDpi, textScaleX, textScaleY, textBorder, textFont, textSize, useDpi);
			mLastSignature = signature;
		}
		else
			NativeUtility.NaLog("NaConnect bypassed");

		Log.v("NativeHost", "Connect: " + folder);
		Log.v("NativeHost", "Scale: X=" + Integer.toString(textScaleX) + " Y=" + Integer.toString(textScaleY) + " Border=" + Integer.toString(textBorder) + " Font=" + Integer.toString(textFont));

		// Lets the window dismiss the keyguard and show over the lock screen while kiosk mode is
		// set.
		if (NativeUtility.GetKioskEnabled())
		{
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	/**
	 * Tears down what Connect and the other methods set up; SetGPS(false) runs before
	 * mLocationManager is set to null because it needs the manager to remove the listeners.
	 */
	public void Disconnect()
	{
		Log.v("NativeHost", "Disconnect");

		mLastSignature = "";
		NaDisconnect();
		SetGPS(false);
		ForegroundService.stop(mActivity);
		KillAlarm();
		StopSound();
		StopRecording();
		mWakeLockGps.release();
		// Stops future ticks; setting mTimers to null makes any tick already queued on the UI
		// thread do nothing.
		mScheduler.shutdownNow();
		mScheduler = null;
		mTimers = null;
		mLocationManager = null;
		mCompass = null;

		NativeUtility.ClearKioskEnabled();

		if (mMediaScanner != null)
		{
			mMediaScanner.disconnect();
			mMediaScanner = null;
		}

		// Bluetooth routing is undone only when Connect set it up.
		if ((mAudioManager != null) && mAudioBluetooth)
		{
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			Log.i("BT", "Bluetooth Headset On " + mAudioManager.getMode());

			Log.i("BT", "A2DP: " + mAudioManager.isBluetoothA2dpOn() + ". SCO: " + mAudioManager.isBluetoothScoAvailableOffCall());

			mAudioManager = null;
			mBluetoothHeadsetUtils = null;
		}
	}

	// finishes the activity on the ui thread
	public void Shutdown()
	{
		// mLastSignature is cleared on the UI thread together with finishing, so a later Connect
		// calls NaConnect again.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mLastSignature = "";
				NativeUtility.ClearKioskEnabled();
				mActivity.finish();
			}
		});
	}

	public void RequestMediaScan(String fileName)
	{
		// Does nothing after Disconnect, which sets the scanner to null.
		if (mMediaScanner != null)
			mMediaScanner.requestScan(fileName);
	}

	/**
	 * Enabling only stores the flag; disabling also tells the activity to stop its kiosk service.
	 */
	public void SetKioskModeEnabled(boolean enabled)
	{
		NativeUtility.SetKioskEnabled(enabled);
		if (enabled)
			Log.i("NativeHost", "Kiosk mode: started");
		else
		{
			Log.i("NativeHost", "Kiosk mode: stopped");
			mActivity.SetKioskServiceState(false);
		}
	}

	// starts or stops the foreground tracking service
	public void SetTrackTimer(int seconds)
	{
		// Zero stops the service; any other value, including a negative one, starts it with that
		// many seconds.
		if (seconds == 0)
			ForegroundService.stop(mActivity);
		else
			ForegroundService.start(mActivity, seconds);
	}

	public void Paint()
	{
		// have the native view update itself in onDraw()
		NativeHostView view = mActivity.getNativeHostView();
		view.invalidate();
	}

	/**
	 * Returns the EditText as a plain Object that native code keeps as a handle and passes back to
	 * the other edit-control methods, which cast it to EditText.
	 */
	public Object CreateEditControl(boolean singleLine, boolean password)
	{
		EditText editText = new EditText(mActivity);
		editText.setSingleLine(singleLine);

		if (password)
		{
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			PasswordTransformationMethod method = PasswordTransformationMethod.getInstance();
			// The transformation method masks the typed characters on screen.
			editText.setTransformationMethod(method);
		}

		editText.setGravity(Gravity.TOP);

		mActivity.getLayout().addView(editText);

		return editText;
	}

	public void DestroyEditControl(Object obj)
	{
		EditText editText = (EditText)obj;

		editText.setVisibility(View.VISIBLE);
		mActivity.getLayout().removeView(editText);
	}

	public void MoveEditControl(Object obj, int x, int y, int width, int height)
	{
		EditText editText = (EditText)obj;

		// Removing and re-adding the view with new RelativeLayout parameters places it at the
		// given margins and size.
		mActivity.getLayout().removeView(editText);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;

		mActivity.getLayout().addView(editText, params);
		mActivity.getLayout().requestLayout();
	}

	public void FocusEditControl(Object obj)
	{
		EditText editText = (EditText)obj;

		editText.requestFocus();
	}

	public String GetEditControlText(Object obj)
	{
		EditText editText = (EditText)obj;
		return editText.getText().toString();
	}

	public void SetEditControlText(Object obj, String text)
	{
		EditText editText = (EditText)obj;
		editText.setText(text);
	}

	public void SetEditControlFont(Object obj, Object fontObj)
	{
		TextPaint font = (TextPaint)fontObj;
		EditText editText = (EditText)obj;

		editText.setTypeface(font.getTypeface());
		// The size is set in pixels so it matches the TextPaint's pixel text size without extra
		// density scaling.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getTextSize());
	}

	public void ShowSIP()
	{
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void HideSIP()
	{
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Returns the override when it is not blank, otherwise the part before the first '@' of the
	 * first Google account name, and "AndroidPhone" when there is none; mUserNameOverride is set
	 * by Connect, so this needs Connect first.
	 */
	public String GetDeviceName()
	{
		if (!mUserNameOverride.trim().isEmpty())
			return mUserNameOverride;

		final AccountManager manager = AccountManager.get(mActivity); 
		final Account[] accounts = manager.getAccountsByType("com.google");
		final List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts)
			possibleEmails.add(account.name);

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
		{
			String email = possibleEmails.get(0);
			String[] tokens = email.split("@");

			if (tokens.length > 0 && tokens[0] != null)
				return tokens[0];
		}

		return "AndroidPhone";
	}

	/**
	 * Builds a repeatable 16-byte identifier from hash codes of the Android ID (high 64 bits) and
	 * of the device ID and SIM serial (low 64 bits), written in big-endian order.
	 */
	public byte[] GetDeviceIdentifier()
	{
		TelephonyManager tm = (TelephonyManager) mActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Prefixing "" turns a null result into the string "null", so hashCode below never meets a
		// null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = "" + android.provider.Settings.Secure.getString(mActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

		byte []retval = new byte[16];
		long most = deviceUuid.getMostSignificantBits();
		long least = deviceUuid.getLeastSignificantBits();

		for (int i = 0; i < 8; i++)
			retval[i] = (byte) (most >>> (7 - i) * 8);
		
		// Here (7 - i) * 8 runs from -8 down to -64; Java uses only the low six bits of a long
		// shift count, so -8 shifts by 56 and -64 by 0, giving the same big-endian order as the
		// first loop.
		for (int i = 8; i < 16; i++)
			retval[i] = (byte) (least >>> (7 - i) * 8);

		return retval;
	}

	/**
	 * Same big-endian 16-byte layout as GetDeviceIdentifier, but from a new random UUID on every
	 * call.
	 */
	public byte[] GetRandomUUID()
	{
		UUID deviceUuid = UUID.randomUUID();

		byte []retval = new byte[16];
		long most = deviceUuid.getMostSignificantBits();
		long least = deviceUuid.getLeastSignificantBits();

		for (int i = 0; i < 8; i++)
			retval[i] = (byte) (most >>> (7 - i) * 8);

		for (int i = 8; i < 16; i++)
			retval[i] = (byte) (least >>> (7 - i) * 8);

		return retval;
	}

	public String GetDateString(int year, int month, int day)
	{
		// This Date constructor expects the year minus 1900 and a zero-based month, so the 1-based
		// calendar values are adjusted; the result is formatted with the device's date format.
		Date date = new Date(year - 1900, month - 1, day);
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(mActivity);
		return dateFormat.format(date);
	}

	/**
	 * Replaces any timer with the same TimerId; the first tick comes after intervalMs and then
	 * every intervalMs, and the scheduler rejects a period of zero or less.
	 */
	public void SetTimer(int intervalMs, int timerId)
	{
		KillTimer(timerId);
		NativeTimer nativeTimer = new NativeTimer();
		nativeTimer.UniqueId = mTimerUniqueness;
		nativeTimer.TimerId = timerId;
		// The task carries the unique id, not the TimerId, so a tick queued before a kill or
		// reschedule finds no entry and is dropped.
		nativeTimer.Link = mScheduler.scheduleAtFixedRate(new TimerExpired(this, mTimerUniqueness), intervalMs, intervalMs, TimeUnit.MILLISECONDS);
		mTimers.add(nativeTimer);
		mTimerUniqueness++;
	}

	/**
	 * Stops at the first match because SetTimer keeps at most one entry per TimerId; an unknown id
	 * does nothing, and cancel(false) lets a tick already running finish.
	 */
	public void KillTimer(int timerId)
	{
		for (int i = 0; i < mTimers.size(); i++)
		{
			NativeTimer nativeTimer = mTimers.get(i);

			if (nativeTimer.TimerId == timerId)
			{
				mTimers.remove(i);
				nativeTimer.Link.cancel(false);
				nativeTimer.Link = null;
				break;
			}
		}
	}

	public void RequestUrl(String url, String username, String password, String data, String fileName, int requestId)
	{
		UrlGetTask urlGetTask = new UrlGetTask(mActivity, url, username, password, data, fileName, requestId);

		// A second request with the same id overwrites the entry, so CancelUrl reaches only the
		// newest task for that id.
		mUrlGetTasks.put(requestId, urlGetTask);
		urlGetTask.execute();
	}

	public void CancelUrl(int requestId)
	{
		UrlGetTask urlGetTask = mUrlGetTasks.get(requestId);

		// A cancelled task skips onPostExecute, so NaUrlRequestCompleted is not called for it.
		if (urlGetTask != null)
		{
			urlGetTask.cancel(true);
			mUrlGetTasks.remove(requestId);
		}
	}

	public void CheckForUpdate(String url, String currentVersion, String packageName, String destinationPath)
	{
		CheckForUpdateTask checkForUpdateTask = new CheckForUpdateTask(mActivity, url, currentVersion, packageName, destinationPath);

		checkForUpdateTask.execute();
	}

	public void SetAlarm(int minutes)
	{
		if (mAlarmSet)
			KillAlarm();

		// Minutes are converted to seconds for AlarmReceiver; KillAlarm uses the same constructor
		// with 0.
		new AlarmReceiver(mActivity, minutes * 60);
		mAlarmSet = true;
	}

	public void KillAlarm()
	{
		if (mAlarmSet)
		{
			mAlarmSet = false;
			new AlarmReceiver(mActivity, 0);
		}
	}

	/**
	 * Returns true at once when already in the requested state, and false when no location service
	 * exists or registration throws; the compass is created on first use as well.
	 */
	public boolean SetGPS(boolean enabled)
	{
		if (mGPSOn == enabled)
			return true;

		// init lazily
		if (mLocationManager == null)
			mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

		if (mLocationManager == null)
			return false;

		if (mCompass == null)
			mCompass = new Compass(mActivity);

		try
		{
			if (enabled)
			{
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
				mLocationManager.addGpsStatusListener(mGpsListener);
				mCompass.start();
				Log.v("NativeHost", "GPS enabled with wake lock");
				mWakeLockGps.acquire();
				// Both branches send a placeholder fix with zero time and position and 500 metres
				// accuracy before any real fix arrives.
				NaSetGpsFixData(0, 0.0, 0.0, 0.0, 500.0, 0.0, 0.0, false); // force initial gps state
			}
			else
			{
				mLocationManager.removeUpdates(mLocationListener);
				mLocationManager.removeGpsStatusListener(mGpsListener);
				mCompass.stop();
				Log.v("NativeHost", "GPS disabled and wake lock released");
				mWakeLockGps.release();
				NaSetGpsFixData(0, 0.0, 0.0, 0.0, 500.0, 0.0, 0.0, false); // force initial gps state
			}

			// Set only after every call above succeeded, so after an exception the same branch
			// runs again on the next call.
			mGPSOn = enabled;

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean ShowCameraDialog(String folder, int resolution)
	{
		return mActivity.ShowCameraDialog(folder, resolution);
	}

	public boolean ShowBarcodeDialog(String title)
	{
		return mActivity.ShowBarcodeDialog(title);
	}

	public boolean ShowPhoneNumberDialog()
	{
		return mActivity.ShowPhoneNumberDialog();
	}

	/**
	 * Drops a finished task and reports idle, so StartTransfer can start a new one and
	 * GetTransferState does not return the state of a task that has ended.
	 */
	private void SyncTransferTask()
	{
		if (mTransferTask != null)
		{
			if (mTransferTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				mTransferTask = null;

				RunActivity.TransferChange(TransferTask.SS_IDLE);
			}
		}
	}

	public void StartTransfer(String url)
	{
		SyncTransferTask();

		// A transfer that is still running makes this call do nothing.
		if (mTransferTask == null)
		{
			mTransferTask = new TransferTask(mActivity, mTransferRequiresWifi);
			mTransferTask.execute(url);
			RunActivity.TransferChange(TransferTask.SS_CONNECTING);
		}
	}

	public void CancelTransfer()
	{
		SyncTransferTask();

		if (mTransferTask != null)
		{
			// The field is cleared and idle reported right away, without waiting for the cancelled
			// task to stop.
			mTransferTask.cancel(true);
			mTransferTask = null;

			RunActivity.TransferChange(TransferTask.SS_IDLE);
		}
	}

	public int GetTransferState()
	{
		SyncTransferTask();
		if (mTransferTask != null)
			return mTransferTask.GetState();
		else
			return TransferTask.SS_IDLE;
	}

	/**
	 * Playback starts in onPrepared once asynchronous preparation ends, so IsSoundPlaying returns
	 * false until then; a source that cannot be set is logged and the call returns with no player.
	 */
	public void PlaySound(String fileName)
	{
		StopSound();

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try
		{
			mMediaPlayer.setDataSource(fileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}

		mMediaPlayer.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				mediaPlayer.start();
            }
        });

		mMediaPlayer.prepareAsync();
	}

	public void StopSound()
	{
		if (mMediaPlayer != null)
		{
			// Releasing works from any player state, including one still preparing.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public boolean IsSoundPlaying()
	{
		if ((mMediaPlayer == null) || !mMediaPlayer.isPlaying())
			return false;

		return true;
	}

	public boolean StartRecording(String fileName, int channels, int bitsPerSecond)
	{
		StopRecording();

		// ".wav" is appended to the given name; CancelRecording later deletes this exact path.
		mAudioFileName = fileName + ".wav";

		mAudioHelper = new AudioHelper(mAudioFileName, channels, bitsPerSecond, mAudioBluetooth);

		mAudioHelper.prepare();

		if (mAudioHelper.GetState() == AudioHelper.State.READY)
		{
			mAudioHelper.start();
			return true;
		}
		else
		{
			// StopRecording releases the helper and also requests a media scan of the file name.
			StopRecording(); // cleans up
			return false;
		}
	}

	/**
	 * Returns true only when a recorder existed; the file name is always cleared.
	 */
	public boolean StopRecording()
	{
		if (mAudioFileName != null)
		{
			RequestMediaScan(mAudioFileName);
		}

		mAudioFileName = null;

		if (mAudioHelper != null)
		{
			mAudioHelper.stop();
			mAudioHelper = null;

			return true;
		}

		return false;
	}

	public void CancelRecording()
	{
		// The name is read before StopRecording clears it, so the file can still be deleted
		// afterwards.
		String fileName = mAudioFileName;

		StopRecording();

		if (fileName != null)
		{
			File file = new File(fileName);
			file.delete();
		}
	}

	public boolean IsRecording()
	{
		if (mAudioHelper == null || mAudioHelper.GetState() != AudioHelper.State.RECORDING)
			return false;

		return true;
	}

	public String GetBackupPath()
	{
		// Returns null when no SD path is found; otherwise the directory is scanned, which needs
		// the scanner created by Connect.
		String path = NativeUtility.GetBestSDPath();
		if (path == null)
			return null;
		
		mMediaScanner.requestDirectoryScan(new File(path));

		return path;
	}

	/**
	 * Always returns true; the login result comes later from the task, and a call while a previous
	 * login is still running starts nothing new.
	 */
	public boolean TestEsriCredentials(String username, String password)
	{
		if (mLoginTask != null)
		{
			if (mLoginTask.getStatus() == AsyncTask.Status.FINISHED)
				mLoginTask = null;
		}

		if (mLoginTask == null)
		{
			mLoginTask = new LoginTask(mActivity, username, password);
			mLoginTask.execute();
			RunActivity.TransferChange(TransferTask.SS_AUTH_START);
		}

		return true;
	}

	public boolean IsBarcodeSupported()
	{
		return true;
	}

	public boolean IsCameraSupported()
	{
		return true;
	}

	public boolean IsPhoneNumberSupported()
	{
		return true;
	}

	/**
	 * TimerId is the id native code chose; UniqueId separates successive schedules of the same
	 * TimerId; Link is the scheduled future used to cancel it.
	 */
	private class NativeTimer
	{
		public int UniqueId;
		public int TimerId;
		ScheduledFuture<?> Link; 
	}

	// timer expiry is asynchronous, so lookup matching timer/tick before reporting back to client
	private class TimerExpiredUI implements Runnable
	{
		private NativeHost mNativeHost;
		private int mUniqueId;

		TimerExpiredUI(NativeHost nativeHost, int uniqueId)
		{
			mNativeHost = nativeHost;
			mUniqueId = uniqueId;
		}

		@Override
		public void run()
		{
			if (mTimers == null)
			{
				// timer possibly expired after shutdown
			}
			else
			{
				for (int i = 0; i < mTimers.size(); i++)
				{
					NativeTimer nativeTimer = mTimers.get(i);

					if (nativeTimer.UniqueId == mUniqueId)
					{
						mNativeHost.NaTimerExpired(nativeTimer.TimerId);
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs on the scheduler thread and only hands the tick to the UI thread, so NaTimerExpired is
	 * always called from there.
	 */
	private class TimerExpired implements Runnable
	{
		private NativeHost mNativeHost;
		private int mUniqueId;

		TimerExpired(NativeHost nativeHost, int uniqueId)
		{
			mNativeHost = nativeHost;
			mUniqueId = uniqueId;
		}

		@Override
		public void run()
		{
			mActivity.runOnUiThread(new TimerExpiredUI(mNativeHost, mUniqueId));
		}
	}

	/**
	 * On each satellite status event, sends one call per satellite with indexes counting up from
	 * 0, then index -1 to end the list; other events are ignored and float readings are truncated
	 * to int.
	 */
	private GpsStatus.Listener mGpsListener = new GpsStatus.Listener()
	{
		@Override	
		public void onGpsStatusChanged(int event)
		{
			if (mLocationManager == null)
				return;
		
			switch (event)
			{
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
				int count = 0;
				for (GpsSatellite satellite : gpsStatus.getSatellites())
				{
					NaSetGpsSatelliteData(count++, satellite.usedInFix(), satellite.getPrn(), (int)satellite.getSnr(), (int)satellite.getAzimuth(), (int)satellite.getElevation());
				}

				NaSetGpsSatelliteData(-1, true, 0, 0, 0, 0); // end of list

				break;
			}
		}
	};

	/**
	 * Fixes are ignored until SetGPS has created the compass.
	 */
	private LocationListener mLocationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			if (location == null)
				return;

			if (mCompass == null)
				return;

			long nativeElapsedTime = SystemClock.elapsedRealtime();
			// The compass timestamp is compared with SystemClock.elapsedRealtime(), so both must
			// share the same time base.
			mLastCompassTimeStamp = mCompass.getLastTimeStamp();
			mLastLocation = location;
			long ageMilliseconds = nativeElapsedTime - mLastCompassTimeStamp;

			double heading;

			// use compass heading if enabled and its reading is recent
			if (mCompassHeading && (ageMilliseconds < 3000))
				heading = mCompass.getAzimuth();
			else
				heading = location.getBearing();

			// Location time is in milliseconds since the epoch; dividing by 1000 gives seconds
			// before the cast to int.
			NaSetGpsFixData((int)(location.getTime() / 1000), location.getLatitude(), location.getLongitude(),
							location.getAltitude(), location.getAccuracy(),
							location.getSpeed(), heading, false);
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	// JNI functions called in native code
	public native void NaAlarmExpired();
	public native boolean NaBackPressed();
	public native void NaBarcodeScan(String barcode, boolean cancelled);
	public native void NaBatteryState(int level, int status, int plugged);
	/**
	 * Connect passes useDpi as the virtualCanvas argument.
	 */
	public native void NaConnect(Object nativeHost, String realPath, String folderPath, int width, int height, int dpi, int textScaleX, int textScaleY, int textBorder, int textFont, int textSize, boolean virtualCanvas);
	public native void NaDisconnect();
	public native Object NaGetScreenBitmap();
	public native boolean NaKeyDown(int keyCode);
	public native boolean NaKeyUp(int keyCode);
	public native void NaPenDown(int x, int y);
	public native void NaPenMove(int x, int y);
	public native void NaPenUp(int x, int y);
	public native void NaPhoneNumberTaken(String phoneNumber, boolean cancelled);
	public native void NaPictureTaken(String filePath, boolean cancelled);
	public native void NaRecordingComplete(String path, int status);
	public native void NaSetGpsFixData(int time, double latitude, double longitude, double altitude, double accuracyMeters, double speedMetersPerSecond, double bearing, boolean synthetic);
	/**
	 * An index of -1 marks the end of a satellite list.
	 */
	public native void NaSetGpsSatelliteData(int index, boolean used, int svid, int snrDb, int azimuth, int elevation);
	public native String NaTest(String test);
	public native void NaTimerExpired(int timerId);
	public native void NaTransferChange(int transferState);
	public native void NaUpdateReady(String appId, String stampId, String path, String tag, String url, int errorCode);
	public native void NaUrlRequestCompleted(int requestId, String fileName, int statusCode);
}
