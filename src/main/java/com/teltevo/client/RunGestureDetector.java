package com.teltevo.client;

import android.view.GestureDetector;

/**
 * Consumes no gesture, so every touch still reaches RunActivity.onTouchEvent, which hands pen
 * down, move and up to the native client.
 */
class RunGestureDetector extends GestureDetector.SimpleOnGestureListener
{
}
