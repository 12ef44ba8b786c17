/*
 * Builds the player's control views in code rather than from XML: a header bar with close controls
 * and a provider icon and label, a footer holding a thin CustomProgressBar strip above a control
 * bar, and a separate play button and buffering spinner. Each call creates new views and keeps no
 * state. Callers find the pieces again through the public ID constants, and a RIGHT_OF rule in the
 * header also depends on one of them. The header, play button and spinner carry
 * FrameLayout.LayoutParams with gravity, and the footer's root does too, so all of them must be
 * added to a FrameLayout to be placed as intended.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

/**
 * Every header or footer built here reuses the same fixed IDs, so two copies inside one parent
 * would share IDs, and an ID lookup would return only one of them.
 */
public class VideoLayoutCreator {

	
	/**
	 * These IDs are set on views by hand. They must stay distinct from each other and from any
	 * other IDs in the same view tree.
	 */
	public static final int PLAY_BUTTON_ID = 2344651;
	public static final int CLOSE_BUTTON_ID = 2344652;
	public static final int CLOSE_TEXT_ID = 24344652;
	public static final int PROGRESS_TEXT = 2344653;
	public static final int EXPAND_BUTTON  = 2344655;
	
	public static final int RELATIVE_BOTTOM_ID = 2344656;
	public static final int RELATIVE_TOP_ID = 2344658;
	public static final int RELATIVE_BOTTOM_MASTER_ID = 2344659;
	
	public static final int SEEKBAR_ID = 2344657;
	
	public static final int PROVIDER_ICON_ID= 234465347;
	public static final int PROVIDER_TEXT_ID= 234465348;
	public static final int PROGRESS_SPINNER_ID= 234465349;

	/**
	 * Sizes in dp, each passed through IOUtils.getDpToPix before use. 44 sets the height of both
	 * bars and also of the play button, spinner, close button and expand button.
	 */
	private static final int DEFAULT_CONTROL_BAR_HEIGHT= 44;
	private static final int DEFAULT_SEEKBAR_HEIGHT= 5;

	/**
	 * DEFAUL_MARGIN_20 is used both as a margin and as the width of the close and expand images.
	 */
	private static final int DEFAULT_BUTTON_WIDTH= 60;
	private static final int DEFAUL_MARGIN_20= 20;
	private static final int DEFAUL_MARGIN_10= 10;
	private static final int DEFAUL_MARGIN_0= 0;
	/**
	 * The text size is applied in sp units, so it also follows the user's font scale.
	 */
	private static final int DEFAULT_TEXT_SIZE= 16;

