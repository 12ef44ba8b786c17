/*
 * Shows web content in a full-screen translucent dialog, either as an in-app browser or as a host
 * for a view handed in through setMraidContent. In browser mode the constructor builds a layout
 * holding a WebView, a floating close button and a bottom control bar, then wires their listeners;
 * loadUrl shows the dialog, loads the page, sets the content and posts visibility updates to the
 * handler. Close buttons, the back key and the menu's open-in-browser item all report to the
 * custom dismiss listener rather than closing the dialog themselves. Window attach and dismiss are
 * reported to ModalWindowManager unless the dialog was opened from MRAID, and to the optional
 * event listener. cleanUp drops pending posts and listeners, blanks the page and dismisses.
 */
package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public final class ModalWebView extends Dialog 
    {

    /********************************************************************
     * Instance attributes
     ********************************************************************/   
	private static final int CONTROL_BAR_ID 	 	= 700100;
	private static final int BUTTON_REFRESH 		= 700101;
	private static final int BUTTON_BACK			    = 700102;
	private static final int BUTTON_FORWARD 		= 700103;
	private static final int BUTTON_CONTROLBAR_CLOSE= 700104;
	private static final int BUTTON_MENU			= 700105;
	private static final int PROGRESS_BAR			= 700106;
	
	/**
	 * Sizes passed through IOUtils.getDpToPix before use; the close button uses its width for both
	 * sides, and every control-bar child shares the menu button size.
	 */
	private static final int CLOSE_BUTTON_WIDTH 	   = 50;
    private static final int CONTROL_BAR_HEIGHT 	   = 44;
	private static final int MENU_BUTTON_WIDTH 		   = 60;
	private static final int MENU_BUTTON_HEIGHT 	   = 60;
	private static final int LAYOUT_PADDING_10 		   = 10;
	private static final int LAYOUT_PADDING_0          = 0;
	
	
    private WebView     modalAdWebView;
    private ImageButton 	closeButton;
    private ImageButton 	backButton;
    private ImageButton 	refreshButton;
    private ImageButton 	forwardButton;
    private ImageButton 	controlBarCloseButton;
    private ImageButton 	menuButton;
    private ProgressBar   progressBar;

    /**
     * Bound to the Looper of the thread that runs the constructor; every deferred UI update and
     * button action is posted here.
     */
    private Handler dialogHandler;
    private Context modalAdContext;
    /**
     * Starts false, so the floating close button stays hidden until a load passes true.
     */
    private boolean isClosable 	   	     = false;
    /**
     * Read only when a loadUrl call posts the control bar update; changing it later has no effect
     * until the next load.
     */
    private boolean isControlBarVisible  = false;
    /**
     * When true, shown and dismissed events skip ModalWindowManager but still reach the event
     * listener.
     */
    private boolean isOpenedFromMraid = false;
    private RelativeLayout rlContent;  
    private RelativeLayout rlControlBar ;

    /**
     * Receives every close request from the buttons, the back key and the menu item, plus the
     * before and after hooks of dismiss.
     */
    private OnCustomDismissListener customDismissListener;

    private ModalViewEventListener modalViewEventListener;
    /********************************************************************
     * Constructors
     ********************************************************************/
    
    public ModalWebView(final Context context, boolean isInlineMraidExtend) 
	{
    	super(context, android.R.style.Theme_Translucent_NoTitleBar);
    	
    	modalAdContext = context;
    	dialogHandler = new Handler();
    	// Browser mode builds all views now; inline-extend mode only installs the key handling,
    	// and setMraidContent later builds its own container and close button.
    	if(isInlineMraidExtend == false)
	    {
	    	this.initModalView();
	    }
    	else
    	{
    		this.setOnKeyListener(new OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					// Every key-down is consumed; the back key acts only on its key-up, and other
					// keys' key-ups are consumed as well, so no key reaches the default dialog
					// handling.
					if(event.getAction()==KeyEvent.ACTION_DOWN)
					{
						return true;
					}
					else if(keyCode== KeyEvent.KEYCODE_BACK)
					{
						if(customDismissListener != null)
						{
							customDismissListener.onDismissButtonClicked();
						}
					}
					return true;
				}
			});
    	}
    }

    /********************************************************************
     * View building
     ********************************************************************/
    
    private void initModalView()
    {    
    	// createContentView later calls setCancelable(false), and the later call wins, so the
    	// dialog ends up not cancelable.
    	setCancelable(true);
    	getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);       
        // Views must exist before registerEvents, which attaches listeners to them.
        this.createContentView();
        this.registerEvents();
    }
    
    @SuppressWarnings("deprecation")
    private void createContentView()
	{
		setCancelable(false);
    	rlContent = new RelativeLayout(modalAdContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlContent.setLayoutParams(rlParams);
    	createCloseButton();
    	createControlBar();
    	createWebView();
    	// Children are added in this order, so the web view is the last child and sits on top of
    	// the control bar and close button until the posted updates bring those to the front.
    	rlContent.addView(rlControlBar);
    	rlContent.addView(closeButton);
    	rlContent.addView(modalAdWebView);
	}

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Runs on each attach of the dialog window, which happens when show first displays it.
        this.publishModalViewShown();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    public void show()
    {
        super.show();
    }   
    
    public void loadUrl(String url)
    {
    	// Reuses the current closable flag, so a dialog closable from an earlier load stays
    	// closable.
    	this.loadUrl(url, isClosable);
    }
    
    public void loadUrl(String url, boolean isClosable)
	{   
    	// The dialog is shown before its content view is set, and the window is resized to full
    	// screen afterwards because setContentView may reset the layout.
    	show();
    	modalAdWebView.loadUrl(url);
    	setContentView(rlContent);
    	// Assigned before the posted updates run, so the close button reflects this value.
    	this.isClosable = isClosable;
    	getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		this.updateCloseButtonState();
		this.updateControlBarState();
	}
    
    public void loadUrl(String url, int width, int height)
	{
    	this.loadUrl(url, width, height, isClosable);
    }
    
    /**
     * Width and height are taken as pixel sizes for the web view; the new layout params carry no
     * ABOVE rule, so the web view stops being placed above the control bar, and these params and
     * the touch listener stay on the shared web view for later loads.
     */
    public void loadUrl(String url, int width, int height, boolean isClosable)
	{
    	show();     
    	modalAdWebView.setVerticalScrollBarEnabled(false);
    	modalAdWebView.setHorizontalScrollBarEnabled(false);
    	// Swallow move events so the fixed-size content cannot be scrolled
    	modalAdWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
    	modalAdWebView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    	modalAdWebView.loadUrl(url);
    	setContentView(rlContent);
    	this.isClosable = isClosable;
    	getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		this.updateCloseButtonState();
		this.updateControlBarState();
	}
    
    /**
     * Hosts an MRAID view instead of the browser layout: a fresh full-size container holds the
     * view plus a new close button whose click goes only to the custom dismiss listener.
     */
    public void setMraidContent(final View view, RelativeLayout.LayoutParams mraidViewParams)
    {
        final RelativeLayout viewContainer = new RelativeLayout(modalAdContext);
        viewContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
        createCloseButton();
        closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(customDismissListener != null)
				{
					customDismissListener.onDismissButtonClicked();
				}	
			}
		});
        
        ViewReplacer viewReplacer = new ViewReplacer();

        // The view, the new container and MATCH_PARENT by WRAP_CONTENT params from
        // createContainerLayoutParams are handed to ViewReplacer.
        viewReplacer.replace(view, viewContainer, modalAdContext, createContainerLayoutParams());
        // Added after the replacement so the close button is the last child and draws above the
        // MRAID content.
        viewContainer.addView(closeButton);
        // Posted, so the button's visibility is applied after show runs below, using the closable
        // flag as set at that time.
        updateCloseButtonState();
        setContentView(viewContainer);
        viewContainer.requestLayout();
        show();
    }
    
    private void updateControlBarState()
	{
		// Posted rather than run inline so it executes after the current call finishes and the
		// content view is attached.
		dialogHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(isControlBarVisible==true)
				{
					rlControlBar.setVisibility(View.VISIBLE);
					// Back and forward are refreshed whenever the bar becomes visible, so their
					// enabled state matches the current history.
					updateNavigationButtonState();
					rlControlBar.bringToFront();
				}
				else
				{
					// GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
					rlControlBar.setVisibility(View.GONE);
				}
			}
		});           
    }
    
    /**
     * Enables back and forward only when the web view has history in that direction; called after
     * navigation, page loads and bar display.
     */
    void updateNavigationButtonState()
    {
    	backButton.setEnabled(modalAdWebView.canGoBack());
    	forwardButton.setEnabled(modalAdWebView.canGoForward());    	
    }

    /**
     * Public so callers who change the closable flag through setClosable can apply it; the setter
     * alone changes no visibility.
     */
    public void updateCloseButtonState()
    {
    	dialogHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
		    	if (isClosable) 
		    	{
					closeButton.setVisibility(View.VISIBLE);
					closeButton.bringToFront();
		    	} 
		    	else 
		    	{
		            closeButton.setVisibility(View.INVISIBLE);
		        }
			}
		});
    }
    
    @SuppressWarnings("deprecation")
    private void createCloseButton()
	{
		// Replaces any earlier close button, so setMraidContent's call leaves the browser layout's
		// button detached from the field.
		closeButton = new ImageButton(modalAdContext);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH),IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH));
		// Pinned to the top-right corner; no vertical rule is set, so RelativeLayout places it at
		// the top.
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setBackgroundDrawable(new BitmapDrawable(modalAdContext.getResources(),ImageUtils.getImageBitMapData("modalClose")));
		closeButton.setVisibility(View.INVISIBLE);
	}
	
    @SuppressWarnings("deprecation")
    private void createControlBar()
    {
    	// The id lets the web view anchor ABOVE this bar.
    	rlControlBar = new RelativeLayout(modalAdContext);
		rlControlBar.setId(CONTROL_BAR_ID);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(modalAdContext, CONTROL_BAR_HEIGHT));
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		rlControlBar.setLayoutParams(rlParams);
		rlControlBar.setBackgroundDrawable(new BitmapDrawable(modalAdContext.getResources(),ImageUtils.getImageBitMapData("normalBrowserControlbarBackground")));
		rlControlBar.addView(createBackButton());
		rlControlBar.addView(createRefreshButton());
		rlControlBar.addView(createForwardButton());
		rlControlBar.addView(createProgressBar());
		rlControlBar.addView(createControlBarCloseButton());
		rlControlBar.addView(createMenuButton());
		// Starts invisible; updateControlBarState later switches it to VISIBLE or GONE.
		rlControlBar.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("deprecation")
    private ImageButton createBackButton()
	{
		backButton = new ImageButton(modalAdContext);
		backButton.setId(BUTTON_BACK);
		// Anchors the left end of the row; forward, refresh and the progress bar chain rightward
		// from it by id.
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		backButtonParams.setMargins(LAYOUT_PADDING_0, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		backButton.setLayoutParams(backButtonParams);
		// The selector supplies normal, pressed and disabled images, so setEnabled changes what
		// the user sees.
		backButton.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext, "normalBrowserBack", "pressedBrowserBack", "disabledBrowserBack"));
		return backButton;
	}	

    @SuppressWarnings("deprecation")
    private ImageButton createForwardButton()
	{
		forwardButton = new ImageButton(modalAdContext);
		forwardButton.setId(BUTTON_FORWARD);
		RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		forwardButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		forwardButtonParams.addRule(RelativeLayout.RIGHT_OF,BUTTON_BACK);
		forwardButton.setLayoutParams(forwardButtonParams);
		forwardButton.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext, "normalBrowserForward", "pressedBrowserForward", "disabledBrowserForward"));
		return forwardButton;
	}

    @SuppressWarnings("deprecation")
    private ImageButton createControlBarCloseButton()
	{
		controlBarCloseButton = new ImageButton(modalAdContext);
		controlBarCloseButton.setId(BUTTON_CONTROLBAR_CLOSE);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		closeButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);		
		// Anchors the right end of the row; the menu button is placed to its left.
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		controlBarCloseButton.setLayoutParams(closeButtonParams);
		controlBarCloseButton.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext, "normalBrowserClose", "pressedBrowserClose", "disabledBrowserClose"));
		return controlBarCloseButton;
	}

    @SuppressWarnings("deprecation")
    private ImageButton createMenuButton()
	{
		menuButton = new ImageButton(modalAdContext);
		menuButton.setId(BUTTON_MENU);
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		menuButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);

		menuButtonParams.addRule(RelativeLayout.LEFT_OF,BUTTON_CONTROLBAR_CLOSE);
		menuButton.setLayoutParams(menuButtonParams);
		menuButton.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext, "normalBrowserMenu", "pressedBrowserMenu", "disabledBrowserMenu"));
		return menuButton;
	}

    @SuppressWarnings("deprecation")
    private ImageButton createRefreshButton()
	{
		refreshButton = new ImageButton(modalAdContext);
		refreshButton.setId(BUTTON_REFRESH);
		RelativeLayout.LayoutParams refreshButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		refreshButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);		
		refreshButtonParams.addRule(RelativeLayout.RIGHT_OF,BUTTON_FORWARD);
		refreshButton.setLayoutParams(refreshButtonParams);
		refreshButton.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext, "normalBrowserRefresh", "pressedBrowserRefresh", "disabledBrowserRefresh"));
		return refreshButton;
	}
    
    @SuppressWarnings("deprecation")
    private ProgressBar createProgressBar()
	{
        // Shown during a page load and hidden when it finishes, via the web view client.
        progressBar = new ProgressBar(modalAdContext, null, android.R.attr.progressBarStyle);
        progressBar.setId(PROGRESS_BAR);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
        progressBarParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_10, LAYOUT_PADDING_10, LAYOUT_PADDING_10);    
        progressBarParams.addRule(RelativeLayout.RIGHT_OF,BUTTON_REFRESH);
        progressBar.setLayoutParams(progressBarParams);
        return progressBar;
	}
    
    private void registerEvents()
    {    	
    	// Only reports to the custom dismiss listener; with none set, pressing it does nothing.
    	closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(customDismissListener != null)
				{
					customDismissListener.onDismissButtonClicked();
				}	
			}
		});
    	
        backButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// Navigation runs through the handler and is checked again inside the post, so a
				// click when history changed meanwhile is ignored.
				dialogHandler.post(new Runnable()
				{
					public void run()
					{
						if(modalAdWebView.canGoBack())
				        {
				            modalAdWebView.goBack();                
				            updateNavigationButtonState();
				        }
					}
				});
			}
		});
        
        forwardButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				dialogHandler.post(new Runnable()
				{
					public void run()
					{
						if(modalAdWebView.canGoForward())
						{
							modalAdWebView.goForward();
							updateNavigationButtonState();
						}
					}
				});
			}
		});
        refreshButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				dialogHandler.post(new Runnable() 
				{
					public void run() 
					{
						// Refresh is disabled from page start to page finish, so this runs only
						// while no load is in progress.
						modalAdWebView.reload();
					}
				});
			}
		});
        
        menuButton.setOnClickListener(new View.OnClickListener() 
		{
        @SuppressWarnings("deprecation")
		@Override
			public void onClick(View v) 
			{
				// A new popup is built on every click; its list has one item, so position 0 is the
				// only case that acts.
				dialogHandler.post(new Runnable() 
				{
					public void run() 
					{
						LinearLayout layout = new LinearLayout(modalAdContext);

					    LinearLayout.LayoutParams lpParent = new LinearLayout.LayoutParams(
					            ViewGroup.LayoutParams.MATCH_PARENT,
					            ViewGroup.LayoutParams.WRAP_CONTENT);

					    layout.setLayoutParams(lpParent);
					    layout.setBackgroundColor(Color.GRAY);

					    ListView lv = new ListView(modalAdContext);
					    String [] values = {"open in browser"}; 
					    WSArrayAdapter adapter = new WSArrayAdapter(modalAdContext, android.R.layout.simple_list_item_1, values);
					    lv.setAdapter(adapter);   
					    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					    	
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) 
							{
								switch (position) 
								{
								case 0:
									dialogHandler.post(new Runnable() {
										
										@Override
										public void run() 
										{
											// Opens the page the web view currently shows in
											// another app through ACTION_VIEW, then asks the
											// dismiss listener to close this dialog.
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(modalAdWebView.getUrl()));
											modalAdContext.startActivity(intent);
											
											if(customDismissListener != null)
											{
												customDismissListener.onDismissButtonClicked();
											}	
										}
									});
									
									break;
	
								default:
									break;
								}
								
							}
					    });
					    layout.addView(lv);


						// The popup's top-left is set to the button's screen position raised by 60
						// pixels, with a fixed width of 350 pixels.
						int[] location = new int[2];
						menuButton.getLocationOnScreen(location);
						
						final PopupWindow popup = new PopupWindow(modalAdContext);
						popup.setContentView(layout);
						popup.setAnimationStyle(android.R.anim.slide_in_left);
						popup.setWidth(350);
						popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						// Focusable so the list receives touches and key input while the popup is
						// open.
						popup.setFocusable(true);
						popup.setBackgroundDrawable(new BitmapDrawable());
						popup.showAtLocation(menuButton, Gravity.NO_GRAVITY, location[0], location[1] - 60   );
					}
				});
			}
		});
        
        controlBarCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(customDismissListener != null)
				{
					customDismissListener.onDismissButtonClicked();
				}	
			}
		});
        
        // Replaces the dialog's default back handling: key-downs are consumed and a back key-up is
        // routed to the dismiss listener.
        this.setOnKeyListener(new OnKeyListener() 
        { 
        	@Override 
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{ 
        		if(event.getAction()==KeyEvent.ACTION_DOWN)
	        	{
	        		return true;
	        	}
				else if(keyCode== KeyEvent.KEYCODE_BACK)
				{
					if(customDismissListener != null)
					{
						customDismissListener.onDismissButtonClicked();
					}
				} 
				return true;
        	}
        });
    }
    
    @SuppressWarnings("deprecation")
    private void createWebView()
	{
		// JavaScript, DOM storage and geolocation are turned on, since pages loaded here run in
		// full rather than as static content.
		modalAdWebView = new WebView(modalAdContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Fills the space above the control bar until a sized loadUrl replaces these params.
		rlParams.addRule(RelativeLayout.ABOVE,CONTROL_BAR_ID);
		modalAdWebView.setLayoutParams(rlParams);
		modalAdWebView.getSettings().setDomStorageEnabled(true);
		modalAdWebView.getSettings().setJavaScriptEnabled(true);
		modalAdWebView.getSettings().setGeolocationEnabled(true);
		modalAdWebView.setWebChromeClient(new ModalWebChromeClient());
		modalAdWebView.setWebViewClient(new WebViewClient()
		        {
		    
		            // Every URL is handled here and true is always returned: web schemes reload
		            // inside the same view, so links keep browsing in the dialog.
		            public boolean shouldOverrideUrlLoading(WebView view, String url) 
		        	{
		        		Uri uri=Uri.parse(url);
		        		if (url.startsWith("http:") || url.startsWith("https:")) 
		        		{
		        			view.loadUrl(url);
		        		} 
		        		else 
		        		{
		        			Intent intent=new Intent(Intent.ACTION_VIEW, uri);
		        			intent.addCategory(Intent.CATEGORY_BROWSABLE);
		        			// Component and selector are cleared so the intent resolves by action,
		        			// data and category alone. If no app handles the scheme, the link is
		        			// ignored and the page stays.
		        			intent.setComponent(null);
		        			intent.setSelector(null);
		        			try {
		        				getContext().startActivity(intent);
		        			} catch (ActivityNotFoundException e) {
		        			}
		        		}

		               return true;
		            }
		            
		            @Override
		            public void onPageFinished(WebView view, String url) 
		        	{
		        		super.onPageFinished(view, url);                
		        		// Refresh comes back on and the spinner hides once a page finishes, and
		        		// the navigation buttons pick up the new history.
		        		refreshButton.setEnabled(true);
		        		progressBar.setVisibility(View.INVISIBLE);
		        		updateNavigationButtonState();
		        	}                   
		            
		            @Override
		            public void onPageStarted(WebView view, String url, Bitmap favicon) 
		        	{
		            	super.onPageStarted(view, url, favicon);
		            	// Refresh is blocked during loading, so reload cannot be triggered again
		            	// mid-load.
		            	refreshButton.setEnabled(false);
		                progressBar.setVisibility(View.VISIBLE);
		        	}
		        });
	}
    
	/********************************************************************
     * Getters/Setters
     ********************************************************************/
    
    public boolean isClosable() 
    {
        return isClosable;
    }

    /**
     * Takes effect on screen only after updateCloseButtonState or the next loadUrl.
     */
    public void setClosable(boolean isClosable) 
    {
        this.isClosable = isClosable;      
    }
    
    public boolean isControlBarVisible() 
	{
		return isControlBarVisible;
	}

	/**
	 * Applied at the next loadUrl, since the control bar update is private and only posted from
	 * there.
	 */
	public void setControlBarVisible(boolean isControlBarVisible)
	{
		this.isControlBarVisible = isControlBarVisible;
	}

	public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) 
    {
        this.modalViewEventListener = modalViewEventListener;
    }
    
    /********************************************************************
     * Private convenience methods
     ********************************************************************/
    
    private void publishModalViewShown() 
    {
    	// The shared ModalWindowManager hears about this modal only when it was not opened from
    	// MRAID; the event listener is told in both cases.
    	if(!isOpenedFromMraid)
    	{
    		ModalWindowManager.getInstance().onModalPresenting();
    	}
        if (modalViewEventListener != null) 
        {
            modalViewEventListener.onModalViewShown();
        }
    }
    
    private void publishModalViewDismissed() 
    {
    	if(!isOpenedFromMraid)
    	{
    		ModalWindowManager.getInstance().onModalDismissed();
    	}
        if (modalViewEventListener != null) 
        {
            modalViewEventListener.onModalViewDismissed();
        }
    }
    
    /**
     * MATCH_PARENT width with WRAP_CONTENT height, used for the container handed to ViewReplacer.
     */
    private ViewGroup.LayoutParams createContainerLayoutParams() 
    {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private RelativeLayout.LayoutParams createAdLayoutParameters() 
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        return layoutParams;
    }

    private RelativeLayout.LayoutParams createCloseLayoutParams() 
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        return layoutParams;
    }
    

    
    /********************************************************************
     * MRAID methods
     ********************************************************************/


    public void setCustomDismissListener(OnCustomDismissListener customDismissListener) 
    {
		this.customDismissListener = customDismissListener;
	}
    
    /**
     * With a custom listener, its onDismissing runs before the dialog closes and onDismiss after;
     * the shown-and-dismissed bookkeeping always runs last, on every call.
     */
    @Override
    public void dismiss() 
    {
		if(customDismissListener != null)
		{
			customDismissListener.onDismissing(this);
			super.dismiss();
			customDismissListener.onDismiss(this);	
		}
		else
		{
			super.dismiss();
		}
		this.publishModalViewDismissed();
	}


	/**
	 * Fills the caller's array with the web view's x and y on screen; it must hold at least two
	 * ints.
	 */
	public void getMraidModalWebViewLocation(int[] locationArray)
	{
		modalAdWebView.getLocationOnScreen(locationArray);
	}
	
	public WebView getModalAdWebView() 
	{
		return modalAdWebView;
	}

	/**
	 * Width and height read 0 until the web view has been laid out.
	 */
	public int getMraidModalWebViewWidth()
	{
		return modalAdWebView.getWidth();
	}
	
	public int getMraidModalWebViewHeight()
	{
		return modalAdWebView.getHeight();
	}

	public boolean isOpenedFromMraid() 
	{
		return isOpenedFromMraid;
	}

	public void setOpenedFromMraid(boolean isOpenedFromMraid) 
	{
		this.isOpenedFromMraid = isOpenedFromMraid;
	}
	
	/**
	 * Forces each list row's text view to 60 pixels high and full width; the null check skips rows
	 * whose text view has no layout params yet.
	 */
	private class WSArrayAdapter extends ArrayAdapter<String> {

	    public WSArrayAdapter(Context context, int textViewResourceId, String[] strings) {

	    	super(context, textViewResourceId, Arrays.asList(strings));
	          
	    }   

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        View view = super.getView(position, convertView, parent);

	        TextView tv = (TextView) view.findViewById(android.R.id.text1);              
	        ViewGroup.LayoutParams lp = tv.getLayoutParams();

	        if( lp != null )
	        {
	          lp.height = 60;
	          lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
	        }


	        return view;
	    }
	}
	
	/**
	 * Passes progress updates straight to the base client and adds no behaviour of its own.
	 */
	private class ModalWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView webView ,int newProgress) 
		{
			super.onProgressChanged(webView, newProgress);
		}
	}
	
	/**
	 * Tears the dialog down in an order that keeps stale callbacks away from released state.
	 */
	public void cleanUp()
	{
		// Drops every runnable still queued on the handler, so no posted button or navigation
		// update runs after cleanup.
		dialogHandler.removeCallbacksAndMessages(null);
		this.setOnDismissListener(null);
		// Listeners are cleared before dismiss below, so dismiss takes its plain branch and only
		// the ModalWindowManager notice, if any, is sent.
		customDismissListener = null;
		modalViewEventListener = null;
		if(modalAdWebView != null)
		{
			// Clients are detached before the blank load, so its page start and finish callbacks
			// no longer touch the buttons or progress bar.
			modalAdWebView.setWebViewClient(null);
			modalAdWebView.setWebChromeClient(null);
			modalAdWebView.loadUrl("about:blank");
		}
		this.dismiss();
	}

}
