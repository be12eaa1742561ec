package com.teltevo.client;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The simple camera RunActivity.ShowCameraDialog starts when the launcher asks for SimpleCamera:
 * a preview of the back camera and a button. The button takes a picture, writes the JPEG to the
 * file named by the extra FILENAME and finishes with RESULT_OK. Back, a camera that cannot be
 * opened and a file that cannot be written finish with RESULT_CANCELED. HideActionBar,
 * HideTopLine and Title are honoured as RunActivity does.
 */
public class CameraActivity extends SherlockActivity implements SurfaceHolder.Callback
{
	public static final String FILENAME = "com.teltevo.client.CameraActivity.FILENAME";

	private String mFileName;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private Button mButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String title = null;
		boolean hideActionBar = false;
		boolean hideTopLine = false;
		if (getIntent().getExtras() != null)
		{
			mFileName = getIntent().getExtras().getString(FILENAME);
			title = getIntent().getExtras().getString("Title");
			hideActionBar = getIntent().getExtras().getBoolean("HideActionBar");
			hideTopLine = getIntent().getExtras().getBoolean("HideTopLine");
		}

		// requestWindowFeature must run before setContentView, or the platform rejects it.
		if (hideActionBar)
		{
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		}
		if (hideTopLine)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_camera);
		setTitle(title);

		SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
		preview.getHolder().addCallback(this);

		mButton = (Button) findViewById(R.id.take_picture);
		mButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TakePicture();
			}
		});
	}

	// Counted as RunActivity is, so kiosk mode does not pull RunActivity over this screen.
	@Override
	public void onStart()
	{
		super.onStart();
		StarterService.ActivityStarted();
	}

	@Override
	public void onStop()
	{
		StarterService.ActivityStopped();
		super.onStop();
	}

	/**
	 * The camera is held only while this screen is in front, so other apps can use it meanwhile.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Camera.open gives the first back-facing camera, or null when there is none. It throws
		// when the camera is in use or not allowed.
		try
		{
			mCamera = Camera.open();
		}
		catch (RuntimeException e)
		{
			Log.e("CameraActivity", "Camera cannot be opened: " + e);
			mCamera = null;
		}
		if (mCamera == null)
		{
			finish();
			return;
		}
		mButton.setEnabled(true);
		if (mHolder != null)
		{
			StartPreview();
		}
	}

	@Override
	public void onPause()
	{
		ReleaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mHolder = holder;
		StartPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		mHolder = holder;
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
		StartPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mHolder = null;
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
	}

	private void StartPreview()
	{
		if (mCamera == null)
			return;
		try
		{
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		}
		catch (IOException e)
		{
			Log.e("CameraActivity", "Preview cannot be shown: " + e);
		}
	}

	/**
	 * The button is disabled until the picture is handled, so a second press cannot start a
	 * second capture.
	 */
	private void TakePicture()
	{
		if (mCamera == null)
			return;
		mButton.setEnabled(false);
		mCamera.takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				SavePicture(data);
			}
		});
	}

	/**
	 * The result stays the default RESULT_CANCELED, which Back and every failure report, until
	 * the picture is written.
	 */
	private void SavePicture(byte[] data)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(mFileName);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			setResult(RESULT_OK);
		}
		catch (IOException e)
		{
			Log.e("CameraActivity", "Picture cannot be written to " + mFileName + ": " + e);
		}
		finish();
	}

	private void ReleaseCamera()
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