	@SuppressWarnings("deprecation")
	RelativeLayout createHeaderLayout(Context context) {
    	RelativeLayout rlVideoHeader = new RelativeLayout(context);
        // The bar fills the parent's width, is 44 dp tall, and sits at the top of a FrameLayout
        // through gravity.
        FrameLayout.LayoutParams rlVideoHeaderParams = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT)));
        rlVideoHeaderParams.gravity =  Gravity.TOP;
        rlVideoHeader.setLayoutParams(rlVideoHeaderParams);
        rlVideoHeader.setBackground(new BitmapDrawable(context.getResources(), ImageUtils.getImageBitMapData("newtopbaricon")));
        rlVideoHeader.addView(createCloseButton(context));
        rlVideoHeader.addView(createCloseText(context));
        
        // The icon must carry PROVIDER_ICON_ID before createProviderText reads image.getId() for
        // its RIGHT_OF rule. Otherwise the label would have no valid anchor.
        ImageView image= createProviderIcon(context); 
        image.setId(PROVIDER_ICON_ID);
        rlVideoHeader.addView(image);
        
        // Setting the ID after the children are added has no effect on their placement.
        rlVideoHeader.setId(RELATIVE_TOP_ID);
        rlVideoHeader.addView(createProviderText(context,image));
		return rlVideoHeader;
	}

	@SuppressWarnings("deprecation")
	LinearLayout createFooterLayout(Context context) {

		LinearLayout rlVideoFooter = new LinearLayout(context);
		// With WRAP_CONTENT the footer's height is the sum of its children, 5 dp for the seekbar
		// plus 44 dp for the bar, so 49 dp, anchored to the bottom.
		FrameLayout.LayoutParams rlVideoFooterParams = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (ViewGroup.LayoutParams.WRAP_CONTENT));
		rlVideoFooterParams.gravity =  Gravity.BOTTOM;
		rlVideoFooter.setLayoutParams(rlVideoFooterParams);  
		// Children stack in the order they are added.
		rlVideoFooter.setOrientation(LinearLayout.VERTICAL);
		rlVideoFooter.setId(RELATIVE_BOTTOM_MASTER_ID);
		// The inner bar uses LinearLayout.LayoutParams because its parent is the vertical
		// LinearLayout.
		RelativeLayout lowerRelative  = new RelativeLayout(context);
		LinearLayout.LayoutParams lowerRelativeParams = new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT)));
		lowerRelative.setLayoutParams(lowerRelativeParams);
		lowerRelative.setId(RELATIVE_BOTTOM_ID);
		lowerRelative.setBackground(new BitmapDrawable(context.getResources(), ImageUtils.getImageBitMapData("newbottombaricon")));
		// The time text aligns left and the expand button aligns right. The spinner holder spans
		// the full width and is added last, so it draws above both.
		lowerRelative.addView(createProgressText(context));
		lowerRelative.addView(createMaximizeButton(context));
		 
		// add Progressbar holder
		lowerRelative.addView(creatProgressBarHolder(context));
		 
		//seekbar added. 
		rlVideoFooter.addView(createSeekbar(context));
		rlVideoFooter.addView(lowerRelative);
		return rlVideoFooter;
		
	}
	/**
	 * Its LinearLayout.LayoutParams assume a LinearLayout parent, as in createFooterLayout.
	 */
	public CustomProgressBar createSeekbar(Context context) {
		
		CustomProgressBar progress  = new CustomProgressBar(context);
		LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (IOUtils.getDpToPix(context, DEFAULT_SEEKBAR_HEIGHT)));
		progress.setLayoutParams(seekbarParams);
		progress.setId(SEEKBAR_ID);
		return progress;
		
	}

	

	public ImageView createPlayButton(Context context) {
		ImageView playButton = new ImageView(context);
		playButton.setId(PLAY_BUTTON_ID);

        // It is 60 by 44 dp and centered in a FrameLayout parent.
        FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
        playButtonParams.gravity =Gravity.CENTER;
        
        playButton.setLayoutParams(playButtonParams);
        playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
		return playButton;
	}
	
	/**
	 * The spinner is the same 60 by 44 dp size and uses the same centered gravity as the play
	 * button, so the two occupy one spot. Callers can then show one and hide the other.
	 */
	public ProgressBar createBufferLoading(Context context) {
		ProgressBar progressBar = new ProgressBar(context);

        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
        spinnerParams.gravity =Gravity.CENTER;
        progressBar.setId(PROGRESS_SPINNER_ID);
        // The SRC_IN filter keeps the spinner's shape but paints it white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setLayoutParams(spinnerParams); 
		return progressBar;
	}

  @SuppressWarnings("deprecation")
private RelativeLayout creatProgressBarHolder(Context context) {
		// A transparent, full-width wrapper with no position rules, so it starts at the top-left
		// of the bar. Its only job is to center the spinner inside it.
		RelativeLayout rlProgressbar= new RelativeLayout(context);
		RelativeLayout.LayoutParams rlProgressbarParams  = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (ViewGroup.LayoutParams.WRAP_CONTENT));
		rlProgressbar.setLayoutParams(rlProgressbarParams);
		rlProgressbar.setBackgroundColor(Color.TRANSPARENT);
		rlProgressbar.addView(createProgressBar(context));
		return rlProgressbar;
	}

private ProgressBar createProgressBar(Context context) {
	   // Starts INVISIBLE, not GONE, so it still takes part in layout, and showing it later does
	   // not shift other views.
	   ProgressBar progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyle);
       RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT), (ViewGroup.LayoutParams.WRAP_CONTENT));
       progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
       progressBar.setLayoutParams(progressBarParams);
       progressBar.setVisibility(View.INVISIBLE);
       return progressBar;
	}

