// The README's start example: AppActivity under Robolectric, with this class playing the game's
// native side. The test command does not run it; run it with -Dtest=StartExample -Durl=...
package com.pelnelio.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.easyndk.classes.AndroidNDKHelper;

/**
 * Under Robolectric each WebView is a shadow that renders nothing and only records what it was
 * asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Key 1 opens a keyed panel at x=0, y=100, 480 by 600, so the URL call must pass the same
		// key to reach it.
		AppActivity.getWebViewTools().displayWebViewEx(0, 100, 480, 600, 1);
		AppActivity.getWebViewTools().updateWebViewExURL(System.getProperty("url", "https://gamehost.example/"), 1);
		// The press goes through AppActivity.onKeyDown, which offers it to the panel before the
		// activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Panels sit in one FrameLayout that is the content view's first child, and the one panel
		// opened here is at index 0.
		FrameLayout layout = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView panel = (WebView) layout.getChildAt(0);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) panel.getLayoutParams();
		System.out.println("panel url: " + shadowOf(panel).getLastLoadedUrl());
		System.out.println("panel at x=" + place.leftMargin + " y=" + place.topMargin
				+ " size " + place.width + "x" + place.height + ", visible: " + panel.isShown());
		// Each message meant for the native side is read back from the log as the method name
		// followed by its parameters.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidNDKHelper.TAG)) {
			System.out.println("game told: " + item.msg);
		}
	}
}
