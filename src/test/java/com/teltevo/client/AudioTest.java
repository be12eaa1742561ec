package com.teltevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	// the microphone delivers that many bytes, then nothing; -1 is AudioRecord.ERROR
	private static AtomicInteger microphone(int bytes)
	{
		AtomicInteger left = new AtomicInteger(bytes);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				LockSupport.parkNanos(1000000);
				// Each read returns min(size, left) and subtracts it. With -1, the first read
				// returns -1 and moves left to 0, so every later read returns 0.
				int count = Math.min(size, left.get());
				left.addAndGet(-count);
				return count;
			}
		});
		return left;
	}

	@Test
	public void recordingWritesAWavFileUntilStoppedOrFailing() throws Exception
	{
		RunActivity activity = Na.start().get();
		NativeHost host = Na.host(activity);
		String path = activity.getCacheDir() + "/memo";
		AtomicInteger left = microphone(48000);

		assertTrue(host.StartRecording(path, 1, 256000) && host.IsRecording());
		// Waits at most 500 × 10 ms, 5 s, for the recorder to drain the 48000 bytes.
		for (int i = 0; i < 500 && left.get() > 0; i++)
			LockSupport.parkNanos(10000000);
		assertTrue(host.StopRecording() && !host.IsRecording());
		assertEquals(path + ".wav, 1", Na.last("NaRecordingComplete"));
		File file = new File(path + ".wav");
		AudioInputStream wav = AudioSystem.getAudioInputStream(file);
		// 48000 data bytes at 2 bytes a frame give 24000 frames. The RIFF size, read little-endian
		// at offset 4, is the file length minus 8: 48044 − 8 = 48036. The length 48044 is the data
		// plus a 44-byte header.
		assertEquals("PCM_SIGNED 16000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian 24000 48036 48044", wav.getFormat() + " "
				+ wav.getFrameLength() + " " + Integer.reverseBytes(ByteBuffer.wrap(Files.readAllBytes(file.toPath())).getInt(4)) + " " + file.length());
		wav.close();

		assertTrue(host.StartRecording(path, 1, 256000));
		host.CancelRecording();
		// Cancelling deletes the file the recording had started.
		assertFalse(file.exists());

		// a recorder that stops delivering ends the recording by itself
		microphone(-1);
		Na.log();
		assertTrue(host.StartRecording(path, 1, 256000));
		// Completion after a read error is posted to the main looper, so the loop idles it on each
		// 10 ms step, for up to 5 s.
		for (int i = 0; i < 500 && Na.last("NaRecordingComplete") == null; i++)
		{
			LockSupport.parkNanos(10000000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(path + ".wav, 0", Na.last("NaRecordingComplete"));
		assertFalse(host.IsRecording());
	}

	@Test
	public void playSoundPlaysOnceReady() throws Exception
	{
		NativeHost host = Na.host(Na.start().get());
		// Registers /a.wav with a 1000 ms duration and no preparation delay. /missing.wav gets no
		// entry, so it never plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/a.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));

		host.PlaySound("/a.wav");
		// Playback starts only once the preparation posted to the main looper has run.
		assertFalse(host.IsSoundPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.IsSoundPlaying());
		host.StopSound();
		assertFalse(host.IsSoundPlaying());
		host.PlaySound("/missing.wav");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(host.IsSoundPlaying());
	}

	@Test
	public void bluetoothScoRunsFromConnectToDisconnect()
	{
		ActivityController<RunActivity> controller = Na.start("AudioBluetooth=true");
		AudioManager audio = controller.get().getSystemService(AudioManager.class);
		assertTrue(audio.isBluetoothScoOn() && audio.getMode() == AudioManager.MODE_IN_CALL);

		controller.pause().stop().destroy();
		// Destroying the activity must turn SCO off and return the mode to MODE_NORMAL.
		assertFalse(audio.isBluetoothScoOn() || audio.getMode() != AudioManager.MODE_NORMAL);
	}
}
