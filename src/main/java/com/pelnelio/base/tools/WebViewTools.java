/*
 * Manages WebViews laid over the host activity inside one full-screen FrameLayout that is added
 * when the object is built. There are two modes: one primary view held in m_webView, driven by the
 * overloads without a key, and any number of keyed views kept in m_webviewMap and created on
 * demand. Every method except onWebViewKeyDown posts its work through runOnUiThread, so callers
 * may be on another thread. Close requests go to native code as "WebBrowser_Close" on the GL
 * thread after a 100 ms delay. A progress dialog covers primary-view loads and is dismissed on
 * page finish, hide or key press.
 */
package com.pelnelio.base.tools;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelnelio.base.AppActivity;
import com.easyndk.classes.AndroidNDKHelper;

public class WebViewTools {
	private AppActivity mAppActivity = null;
	/**
	 * Key of the most recently created keyed view, used by the back-key handling and the content
	 * fallback. The value 0 means none to onWebViewKeyDown, so a view created under key 0 is never
	 * reached by the back key.
	 */
	private int m_webViewKey = 0;
	/**
	 * The container that every WebView is added to and removed from; it is set in the constructor
	 * and never cleared.
	 */
	private FrameLayout m_webLayout = null;
	private WebView m_webView = null;
	private ProgressDialog mWebViewProgressDialog = null;
	/**
	 * Entries are removed only by removeWebViewEx(int).
	 */
	private SparseArray<WebView> m_webviewMap = new SparseArray<WebView>();
	
	public WebViewTools(AppActivity host) {
		mAppActivity = host;
		m_webLayout = new FrameLayout(host);
		// addContentView layers the container over the existing content rather than replacing it.
		host.addContentView(m_webLayout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void loadLocalUrl(String filePath)
	{
		mAppActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {

					// Does nothing until displayWebViewEx has created the primary view.
					if(m_webView != null){
						String savePath = "file:///android_asset/webCache/zjh_help.webarchive";
						m_webView.loadUrl(savePath);
					}
			    }
			});
	}
	
