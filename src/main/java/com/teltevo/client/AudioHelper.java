package com.teltevo.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit PCM from the microphone into a WAV file on a thread of its own. NativeHost
 * prepares and starts it for StartRecording and stops it for StopRecording.
 */
class AudioHelper
{
	public enum State
	{
		INITIALIZING,	// created, prepare not run yet
		READY,			// recorder and file open, header written
		RECORDING,		// the thread is writing audio
		ERROR,			// prepare failed
		STOPPED			// stopped, file complete
	}

	private static final int HEADER_SIZE = 44;

	private String mFileName;
	private int mChannels;
	private int mSampleRate;
	private boolean mBluetooth;

	private volatile State mState;
	private AudioRecord mRecorder;
	private RandomAccessFile mFile;
	private byte[] mBuffer;
	private Thread mThread;
	private long mDataSize;

	/**
	 * bitsPerSecond is the PCM data rate: the sample rate is bitsPerSecond / (16 x channels), e.g.
	 * 256000 for 1 channel gives 16000 Hz. bluetooth records through the voice communication
	 * source, which follows the SCO headset.
	 */
	public AudioHelper(String fileName, int channels, int bitsPerSecond, boolean bluetooth)
	{
		mFileName = fileName;
		mChannels = channels;
		mSampleRate = bitsPerSecond / (16 * channels);
		mBluetooth = bluetooth;
		mState = State.INITIALIZING;
	}

	public State GetState()
	{
		return mState;
	}

	// creates the recorder and opens the file with its header: READY, or ERROR when either fails
	public void prepare()
	{
		try
		{
			int channelConfig = (mChannels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			int bufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

			if (bufferSize <= 0)
			{
				Log.e("AudioHelper", "Unsupported format: " + Integer.toString(mSampleRate) + " Hz, " + Integer.toString(mChannels) + " channels");
				mState = State.ERROR;
				return;
			}

			int source = mBluetooth ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
			mRecorder = new AudioRecord(source, mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED)
			{
				Log.e("AudioHelper", "AudioRecord initialization failed");
				release();
				mState = State.ERROR;
				return;
			}

			mBuffer = new byte[bufferSize];
			mDataSize = 0;

			mFile = new RandomAccessFile(mFileName, "rw");
			mFile.setLength(0);
			writeHeader();

			mState = State.READY;
		}
		catch (Exception e)
		{
			Log.e("AudioHelper", "Prepare failed: " + mFileName, e);
			release();
			mState = State.ERROR;
		}
	}

	// starts the recorder and the thread that writes what it delivers
	public void start()
	{
		if (mState != State.READY)
			return;

		mRecorder.startRecording();
		mState = State.RECORDING;

		mThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				record();
			}
		}, "AudioHelper");
		mThread.start();
	}

	/**
	 * Ends the thread, completes the header and releases the recorder, then reports the
	 * recording with its length in whole seconds. Also called on the recording thread itself,
	 * through RunActivity.RecordingTimeout; a second call does nothing.
	 */
	public void stop()
	{
		State state;

		synchronized (this)
		{
			// After ERROR prepare has released everything already.
			state = mState;
			if (state != State.READY && state != State.RECORDING)
				return;

			// The thread checks the state after every read, so this ends its loop.
			mState = State.STOPPED;
		}

		if (mThread != null && mThread != Thread.currentThread())
		{
			try
			{
				mThread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}

		if (state == State.RECORDING)
			mRecorder.stop();

		try
		{
			writeHeader();
		}
		catch (IOException e)
		{
			Log.e("AudioHelper", "Header update failed: " + mFileName, e);
		}

		release();

		RunActivity.RecordingComplete(mFileName, (int)(mDataSize / (mSampleRate * mChannels * 2)));
	}

	private void record()
	{
		while (mState == State.RECORDING)
		{
			int count = mRecorder.read(mBuffer, 0, mBuffer.length);

			try
			{
				// A negative count is an error code: the recorder has stopped delivering audio.
				if (count < 0)
					throw new IOException("AudioRecord.read: " + Integer.toString(count));

				mFile.write(mBuffer, 0, count);
				mDataSize += count;
			}
			catch (IOException e)
			{
				Log.e("AudioHelper", "Recording ended: " + mFileName, e);

				// Unless stop() is already under way, NativeHost stops the recording, which calls
				// stop() on this thread.
				if (mState == State.RECORDING)
					RunActivity.RecordingTimeout();
				return;
			}
		}
	}

	// writes the 44-byte WAV header at the start of the file, with the sizes of the data so far
	private void writeHeader() throws IOException
	{
		int blockAlign = mChannels * 2;
		byte[] header = new byte[HEADER_SIZE];

		putText(header, 0, "RIFF");
		putInt(header, 4, (int)(36 + mDataSize));
		putText(header, 8, "WAVE");
		putText(header, 12, "fmt ");
		putInt(header, 16, 16);						// fmt chunk size
		putShort(header, 20, 1);					// PCM
		putShort(header, 22, mChannels);
		putInt(header, 24, mSampleRate);
		putInt(header, 28, mSampleRate * blockAlign);	// byte rate
		putShort(header, 32, blockAlign);
		putShort(header, 34, 16);					// bits per sample
		putText(header, 36, "data");
		putInt(header, 40, (int)mDataSize);

		long position = mFile.getFilePointer();
		mFile.seek(0);
		mFile.write(header);
		mFile.seek(Math.max(position, HEADER_SIZE));
	}

	private void release()
	{
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}

		if (mFile != null)
		{
			try
			{
				mFile.close();
			}
			catch (IOException e)
			{
				Log.e("AudioHelper", "Close failed: " + mFileName, e);
			}
			mFile = null;
		}
	}

	private static void putText(byte[] buffer, int offset, String text)
	{
		for (int i = 0; i < text.length(); i++)
			buffer[offset + i] = (byte)text.charAt(i);
	}

	// little-endian, as WAV requires
	private static void putInt(byte[] buffer, int offset, int value)
	{
		putShort(buffer, offset, value);
		putShort(buffer, offset + 2, value >>> 16);
	}

	private static void putShort(byte[] buffer, int offset, int value)
	{
		buffer[offset] = (byte)value;
		buffer[offset + 1] = (byte)(value >>> 8);
	}
}
