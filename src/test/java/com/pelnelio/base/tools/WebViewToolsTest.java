/*
 * Robolectric tests of the WebViewTools that AppActivity builds, each run on a fresh activity.
 * Calls without a key act on the main panel, and calls with an int key act on a keyed one. Panels
 * are read back by child index in the order they were opened, with their state taken from the
 * WebView shadows. Messages to the native side are read from the log that the stub helper writes.
 */
package com.pelnelio.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.easyndk.classes.AndroidNDKHelper;
import com.pelnelio.base.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewToolsTest {
	/**
	 * Key for keyed panels; 99 is used below as a key that no panel was opened with.
	 */
	private static final int KEY = 7;
	private AppActivity activity;
	private WebViewTools tools;

	@Before
	public void setUp() {
		// setup() runs onCreate, which replaces the static tools with a fresh instance bound to
		// this activity, so no panel carries over from an earlier test.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		tools = AppActivity.getWebViewTools();
	}

	private ViewGroup layout() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private WebView panel(int index) {
		// The index follows opening order across both kinds of panel, so a lone keyed panel is at
		// 0.
		return (WebView) layout().getChildAt(index);
	}

	private void idle() {
		// Advances the main looper by 100 ms of simulated time and runs whatever falls due, such
		// as the page finishing and closing the progress dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private List<String> gameMessages() {
		// Idles first so that messages sent from posted work are logged before the read; the list
		// holds every message sent so far in this test.
		idle();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidNDKHelper.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Presses back through the activity; true when the activity took it and closed. */
	private boolean backClosesActivity() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return activity.isFinishing();
	}

	private boolean click(WebView view, String url) {
		// Calls the client as a tapped link would; true means the client took the URL instead of
		// letting the WebView load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void opensMainAndKeyedPanelsWhereAsked() {
		tools.displayWebViewEx(10, 20, 300, 400);
		tools.displayWebViewEx(5, 6, 70, 80, KEY);
		// Each {x, y, width, height} is expected as the panel's left margin, top margin, width and
		// height in its FrameLayout params.
		int[][] places = {{10, 20, 300, 400}, {5, 6, 70, 80}};
		for (int i = 0; i < 2; i++) {
			WebView view = panel(i);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			assertEquals(places[i][0], params.leftMargin);
			assertEquals(places[i][1], params.topMargin);
			assertEquals(places[i][2], params.width);
			assertEquals(places[i][3], params.height);
			WebSettings settings = view.getSettings();
			assertEquals("UTF-8", settings.getDefaultTextEncodingName());
			assertTrue(settings.getJavaScriptEnabled());
			assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
			// A background color of 0 is fully transparent.
			assertEquals(0, shadowOf(view).getBackgroundColor());
		}
	}

	@Test
	public void mainUrlShowsProgressUntilThePageFinishes() {
		tools.displayWebViewEx(0, 0, 100, 100);
		// Makes later loads in this panel fire the client's page callbacks, which the progress
		// check below relies on.
		shadowOf(panel(0)).performSuccessfulPageLoadClientCallbacks();
		tools.updateWebViewExURL("");
		// An empty URL is ignored, so nothing has been loaded yet.
		assertNull(shadowOf(panel(0)).getLastLoadedUrl());
		tools.updateWebViewExURL("https://a.test/page");
		assertEquals("https://a.test/page", shadowOf(panel(0)).getLastLoadedUrl());
		// The main-panel load opens a progress dialog, which stays up until idling lets the page
		// finish.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void keyedUrlToastsForGameHostPages() {
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		shadowOf(panel(0)).performSuccessfulPageLoadClientCallbacks();
		tools.updateWebViewExURL("https://gamehost.example/news", KEY);
		idle();
		assertEquals("https://gamehost.example/news", shadowOf(panel(0)).getLastLoadedUrl());
		// For a keyed panel on the game host, the expected sign of loading is this toast.
		assertEquals("加载中……", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsContentInTheNamedPanel() {
		tools.displayWebViewEx(0, 0, 100, 100);
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		tools.updateWebViewExContent("<p>main</p>");
		tools.updateWebViewExContent("<p>keyed</p>", KEY);
		assertEquals("<p>main</p>", shadowOf(panel(0)).getLastLoadDataWithBaseURL().data);
		assertEquals("<p>keyed</p>", shadowOf(panel(1)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void contentForAnUnknownKeyFallsBackToLastKeyThenMain() {
		tools.displayWebViewEx(0, 0, 100, 100);
		// No panel has key 99 and no keyed panel exists yet, so the content goes to the main
		// panel.
		tools.updateWebViewExContent("<p>main</p>", 99);
		assertEquals("<p>main</p>", shadowOf(panel(0)).getLastLoadDataWithBaseURL().data);
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		// Once a keyed panel is open, an unknown key goes to the last keyed panel opened instead
		// of the main one.
		tools.updateWebViewExContent("<p>last</p>", 99);
		assertEquals("<p>last</p>", shadowOf(panel(1)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void opensTheLocalHelpPageFromTheAppsAssets() throws Exception {
		tools.displayWebViewEx(0, 0, 100, 100);
		// A page name maps to a page under the app's webCache assets, which is loaded as a file
		// URL.
		tools.loadLocalUrl("help");
		String url = shadowOf(panel(0)).getLastLoadedUrl();
		assertEquals("file:///android_asset/webCache/zjh_help.webarchive", url);
		InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()));
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html>"));
	}

	@Test
	public void hidesAndShowsPanels() {
		tools.displayWebViewEx(0, 0, 100, 100);
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		tools.updateWebViewExURL("https://a.test/");
		tools.setWebViewExVisible(false);
		tools.setWebViewExVisible(false, KEY);
		assertEquals(View.INVISIBLE, panel(0).getVisibility());
		assertEquals(View.INVISIBLE, panel(1).getVisibility());
		// Hiding the panels also leaves the progress dialog from the URL load closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tools.setWebViewExVisible(true);
		tools.setWebViewExVisible(true, KEY);
		assertEquals(View.VISIBLE, panel(0).getVisibility());
		assertEquals(View.VISIBLE, panel(1).getVisibility());
	}

	@Test
	public void closesPanelsAndForgetsThem() {
		tools.displayWebViewEx(0, 0, 100, 100);
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		WebView main = panel(0);
		WebView keyed = panel(1);
		tools.removeWebViewEx(KEY);
		tools.removeWebViewEx();
		assertEquals(0, layout().getChildCount());
		assertTrue(shadowOf(main).wasDestroyCalled());
		assertTrue(shadowOf(keyed).wasDestroyCalled());
		// With both panels removed and destroyed, the back key reaches the activity again.
		assertTrue(backClosesActivity());
	}

	@Test
	public void backKeyDismissesProgressThenGoesBackInTheMainPanel() {
		tools.displayWebViewEx(0, 0, 100, 100);
		tools.updateWebViewExURL("https://a.test/1");
		shadowOf(panel(0)).setCanGoBack(true);
		// The first press only dismisses the progress dialog from the load, even though the page
		// could go back, and neither press reaches the activity.
		assertFalse(backClosesActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, shadowOf(panel(0)).getGoBackInvocations());
		assertFalse(backClosesActivity());
		assertEquals(1, shadowOf(panel(0)).getGoBackInvocations());
	}

	@Test
	public void backKeyInAKeyedPanelGoesBackElseClosesIt() {
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		shadowOf(panel(0)).setCanGoBack(true);
		assertFalse(backClosesActivity());
		// A keyed panel goes back while it can, and sends nothing to the native side.
		assertEquals(1, shadowOf(panel(0)).getGoBackInvocations());
		assertTrue(gameMessages().isEmpty());
		shadowOf(panel(0)).setCanGoBack(false);
		assertFalse(backClosesActivity());
		// When it cannot go back, the press sends WebBrowser_Close with null parameters instead,
		// and still keeps the activity open.
		assertEquals(List.of("WebBrowser_Close null"), gameMessages());
	}

	@Test
	public void backKeyWithNoPanelGoesToTheActivity() {
		// With no panel open, the tools pass the key on, so the activity finishes and nothing is
		// sent.
		assertTrue(backClosesActivity());
		assertTrue(gameMessages().isEmpty());
	}

	@Test
	public void keyedPanelLinksGoWhereTheirKindSays() {
		tools.displayWebViewEx(0, 0, 100, 100, KEY);
		WebView view = panel(0);
		// The game host's bailingCloseWebview link is consumed and sends WebBrowser_Close instead
		// of loading.
		assertTrue(click(view, "https://gamehost.example/bailingCloseWebview"));
		assertEquals(List.of("WebBrowser_Close null"), gameMessages());
		for (String url : new String[] {"https://pay.test/wap/pay?id=1", "https://a.test/game.apk"}) {
			click(view, url);
			// getNextStartedActivity removes what it returns, so each URL is matched with its own
			// intent; both the pay page and the .apk link open outside with ACTION_VIEW.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		// An intent: URL becomes an intent for its package. Its data keeps the host, path and
		// query, takes the scheme from the fragment's scheme= entry, and gains CATEGORY_BROWSABLE.
		click(view, "intent://platformapi/startApp?appId=1#Intent;scheme=wallet;package=com.wallet.test;end");
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.wallet.test", app.getPackage());
		assertEquals("wallet://platformapi/startApp?appId=1", app.getDataString());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
		click(view, "https://a.test/next");
		assertEquals("https://a.test/next", shadowOf(view).getLastLoadedUrl());
		click(view, "tel:10086");
		// A tel: link is not loaded, so the last loaded URL stays unchanged.
		assertEquals("https://a.test/next", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void mainPanelLoadsEveryLinkButTel() {
		tools.displayWebViewEx(0, 0, 100, 100);
		WebView view = panel(0);
		// The main panel loads even the pay page that a keyed panel sends outside, and no activity
		// is started for it or for the tel: link.
		assertTrue(click(view, "https://pay.test/wap/pay?id=1"));
		click(view, "tel:10086");
		assertEquals("https://pay.test/wap/pay?id=1", shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
