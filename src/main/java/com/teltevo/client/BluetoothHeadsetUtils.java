package com.teltevo.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Keeps the Bluetooth headset's SCO audio link up while NativeHost holds it: when the link drops
 * while SCO is still switched on, it is started again. Once SCO has been switched off the
 * listener unregisters itself.
 */
class BluetoothHeadsetUtils
{
	private Context mContext;
	private AudioManager mAudioManager;

	public BluetoothHeadsetUtils(Context context)
	{
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		mContext.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	private BroadcastReceiver mScoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The sticky broadcast delivered on registering is the state from before NativeHost
			// started SCO, so it is not acted on.
			if (isInitialStickyBroadcast())
				return;

			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			Log.i("BT", "SCO audio state: " + Integer.toString(state));

			if (state != AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				return;

			if (mAudioManager.isBluetoothScoOn())
			{
				// the link dropped while SCO is still wanted
				mAudioManager.startBluetoothSco();
			}
			else
			{
				// SCO was switched off (NativeHost.Disconnect): nothing more to keep up
				mContext.unregisterReceiver(this);
			}
		}
	};
}
