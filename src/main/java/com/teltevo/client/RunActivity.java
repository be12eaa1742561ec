/*
 * Hosts a native rendering engine (NativeHost) inside an activity: the engine draws into a bitmap
 * that NativeHostView paints, and touch, key, battery, timer and system callbacks are forwarded to
 * it. Connect and Disconnect bracket the engine session and depend on a known nonzero view size,
 * which onSizeChanged supplies; mInitialized records whether a session is live, and most
 * forwarding is skipped while it is false. Camera, barcode and phone-number requests are launched
 * for a result, and onActivityResult only records the outcome in pending and result fields. The
 * matching Check methods deliver it to the engine once a session exists. Static methods reach the
 * current instance through mThis so that services and other components can call in without holding
 * a reference.
 */
package com.teltevo.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunActivity extends SherlockActivity {
	/**
	 * Request codes passed to startActivityForResult or startIntentSenderForResult and matched in
	 * onActivityResult; barcode results come back under IntentIntegrator.REQUEST_CODE instead.
	 */
	static final private int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	static final private int PHONE_NUMBER_REQUEST_CODE = 1000;
	
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	static final private String CAPTURE_IMAGE_URI_NAME = "PictureFileName";
	static final private String CAPTURE_IMAGE_QUALITY = "PictureQuality";
	static final private String BARCODE_SCAN_VALUE = "BarcodeValue";
	static final private String PHONE_NUMBER_VALUE = "PhoneNumberValue";

	private NativeHost mNativeHost;
	private NativeHostView mView;

    private RelativeLayout mLayout;
	
	private GestureDetector mGestureDetector;
    private View.OnTouchListener mGestureListener;

	/**
	 * Boxed flag, set in onCreate before any use; true only between a successful Connect and the
	 * next Disconnect.
	 */
	private Boolean mInitialized;
	private int mWidth;
	private int mHeight;

	private int mBatteryLevel;
	private int mBatteryState;
	private int mPowerState;

	/**
	 * Each of the three request kinds keeps a value, a pending flag set in onActivityResult, and a
	 * result flag meaning the request succeeded; the Check methods consume and clear all three.
	 */
	private String mPictureTakenFileName;
	private int mPictureTakenQuality;
	private boolean mPictureTakenPending;
	private boolean mPictureTakenResult;

	private String mBarcodeScanValue;
	private boolean mBarcodeScanPending;
	private boolean mBarcodeScanResult;
 
	private String mPhoneNumberValue;
	private boolean mPhoneNumberPending;
	private boolean mPhoneNumberResult;
 
	/**
	 * Set whenever a capture dialog is launched and cleared in onStop.
	 */
	private boolean mDialogPending;
	private boolean mDebugging;

	private static GoogleApiClient mGoogleApiClient;

	/**
	 * Assigned in onCreate and cleared by Shutdown; the static callbacks cast it to RunActivity,
	 * which holds because onCreate is the only place that sets it to a non-null value.
	 */
	private static Activity mThis;
	
	private String mFileName;
	private String mTitle;
	private boolean mSimpleCamera;
	private boolean mHideActionBar;
	private boolean mHideTopLine;
	private int mScaleX;
	private int mScaleY;
	private int mScaleBorder;
	private int mScaleFont;
	private int mScaleHitSize;
	private boolean mUseResourceScale;
	private String mUserNameOverride;
	private boolean mAudioBluetooth;
	private boolean mCompassHeading;
	private boolean mTransferRequiresWifi;

	public static Activity GetThis() {
		return mThis;
	}

	/**
	 * Returns false when no activity is registered, so callers can tell whether anything was
	 * finished.
	 */
	public static boolean Shutdown() {
		if (mThis != null) {
			mThis.finish();
			mThis = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts or stops StarterService so that it matches the requested state; the request is forced
	 * to false whenever kiosk mode is disabled.
	 */
	public void SetKioskServiceState(boolean bDesiredState) {
		// Kiosk mode must be enabled
		if (!NativeUtility.GetKioskEnabled()) {
			bDesiredState = false;
		}
		
	    NativeUtility.NaLog("Set kiosk service state: " + Boolean.toString(bDesiredState));
	    
	    String ServiceName = StarterService.class.getName();
		// The service's own static flag is trusted first; the running-services list is only
		// consulted when that flag is false.
		boolean bIsRunning = StarterService.mRunning;
		if (!bIsRunning) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (ServiceName.equals(service.service.getClassName())) {
		            bIsRunning = true;
		            break;
		        }
		    }
		}
		
		if (bDesiredState) {
			if (bIsRunning) {
				Log.i("NativeHost", "Kiosk mode: service already running");
			} else {
				Log.i("NativeHost", "Kiosk mode: starting service");
				startService(new Intent(this, StarterService.class));
			}
		} else if (bIsRunning) {
			Log.i("NativeHost", "Kiosk mode: stopping service");
			stopService(new Intent(this, StarterService.class));
		} else {
			Log.i("NativeHost", "Kiosk mode: service not running -> nothing to do");
		}
	}
	
	/**
	 * Unlike the URL, update and recording-complete callbacks, this one and the next two call the
	 * engine on the caller's thread rather than posting to the UI thread.
	 */
	public static void AlarmExpired() {
		if (mThis != null) {
			((RunActivity)mThis).mNativeHost.NaAlarmExpired();
		}
	}
	
	public static void TrackTimerFired(int FixType, double dLatitude, double dLongitude, double dAltitude, double dSpeed, double dHeading, double dPDOP) {
		if (mThis != null) {
			((RunActivity)mThis).mNativeHost.NaSetGpsFixData(FixType, dLatitude, dLongitude, dAltitude, dSpeed, dHeading, dPDOP, true);
		}
	}
	
	public static void TransferChange(int TransferState) {
		if (mThis != null) {
			((RunActivity)mThis).mNativeHost.NaTransferChange(TransferState);
		}
	}
	
	public static void UrlRequestCompleted(int Id, String FileName, int ErrorCode) {
		if (mThis != null) {
			// Posted to the UI thread; the Runnable reads mThis again when it runs rather than
			// when it is posted.
			mThis.runOnUiThread(new Runnable() {
	            public void run() {
	    			((RunActivity)mThis).mNativeHost.NaUrlRequestCompleted(Id, FileName, ErrorCode);
	            }
	        });
		}
	}
		
	public static void UpdateReady(String AppId, String StampId, String Path, String Tag, String Url, int ErrorCode) {
		if (mThis != null) {
			mThis.runOnUiThread(new Runnable() {
	            public void run() {
	    			((RunActivity)mThis).mNativeHost.NaUpdateReady(AppId, StampId, Path, Tag, Url, ErrorCode);
	            }
	        });
		}
	}
	
	public static void RecordingTimeout() {
		if (mThis == null) return;
		((RunActivity)mThis).mNativeHost.StopRecording();
	}
	
	public static void RecordingComplete(String FileName, int Duration) {
		if (mThis == null) return;
		mThis.runOnUiThread(new Runnable() {
            public void run() {
    			((RunActivity)mThis).mNativeHost.NaRecordingComplete(FileName, Duration);
            }
        });
	}

	public NativeHostView getNativeHostView() { return mView; }

	public RelativeLayout getLayout() { return mLayout; }

	private void BatteryChange() {
		if (mInitialized) {
			mNativeHost.NaBatteryState(mBatteryLevel, mBatteryState, mPowerState);
		}
	}

	/**
	 * Passing a null receiver returns the last sticky USB_STATE broadcast without registering
	 * anything, and its "connected" extra reports the current USB link.
	 */
	public static boolean IsConnected(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
		return intent.getExtras().getBoolean("connected");
	}

	/**
	 * Converts the sticky battery broadcast into a percentage and a coarse state: 3 while on USB
	 * power, otherwise 0 at 5% or below, 1 below 33%, and 2 from 33% up.
	 */
	private BroadcastReceiver onBatteryChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clamping to at least 1 prevents division by zero when the scale extra is missing;
			// for example, level 45 on scale 200 gives 45*100/200 = 22, so the state is 1.
			int scale = Math.max(1, intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
			mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
			int source = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (source == BatteryManager.BATTERY_PLUGGED_USB) {
				// Charging via USB
				mBatteryState = 3;
			} else {
				if (mBatteryLevel <= 5) {
					mBatteryState = 0;
				} else if (mBatteryLevel < 33) {
					mBatteryState = 1;
				} else {
					mBatteryState = 2;
				}
			}
			BatteryChange();
			// When USB debugging is off and the device is charging over a live USB link, kiosk
			// mode is cleared and a fatal alert is shown, so data collection cannot continue while
			// connected.
			if (!mDebugging && source == BatteryManager.BATTERY_PLUGGED_USB) {
				if (IsConnected(context)) {
					NativeUtility.ClearKioskEnabled();
					CtApplications.FatalAlert(RunActivity.mThis, "Unplug device to collect data");
				}
			}
		}
	};

	/**
	 * Power state 1 means external power is attached; the battery state is forced to 3 at the same
	 * time so the engine sees charging before the next battery broadcast arrives.
	 */
	private BroadcastReceiver onPowerConnected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPowerState = 1;
			mBatteryState = 3;   // 3 = charging
			if (mInitialized) {
				mNativeHost.NaBatteryState(mBatteryLevel, mBatteryState, mPowerState);
			}
		}
	};

	private BroadcastReceiver onPowerDisconnected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the power state changes here; mBatteryState keeps its last value until the next
			// battery broadcast recalculates it.
			mPowerState = 0;
			if (mInitialized) {
				mNativeHost.NaBatteryState(mBatteryLevel, mBatteryState, mPowerState);
			}
		}
	};
	
	/**
	 * Keys swallowed by dispatchKeyEvent while kiosk mode is on.
	 */
	private final List<Integer> blockedKeys = new ArrayList<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;

        // Every launch option comes from intent extras; a missing key leaves false, 0 or null, and
        // with no extras at all every option keeps its default.
        if (getIntent().getExtras() != null) {
        	mFileName = getIntent().getExtras().getString("FileName");
        	mTitle = getIntent().getExtras().getString("Title");
        	mSimpleCamera = getIntent().getExtras().getBoolean("SimpleCamera");
        	mHideTopLine = getIntent().getExtras().getBoolean("HideTopLine");
        	mHideActionBar = getIntent().getExtras().getBoolean("HideActionBar");
        	mScaleX = getIntent().getExtras().getInt("ScaleX");
        	mScaleY = getIntent().getExtras().getInt("ScaleY");
        	mScaleBorder = getIntent().getExtras().getInt("ScaleBorder");
        	mScaleFont = getIntent().getExtras().getInt("ScaleFont");
        	mScaleHitSize = getIntent().getExtras().getInt("ScaleHitSize");
        	mUseResourceScale = getIntent().getExtras().getBoolean("UseResourceScale");
        	mUserNameOverride = getIntent().getExtras().getString("UserNameOverride");
        	mAudioBluetooth = getIntent().getExtras().getBoolean("AudioBluetooth");
        	mCompassHeading = getIntent().getExtras().getBoolean("CompassHeading");
        	mTransferRequiresWifi = getIntent().getExtras().getBoolean("TransferRequiresWifi");
        }

        // requestWindowFeature must run before setContentView, which is why both window flags are
        // applied first.
        if (mHideActionBar) {
            requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        }
        if (mHideTopLine) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_run);
        setTitle(mTitle);

        ContentResolver resolver = getApplicationContext().getContentResolver();
        // Reads whether ADB debugging is enabled; the battery receiver uses this to skip the
        // USB-unplug alert during development.
        mDebugging = Settings.Secure.getInt(resolver, Settings.Secure.ADB_ENABLED, 0) == 1;

        mDialogPending = false;
        mInitialized = false;
        // The battery level starts at 50 as a placeholder until the first battery broadcast
        // arrives after Connect.
        mBatteryLevel = 50;
        mBatteryState = 0;
        mPowerState = 0;
        mHeight = 0;
        mWidth = 0;
        mPictureTakenFileName = null;
        mPictureTakenQuality = 0;
        mPictureTakenPending = false;
        mPictureTakenResult = false;
        mBarcodeScanValue = null;
        mBarcodeScanPending = false;
        mBarcodeScanResult = false;
        mPhoneNumberValue = null;
        mPhoneNumberPending = false;
        mPhoneNumberResult = false;
        // The engine, its view and the gesture detector are created here, but no session is opened
        // until the view reports a size.
        mNativeHost = new NativeHost(this);
        mLayout = (RelativeLayout) findViewById(R.id.host_layout);
        mView = new NativeHostView(this);
        mView.setId(1000);
        mLayout.addView(mView);
    	mGestureDetector = new GestureDetector(new RunGestureDetector());
        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches the gesture detector recognises are consumed; all others return false so
                // they continue to the regular touch handling.
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        mView.setOnTouchListener(mGestureListener);

        // Only the stored values are restored; the pending flags start false, so a result arrives
        // only through onActivityResult after recreation.
        if (savedInstanceState != null) {
            // If the activity is being resumed, restore settings from the bundle
            String tmpString = savedInstanceState.getString(CAPTURE_IMAGE_URI_NAME);
            if (tmpString != null) {
            	mPictureTakenFileName = tmpString;
            	mPictureTakenQuality = savedInstanceState.getInt(CAPTURE_IMAGE_QUALITY);
            }
            tmpString = savedInstanceState.getString(BARCODE_SCAN_VALUE);
            if (tmpString != null) {
            	mBarcodeScanValue = tmpString;
            }
            tmpString = savedInstanceState.getString(PHONE_NUMBER_VALUE);
            if (tmpString != null) {
            	mPhoneNumberValue = tmpString;
            }
        }
        
        try {
	        // The credentials client is needed later by ShowPhoneNumberDialog for the hint picker;
	        // a build failure is only logged, which leaves the field unchanged.
	        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build();
        }
        catch (Exception e) {
            NativeUtility.NaLog(e.toString());
			e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
    	// Closes the engine session and unregisters the receivers before the activity is torn
    	// down.
    	Disconnect();
    	super.onDestroy();
    }
     
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
	 
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    super.onSaveInstanceState(savedInstanceState);

	    // only save values that are currently set, otherwise
	    // it is a fresh activity
	    if (mPictureTakenFileName != null) {
		    savedInstanceState.putString(CAPTURE_IMAGE_URI_NAME, mPictureTakenFileName);
		    savedInstanceState.putInt(CAPTURE_IMAGE_QUALITY, mPictureTakenQuality);
	    }
	    if (mBarcodeScanValue != null) {
		    savedInstanceState.putString(BARCODE_SCAN_VALUE, mBarcodeScanValue);
	    }
	    if (mPhoneNumberValue != null) {
		    savedInstanceState.putString(PHONE_NUMBER_VALUE, mPhoneNumberValue);
	    }
	}
		 
 	/**
 	 * Cannot open a session until the view has been measured; with a zero dimension any existing
 	 * session is closed instead.
 	 */
 	private void Connect() {
 		if (mWidth == 0 || mHeight == 0) {
 			Disconnect();
 			return;
 		}
		// The mInitialized guard makes repeated calls cheap, which matters because onDraw and
		// onResume both call this method.
		if (!mInitialized) {
			mNativeHost.Connect(mFileName, mWidth, mHeight, mScaleX, mScaleY, mScaleBorder, mScaleFont, mScaleHitSize, mUseResourceScale, mUserNameOverride, mAudioBluetooth, mCompassHeading, mTransferRequiresWifi);

			BatteryChange();

			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery status
			// to onBatteryChanged right away.
			registerReceiver(onBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(onPowerConnected, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			registerReceiver(onPowerDisconnected, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

			mInitialized = true;

			mView.requestFocus();
	        mView.setFocusableInTouchMode(true);
	        
	        // In kiosk mode the keyguard is disabled so the lock screen does not cover the
	        // activity.
	        if (NativeUtility.GetKioskEnabled()) {
		        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
		        lock.disableKeyguard();
	        }
		}
	}
	 
	private void Disconnect() {
		// Guarded so that receivers are only unregistered after Connect has registered them,
		// keeping the two methods in step.
		if (mInitialized) {
			mNativeHost.Disconnect();

			unregisterReceiver(onBatteryChanged);
			unregisterReceiver(onPowerConnected);
			unregisterReceiver(onPowerDisconnected);

			mInitialized = false;
		}
	 }

	 public boolean isScreenOn(Context context){
		 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		 return pm.isScreenOn();
	 }
	 
	 @Override
	 public void onPause() {
		super.onPause();

		// The kiosk service is started only if the screen is still on, meaning the activity lost
		// the foreground to something else rather than to the screen turning off.
		if (NativeUtility.GetKioskEnabled() && isScreenOn(this)) {
			SetKioskServiceState(true);
		}
	 }

	 @Override
	 public void onResume() {
		 super.onResume();
		    
		 // Back in the foreground the activity handles kiosk behaviour itself, so the service is
		 // stopped.
		 if (NativeUtility.GetKioskEnabled()) {
			 SetKioskServiceState(false);
		 }

		 // Connect must come first because each Check method does nothing until a session exists;
		 // if the size is still unknown, delivery waits for onSizeChanged.
		 Connect();

		 CheckPictureTaken();
		 CheckBarcodeScan();
		 CheckPhoneNumberTaken();
	 }
	 
	 @Override
	 public void onStart() {
		 super.onStart();
		 // Keeps StarterService's count of visible activities current; IsApplicationInBackground
		 // is consulted in onStop and onWindowFocusChanged.
		 StarterService.ActivityStarted();
	 }

	 @Override
	 public void onStop() {
		 StarterService.ActivityStopped();
		 super.onStop();
		 		 
		 if (NativeUtility.GetKioskEnabled() && StarterService.IsApplicationInBackground()) {
			 if (!mDialogPending) {
			 }
		 }
		 mDialogPending = false;
	 }
	 
	 @Override
	 public void onBackPressed() {
		 // In kiosk mode the back button never finishes the activity.
		 if (NativeUtility.GetKioskEnabled()) return;
		 super.onBackPressed();
	 }
	 
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		 super.onWindowFocusChanged(hasFocus);
		 if (!hasFocus) {
			 // When focus is lost in kiosk mode and the application counts as backgrounded, a
			 // close-system-dialogs broadcast is sent to dismiss overlays such as the notification
			 // shade.
			 if (NativeUtility.GetKioskEnabled() && StarterService.IsApplicationInBackground()) {
				 Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				 sendBroadcast(closeDialog);
			 }
		 }
	 }
	 
	 /**
	  * Shrinks a captured image in place to roughly a byte budget chosen by quality 1–6; quality 0
	  * or any value outside that range leaves the file as it is.
	  */
	 private void ResizePicture(String FileName, int PictureQuality) {
		 // Find target size in bytes
		 if (PictureQuality == 0) return;
		 int TargetSize = 0;
		 switch (PictureQuality) {
		 case 1: TargetSize = 4194304; break;  // 4MB
		 case 2: TargetSize = 3158016; break;  // ~3MB
		 case 3: TargetSize = 2097152; break;  // 2MB
		 case 4: TargetSize = 1048576; break;  // 1MB
		 case 5: TargetSize = 524288;  break;  // 512KB
		 case 6: TargetSize = 256 * 1024;  break;  // 256KB
		 }

		 if (TargetSize == 0) return;

		 // If already smaller than target size skip resize
		 File file = new File(FileName);
		 // Files already under the budget are kept as is.
		 if(file.length() < TargetSize) return;

		 // Find the smallest power-of-two sample size that brings the file under the target size
		 boolean bFound = false;
		 // Doubles the sample size until the file size divided by it is within budget; for
		 // example, a 10,485,760-byte file with a 2 MB target goes 1, 2, 4, 8, since 10,485,760 /
		 // 8 = 1,310,720 is the first quotient at or below 2,097,152.
		 int SampleSize = 1;
		 while (!bFound) {
			 if ((float)file.length() / SampleSize > TargetSize) {
				 SampleSize *= 2;
				 continue;
			 }
			 bFound = true;
		 }
		 
		 // Check the image size
		 BitmapFactory.Options o = new BitmapFactory.Options();
		 // A bounds-only decode reads the dimensions without allocating pixels; zero dimensions
		 // mean the file could not be decoded as an image.
		 o.inJustDecodeBounds = true;
		 BitmapFactory.decodeFile(FileName, o);
		 if (o.outWidth == 0 || o.outHeight == 0) return;  // Not a valid bitmap image
		 o.inJustDecodeBounds = false;
		 o.inSampleSize = SampleSize;
		 Bitmap bitmap = BitmapFactory.decodeFile(FileName, o);

         // The JPEG is written to a sibling file first, and the original is deleted and replaced
         // only if that file exists.
         String NewFileName = FileName + ".jpg";
		 try {
	        OutputStream outStream = new FileOutputStream(NewFileName);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	        try {
	            outStream.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
         	File file2 = new File(NewFileName);
	        if (file2.exists()) {
	        	file.delete();
	        	file2.renameTo(file);
	        }
		 } catch (FileNotFoundException e) {
	            e.printStackTrace();
		 }
	 }
		 
	 /**
	  * Delivers a camera result once both a session and a result exist; the image is resized only
	  * on success, and the engine is notified and a media scan requested whether or not the
	  * capture succeeded.
	  */
	 private void CheckPictureTaken() {
		 if (mInitialized && mPictureTakenPending) {
			 if (mPictureTakenResult) {
				 ResizePicture(mPictureTakenFileName, mPictureTakenQuality);
			 }
			 mNativeHost.NaPictureTaken(mPictureTakenFileName, mPictureTakenResult);
			 mNativeHost.RequestMediaScan(mPictureTakenFileName);
			 mPictureTakenFileName = null;
			 mPictureTakenResult = false;
			 mPictureTakenPending = false;
		 }
	 }
		 
	 private void CheckBarcodeScan() {
		 if (mInitialized && mBarcodeScanPending) {
			 // A missing scan value is sent as an empty string, so the engine always receives
			 // non-null contents together with the success flag.
			 String contents = "";
			 if (mBarcodeScanValue != null) contents = mBarcodeScanValue;
			 mNativeHost.NaBarcodeScan(contents, mBarcodeScanResult);
			 mBarcodeScanValue = null;
			 mBarcodeScanResult = false;
			 mBarcodeScanPending = false;
		 }
	 }
		 
	 private void CheckPhoneNumberTaken() {
		 if (mInitialized && mPhoneNumberPending) {
			 String contents = "";
			 if (mPhoneNumberValue != null) contents = mPhoneNumberValue;
			 mNativeHost.NaPhoneNumberTaken(contents, mPhoneNumberResult);
			 mPhoneNumberValue = null;
			 mPhoneNumberResult = false;
			 mPhoneNumberPending = false;
		 }
	 }

	 /**
	  * Only records what came back; delivery to the engine is deferred to the Check methods, which
	  * run from onResume after this returns.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 super.onActivityResult(requestCode, resultCode, intent);

		 switch (requestCode) {
		 case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			 mPictureTakenPending = true;
			 mPictureTakenResult = resultCode == RESULT_OK;
			 break;
		 case PHONE_NUMBER_REQUEST_CODE:
			 NativeUtility.NaLog("Phone number taken, resultCode=" + resultCode);
			 mPhoneNumberPending = true;
			 mPhoneNumberResult = resultCode == RESULT_OK;
			 mPhoneNumberValue = null;
			 // The hint picker returns the chosen number as the credential id; when that is
			 // missing, the SIM line number from TelephonyManager is tried.
			 if (mPhoneNumberResult && intent != null) {
				 Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);
				 if (credential != null) {
					 mPhoneNumberValue = credential.getId();
				 }
			 }
			 if (mPhoneNumberValue == null) {
				 NativeUtility.NaLog("Trying to use telephone manager");
				 TelephonyManager tMgr =(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
				 mPhoneNumberValue = tMgr.getLine1Number();
			 }
			 // Success is reported only if one of the two sources produced a number.
			 if (mPhoneNumberValue == null) {
				 mPhoneNumberResult = false;
			 }
			 break;
		 case IntentIntegrator.REQUEST_CODE:
			 mBarcodeScanPending = true;
			 mBarcodeScanResult = resultCode == RESULT_OK;
			 // IntentIntegrator parses the scanner's reply; getContents may be null, for example
			 // when the scan is cancelled.
			 IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	         if (result != null) {
	        	 mBarcodeScanValue = result.getContents();
	         }
			 break;
		 }
	}

	/**
	 * With the simple camera, a CameraActivity is launched with the file name and display options;
	 * otherwise the system camera writes directly to FileName. Both routes report back under the
	 * same request code.
	 */
	public boolean ShowCameraDialog(String FileName, int PictureQuality) {
		mDialogPending = true;

		if (mSimpleCamera) {
			Intent intent = new Intent(this, CameraActivity.class);
			mPictureTakenFileName = FileName;
			intent.putExtra("com.teltevo.client.CameraActivity.FILENAME", FileName);
			intent.putExtra("HideActionBar", mHideActionBar);
			intent.putExtra("HideTopLine", mHideTopLine);
        	intent.putExtra("Title", mTitle);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mPictureTakenFileName = FileName;
			// The quality is stored only on the system-camera path, and CheckPictureTaken later
			// passes it to ResizePicture.
			mPictureTakenQuality = PictureQuality;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileName)));
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}

		return true;
	}

	public boolean ShowBarcodeDialog(String Eans) {
		mDialogPending = true;
        mBarcodeScanValue = null;
		// Starts the external scanner through IntentIntegrator; its result returns under
		// IntentIntegrator.REQUEST_CODE.
		new IntentIntegrator(this).initiateScan();
		return true;
	}

	public boolean ShowPhoneNumberDialog() {
		mDialogPending = true;
        mPhoneNumberValue = null;
        
		// Asks the credentials API for a phone-number hint picker; if launching it fails, the
		// error is logged and the method still returns true.
		HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
		PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mGoogleApiClient, hintRequest);
		try {
		    startIntentSenderForResult(intent.getIntentSender(), PHONE_NUMBER_REQUEST_CODE, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
            NativeUtility.NaLog(e.toString());
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Timer ticks are dropped while no session is open.
	 */
	public void onTimer(int timerId) {
		if (!mInitialized) return;
		mNativeHost.NaTimerExpired(timerId);
	}

	/**
	 * Any real size change tears the session down and reopens it at the new dimensions, and then
	 * delivers any results that were waiting for a session.
	 */
	public void onSizeChanged(int w, int h) {
		if (w == mWidth && h == mHeight) {
			return;
		}
		Disconnect();
	    mWidth = w;
	    mHeight = h;
		Connect();
		CheckPictureTaken();
		CheckBarcodeScan();
		CheckPhoneNumberTaken();
	}

	
	/**
	 * Opens the session on the first draw if needed, then paints the engine's screen bitmap
	 * unscaled at the view origin.
	 */
	public void onDraw(Canvas canvas) {
		Connect();
		Bitmap bitmap = (Bitmap) mNativeHost.NaGetScreenBitmap();
		bitmap.setPixel(0, 0, bitmap.getPixel(0, 0));
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even without a session, so they never reach other handlers.
		if (!mInitialized) return true;
			
		int x = (int) event.getX();
		int y = (int) event.getY();
			
		// Only down, up and move are forwarded as pen events; other actions such as cancel are
		// consumed without notifying the engine.
		switch (event.getAction()) {
		case(MotionEvent.ACTION_DOWN):
			mNativeHost.NaPenDown(x, y);
			break;
		case(MotionEvent.ACTION_UP):
			mNativeHost.NaPenUp(x, y);
			break;
		case(MotionEvent.ACTION_MOVE):
			mNativeHost.NaPenMove(x, y);
			break;
		}
		return true;
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		if (NativeUtility.GetKioskEnabled()) {
			// Volume keys are swallowed here, before onKeyDown or the system volume handling sees
			// them.
			if (blockedKeys.contains(event.getKeyCode())) {
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mInitialized) {
	        // In kiosk mode the home key is reported as not handled, and nothing is forwarded to
	        // the engine.
	        if ((keyCode == KeyEvent.KEYCODE_HOME) && NativeUtility.GetKioskEnabled()) {
	        	Log.v("NativeActivity", "Home pressed");
	            return false;
	        }
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.v("NativeActivity", "Back pressed");
				// The engine gets the first chance at back; when it declines, kiosk mode
				// suppresses the default action, and otherwise normal back handling runs.
				if (mNativeHost.NaBackPressed()) {
					return true;
				} else {
					if (NativeUtility.GetKioskEnabled()) {
						return false;
					} else {
						return super.onKeyDown(keyCode, event);
					}
				}
				
			} else {
				// Only the first press of a key, with repeat count 0, is forwarded; if the engine
				// accepts it, startTracking marks the event so that onKeyUp sees isTracking.
				if (event.getRepeatCount() == 0 && mNativeHost.NaKeyDown(keyCode)) {
					event.startTracking();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releases are forwarded only for keys the engine accepted in onKeyDown and that were not
		// cancelled.
		if (mInitialized && event.isTracking() && !event.isCanceled()) {
			if (mNativeHost.NaKeyUp(keyCode)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
