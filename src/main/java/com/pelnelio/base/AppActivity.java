/*
 * Builds one WebViewTools each time the activity is created and keeps it in a static field for the
 * native game side. Key presses go to the web panels before the activity.
 */
package com.pelnelio.base;

import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.pelnelio.base.tools.WebViewTools;

public class AppActivity extends Cocos2dxActivity {
	private static WebViewTools m_webViewTools = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_webViewTools = new WebViewTools(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 网页面板未处理的按键交给 Activity
		return m_webViewTools.onWebViewKeyDown(keyCode) || super.onKeyDown(keyCode, event);
	}

	// 游戏原生层由此取得网页工具
	public static WebViewTools getWebViewTools() {
		return m_webViewTools;
	}
}