	public void displayWebViewEx(final int x, final int y, final int width, final int height) {
		mAppActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// This already runs on the UI thread, so runOnUiThread inside removeWebViewEx
		    	// executes at once, and the old view is gone before the new one is assigned.
		    	removeWebViewEx(); // 先关闭已打开的主面板
		        m_webView = new WebView(mAppActivity);
		    	if (m_webView != null) {
		    		// 解决中文乱码问题
		    		m_webView.getSettings().setDefaultTextEncodingName("UTF-8");
		    		// The view is added first so the container gives it default FrameLayout
		    		// params; getLayoutParams would return null before that.
		    		m_webLayout.addView(m_webView);
		    		
		    		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_webView.getLayoutParams();			        
			        if (layoutParams != null) 
			        {
			        	// 控件的位置信息
				        layoutParams.gravity = Gravity.NO_GRAVITY;
				        // With NO_GRAVITY the margins place the top-left corner in container
				        // pixels; for example, x=0, y=100, width=720, height=1000 gives a 720x1000
				        // view starting 100 px down.
				        layoutParams.leftMargin = x;
				        layoutParams.topMargin = y;
				        layoutParams.width = width;
				        layoutParams.height = height;
				        m_webView.setLayoutParams(layoutParams);
				        // 隐藏水平滚动条
                        m_webView.setHorizontalScrollBarEnabled(false);
                        
                        // Content beneath shows through wherever the page paints nothing.
                        m_webView.setBackgroundColor(Color.TRANSPARENT);
                        
                        // Together with the disabled app cache, every load goes back to the
                        // network.
                        m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        m_webView.getSettings().setAppCacheEnabled(false); 
                        			        
                        // 启用JavaScript
		                m_webView.getSettings().setJavaScriptEnabled(true);
		                m_webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		                m_webView.getSettings().setAllowFileAccessFromFileURLs(false);
			        
				        // 设置web视图客户端
						m_webView.setWebViewClient(new WebViewClient() {
				        	@Override
			                public void onPageStarted(WebView view, String url, Bitmap favicon) {
			                    super.onPageStarted(view, url, favicon);
			                }
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Returning true stops the WebView's own navigation, so the URL is
								// loaded here by hand; a URL containing "tel:" is dropped.
								if (url.indexOf("tel:") < 0) view.loadUrl(url);
								return true;
							}
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								// Closes the dialog opened by updateWebViewExURL(String) once any
								// page finishes.
								if(null != mWebViewProgressDialog && mWebViewProgressDialog.isShowing()){
									mWebViewProgressDialog.dismiss();
								}
							}
						});
			        }
		    	}
		    }
		});
	}
	
	public void displayWebViewEx(final int x, final int y, final int width, final int height, final int objKey) {
		mAppActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// An existing view for the key skips all setup below; only its clients are
		    	// replaced.
		    	WebView webView = m_webviewMap.get(objKey);
		    	if(webView == null)
		        {
			        webView = new WebView(mAppActivity);
			        // Recorded for onWebViewKeyDown and for the fallback in
			        // updateWebViewExContent.
			        m_webViewKey = objKey;
			        m_webviewMap.put(objKey, webView);
			        
		    		// 解决中文乱码问题
		    		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		    		m_webLayout.addView(webView);
		    		webView.requestFocusFromTouch();
		    		webView.requestFocus();
		    		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();			        
			        // This return leaves the new view in the map and the layout with no clients
			        // set.
			        if (layoutParams == null) return;
		        	// 控件的位置信息
			        layoutParams.gravity = Gravity.NO_GRAVITY;
			        layoutParams.leftMargin = x;
			        layoutParams.topMargin = y;
			        layoutParams.width = width;
			        layoutParams.height = height;
			        webView.setLayoutParams(layoutParams);
			        // 隐藏水平滚动条
			        webView.setHorizontalScrollBarEnabled(false);
			        
			        webView.setBackgroundColor(Color.TRANSPARENT); 
			        webView.getSettings().setDomStorageEnabled(true); 
			        
			        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			        webView.getSettings().setAppCacheEnabled(false); 
			        			        
			        // 启用JavaScript
			        webView.getSettings().setJavaScriptEnabled(true);
			        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			        webView.getSettings().setAllowFileAccessFromFileURLs(false);
			        // 图片的显示
			        webView.getSettings().setLoadsImagesAutomatically(true);
			        // 自动播放
			        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			        
			        // 按系统版本选择硬件或软件渲染
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					} else {
						webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}

			        System.out.println("displayWebViewEx x= " + x + "   y = " + y + "  width = " + width
			        		+ "   height = " + height);
		        }
		      
		        // 设置web视图客户端
		        webView.setWebViewClient(new WebViewClient() {
		            @Override
		            public void onPageFinished(WebView view, String url) {
		            	// Pages whose URL holds the close marker skip the super call and the log.
		            	if(!url.contains("bailingCloseWebview"))
		            	{
		            		super.onPageFinished(view, url);
		            		System.out.println("onPageFinished = " + url);
		            	}
		            }
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						if(!url.contains("bailingCloseWebview"))
						{
							// indexOf > 0 requires the host text to appear after the start of the
							// URL, so a URL that begins with it shows no toast.
							if(url.indexOf("gamehost.example") > 0){
								Toast.makeText(mAppActivity, "加载中……", Toast.LENGTH_SHORT).show();
							}
							super.onPageStarted(view, url, favicon);		
						}
					}
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            	System.out.println("shouldOverrideUrlLoading url = " + url);
		            	
		            	// The marker URL is a close signal and is never loaded. The Handler binds
		            	// to the UI thread's looper because this callback runs there, and the
		            	// native message is sent from the GL thread.
		            	if(url.contains("bailingCloseWebview")){
		            		Handler handler = new Handler();
		    				Runnable run = new Runnable() {
		    					public void run() {
		    						mAppActivity.runOnGLThread(new Runnable() {
		    							@Override
		    							public void run() {
		    								AndroidNDKHelper.SendMessageWithParameters("WebBrowser_Close", null);
		    							}
		    						});
		    					}
		    				};
		    				handler.postDelayed(run, 100L);
		            	}
		            	else if(url.contains("wap/pay?"))
		            	{
		            		// 拦截wap/pay?中间页，交给外部应用打开
		            		Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.setData(Uri.parse(url));
							mAppActivity.startActivity(intent);
		            	}
		            	else if(url.contains("platformapi/startApp")) {
		            		startActivity(url);
		            	}
		            	else
		            	{
							// SDK_INT above M means API 24 or later; such URLs are handled like
							// the platformapi/startApp case above.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startApp")) {
								startActivity(url);
							}
							else {
								// An .apk link is offered to an external viewer, and because the
								// next line still runs, the same URL is also loaded in the view.
								if (url.contains(".apk")){
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									intent.setData(Uri.parse(url));
									mAppActivity.startActivity(intent);
								}
								if (url.indexOf("tel:") < 0) view.loadUrl(url);// 加载新的url
							}
		            	}
		            	return true;// 返回true,代表事件已处理,事件流到此终止
		            }
		        });

		        //当有js出现alert/confirm/prompt的时候就会回调这些方法
				webView.setWebChromeClient(new WebChromeClient(){
						@Override
						public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
							// Returning false leaves the alert to the WebView's default handling.
							return false;
						}
						@Override
						public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
							return super.onJsConfirm(view, url, message, result);
						}
						@Override
						public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
							return super.onJsPrompt(view, url, message, defaultValue, result);
						}
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							System.out.println("progress:" + newProgress);
							super.onProgressChanged(view, newProgress);
						}
					});
		      
		        webView.requestFocusFromTouch();
		    }
		});
	}
	public void updateWebViewExURL(final String url, final int objKey) {
		mAppActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	
		    	System.out.println("updateWebViewExURL url= " + url);
		    	// An unknown key is ignored.
		    	WebView webView = m_webviewMap.get(objKey);
		    	if(webView != null)
		    	{
		    		webView.loadUrl(url);
		    	}
		    }
		});
	}
	
	public void updateWebViewExURL(final String url) {
		mAppActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	
		    	System.out.println("updateWebViewExURL url= " + url);
		        // An empty URL is ignored.
		        if(m_webView != null && url.length() > 0)
		        {
		        	// The dialog is created once with an empty title and message, then reused;
		        	// onPageFinished or a hide dismisses it.
		        	if(m_webView.getVisibility() == View.VISIBLE)
		        	{// 仅在可见时显示进度框
		        		if(null == mWebViewProgressDialog){
		        			mWebViewProgressDialog = ProgressDialog.show(mAppActivity, "", "");
		        		}
		        		if(!mWebViewProgressDialog.isShowing()){
		        			mWebViewProgressDialog.show();
			        	}	
		        	}
		        	
		    		m_webView.loadUrl(url);
		        }
		    }
		});
	}
	
	public void removeWebViewEx() {
		mAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("removeWebViewEx ======");
				// Only the primary view is affected; keyed views stay.
				if(m_webView != null)
				{
					if(m_webLayout != null)
					{
						m_webLayout.removeView(m_webView);
					}
					// The view cannot be reused after destroy, so the reference is cleared and the
					// next displayWebViewEx creates a new one.
					m_webView.destroy();
					m_webView = null;
				}
			}
		});
	}
	
	public void updateWebViewExContent(final String content, final int objKey) {
		mAppActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	WebView webView = m_webviewMap.get(objKey);
		    	Log.d("webviewContent", content);
		    	// This falls back to the last created keyed view. If there is still none, or the
		    	// content is empty, the primary view gets the content, even when it is empty.
		    	if(webView == null){ 
		    		webView = m_webviewMap.get(m_webViewKey);	        		
				}
		        if(webView != null && content.length() > 0)
		        {
		        	// 加载HTML源码
		        	webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		        }
		        else if(m_webView != null){
					
						// 加载HTML源码
						m_webView.loadDataWithBaseURL(null, content,
								"text/html", "UTF-8", null);
				}
		    }
		});
	}
	
	public void updateWebViewExContent(final String content) {
		mAppActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	Log.d("webviewContent", content);
		        // Empty content is ignored.
		        if(m_webView != null && content.length() > 0)
		        {
		        	// 加载HTML源码
		        	m_webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		        }
		    }
		});
	}
	
	public void setWebViewExVisible(final boolean bVisible) {
		mAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.d("webViewSetVisible", String.valueOf(bVisible));

				System.out.println("setWebViewExVisible   bVisible = " + bVisible);
				if (m_webView != null) {
					// INVISIBLE keeps the view's layout space, unlike GONE.
					int visibility = View.INVISIBLE;
					if (bVisible) {
						visibility = View.VISIBLE;
					} 
					else {
						// Hiding also closes any loading dialog so it does not stay over a hidden
						// page.
						if (null != mWebViewProgressDialog && mWebViewProgressDialog.isShowing()) {
							mWebViewProgressDialog.dismiss();
						}
					}

					System.out.println("setWebViewExVisible   visibility = " + visibility);
					m_webView.setVisibility(visibility);
				}

			}
		});
		
	}
	
	public void setWebViewExVisible(final boolean bVisible, final int objKey) {
		mAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.d("webViewSetVisible", String.valueOf(bVisible));
				System.out.println("setWebViewExVisible   bVisible = " + bVisible);
				WebView webView = m_webviewMap.get(objKey);
				if (webView != null) {
					int visibility = View.INVISIBLE;
					if (bVisible) {
						visibility = View.VISIBLE;
					} 
					System.out.println("setWebViewExVisible   visibility = " + visibility);
					webView.setVisibility(visibility);
				}

			}
		});
		
	}
	
	public void removeWebViewEx(final int objKey) {
		mAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("removeWebViewEx objKey ======");
				WebView webView = m_webviewMap.get(objKey);
				if(webView != null)
				{
					if(m_webLayout != null)
					{
						m_webLayout.removeView(webView);
					}
					// History, cache and page are cleared before destroy. The map entry is then
					// removed, so a later display call with the same key builds a fresh view;
					// m_webViewKey is left unchanged.
					webView.clearHistory();
					webView.clearCache(true);
					webView.loadUrl("about:blank");
					webView.destroy();
					m_webviewMap.remove(objKey);
				}
			}
		});
	}
	
	/**
	 * Returns true when the key is consumed. It touches the views directly instead of posting, so
	 * it runs on the caller's thread.
	 */
	public boolean onWebViewKeyDown(final int keyCode)
	{
		boolean bProcessMsgWebView = false;
		if(m_webView!=null) {
			System.out.println("WebView visible: " + m_webView.getVisibility());
		}
		// While the primary view is visible it consumes every key: the first press closes an open
		// dialog, and later BACK presses go back through history.
		if(m_webView != null && m_webView.getVisibility() == View.VISIBLE)
		{
			bProcessMsgWebView = true;
			if(null != mWebViewProgressDialog && mWebViewProgressDialog.isShowing()){
				mWebViewProgressDialog.dismiss();
			}else{
				if (m_webView.canGoBack()) {  
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						m_webView.goBack();   //goBack()表示返回WebView的上一页面
					}
				}
			}
	
		}
		else
		{	
			
			// For the last keyed view, a BACK press goes back through history when the view is
			// visible and has history. Otherwise, if the view still exists, even hidden, BACK asks
			// native code to close it. Other keys are not consumed.
			if (m_webViewKey != 0){
				WebView webView = m_webviewMap.get(m_webViewKey);
				if(webView != null && webView.getVisibility() == View.VISIBLE
						&& webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK)
				{
					bProcessMsgWebView = true;
					webView.goBack();   //goBack()表示返回WebView的上一页面
				}
				else if(webView != null && keyCode == KeyEvent.KEYCODE_BACK)
				{
					bProcessMsgWebView = true;
					
					// Same delayed close path as the marker URL in shouldOverrideUrlLoading.
					Handler handler = new Handler();
					Runnable run = new Runnable() {
						public void run() {
							mAppActivity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									AndroidNDKHelper.SendMessageWithParameters("WebBrowser_Close", null);
								}
							});
						}
					};
					handler.postDelayed(run, 100L);
				}
			}
		}

		return bProcessMsgWebView;
	}

	/**
	 * 通过URI启动外部Activity
	 */
	private void startActivity(String url) {
		System.out.println("startAlipayActivity url = " + url);
		Intent intent;
		try {
			// URI_INTENT_SCHEME lets intent: URIs carry their own action and data.
			intent = Intent.parseUri(url,
					Intent.URI_INTENT_SCHEME);
			// The BROWSABLE category and cleared component and selector keep the URI from naming
			// an explicit target, so only activities that accept browsable links match.
			intent.addCategory("android.intent.category.BROWSABLE");
			intent.setComponent(null);
			intent.setSelector(null);
			mAppActivity.startActivity(intent);
		} catch (Exception e) {
			// Parse failures and launch failures are printed and swallowed, so the caller always
			// continues.
			e.printStackTrace();
		}
	}
}
