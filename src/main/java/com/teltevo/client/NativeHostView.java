/*
 * A view that draws nothing itself and forwards drawing, touch, size and key events to the
 * RunActivity that created it.
 */
package com.teltevo.client;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

class NativeHostView extends View
{
	private RunActivity mActivity;

	public NativeHostView(Context context)
	{
		super(context);
		
		// The context must be a RunActivity, or this cast throws ClassCastException.
		mActivity = (RunActivity)context;
    }

	/**
	 * NativeHost.Paint invalidates this view, which leads to this call.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		mActivity.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mActivity.onTouchEvent(event);
    }

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		mActivity.onSizeChanged(w, h);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mActivity.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mActivity.onKeyUp(keyCode, event);
	}
}