@SuppressWarnings("deprecation")
private ImageView createCloseButton(Context context) {
        ImageView closeButton = new ImageView(context);
        // The image is 20 dp wide with a 20 dp right margin, so it occupies the band from 20 to 40
        // dp in from the right edge.
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), IOUtils.getDpToPix(context,DEFAULT_CONTROL_BAR_HEIGHT));
        closeButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setId(CLOSE_BUTTON_ID);
        closeButton.setImageBitmap(ImageUtils.getImageBitMapData("newcloseicon"));
        closeButton.setVisibility(View.VISIBLE);
		return closeButton;
	}

private TextView createCloseText(Context context) {
    TextView closeText = new TextView(context);
    // The label gets no text here, so the caller fills it in through CLOSE_TEXT_ID. MATCH_PARENT
    // height combined with CENTER_VERTICAL gravity centers the text across the full bar height.
    RelativeLayout.LayoutParams closeTextParams = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT), (ViewGroup.LayoutParams.MATCH_PARENT));
    closeTextParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0,IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0);
	// It is right-aligned like the close button and added after it, so where the two overlap the
	// text draws on top.
	closeTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    closeTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    closeText.setLayoutParams(closeTextParams);
    closeText.setGravity(Gravity.CENTER_VERTICAL);
    closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
	closeText.setTextColor(Color.WHITE);
	closeText.setTypeface(null, Typeface.BOLD);
	closeText.setId(CLOSE_TEXT_ID);
	return closeText;
}

private ImageView createMaximizeButton(Context context) {
	   ImageView maximizeButton = new ImageView(context);
	    // The same 20 by 44 dp size and right-side rules as the close button, but placed in the
	    // footer bar.
	    RelativeLayout.LayoutParams maximizeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
        maximizeButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0);

	    maximizeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	    maximizeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    maximizeButton.setLayoutParams(maximizeButtonParams);
	    maximizeButton.setId(EXPAND_BUTTON);
	    maximizeButton.setImageBitmap(ImageUtils.getImageBitMapData("newexpandicon"));
	    return maximizeButton;
	}

private TextView createProgressText(Context context) {
    TextView progressText = new TextView(context);
    RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT), (ViewGroup.LayoutParams.MATCH_PARENT));
    // A 20 dp left margin keeps the time clear of the bar's left edge.
    progressTextParams.setMargins(IOUtils.getDpToPix(context,DEFAUL_MARGIN_20), DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
	progressTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	progressTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    progressText.setLayoutParams(progressTextParams);
    // "0:00" is only the starting text. The caller updates it through PROGRESS_TEXT.
    progressText.setText("0:00");
    progressText.setGravity(Gravity.CENTER_VERTICAL);
    progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP,DEFAULT_TEXT_SIZE);
	progressText.setTextColor(Color.WHITE);
	progressText.setTypeface(null, Typeface.BOLD);
	progressText.setId(PROGRESS_TEXT);
	return progressText;
}

private ImageView createProviderIcon(Context context) {
    ImageView providerIcon = new ImageView(context);
    // A fixed 22 by 22 dp square, vertically centered, 20 dp in from the left. No image is set
    // here, so the caller supplies one.
    RelativeLayout.LayoutParams providerIconParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(context, 22), IOUtils.getDpToPix(context,22));
    providerIconParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
	providerIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    providerIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    providerIcon.setLayoutParams(providerIconParams);
    providerIcon.setId(PROVIDER_ICON_ID);
    providerIcon.setVisibility(View.VISIBLE);
	return providerIcon;
}

private TextView createProviderText(Context context, ImageView image) {
    TextView providerText = new TextView(context);
    RelativeLayout.LayoutParams providerTextParams = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT), (ViewGroup.LayoutParams.MATCH_PARENT));
    // The 10 dp left margin is the gap between the icon's right edge and the label.
    providerTextParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_10), DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
	providerTextParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
    providerText.setLayoutParams(providerTextParams);
    providerText.setId(PROVIDER_TEXT_ID);
    // OR-ing in UNDERLINE_TEXT_FLAG keeps the paint flags already present and adds underlining.
    providerText.setPaintFlags(providerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    providerText.setGravity(Gravity.CENTER_VERTICAL);
    // 17 sp is set directly here, one step larger than DEFAULT_TEXT_SIZE.
    providerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
	providerText.setTextColor(Color.WHITE);
	return providerText;
 
}
}
