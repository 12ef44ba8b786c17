/*
 * Moves a view from its current parent into another RelativeLayout and leaves a bitmap snapshot of
 * it behind, so the old spot still shows the view's image. Each snapshot is an ImageView tagged
 * "tmpBufferImage". replace removes earlier snapshots from the origin before it adds a new one,
 * and hideTmpBufferImage and showTmpBufferImage switch snapshots on and off by the same tag.
 * restore moves the view again without touching any snapshot, and both replace and restore do
 * nothing when the view has no parent.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ViewReplacer {
	
	public void replace(View viewForRemove, RelativeLayout destinationContainer, Context context, ViewGroup.LayoutParams destinationContainerLayoutParams){
		
		ViewGroup originContainer = (ViewGroup) viewForRemove.getParent();		
		
		if (originContainer != null) {

			for (int i = 0; i < originContainer.getChildCount(); i++) {
				// Clears snapshots left by an earlier replace into the same origin, so repeated
				// calls do not stack images.
				if (originContainer.getChildAt(i).getTag() == "tmpBufferImage") {
					ImageView oldBufferImageView = (ImageView) originContainer.getChildAt(i);
					originContainer.removeView(oldBufferImageView);
				}
			}
			

			DisplayMetrics displaymetrics = getDeviceDisplayMetrics(context);
			
			// A view not laid out yet has a zero width or height, which createBitmap refuses; its
			// snapshot is one empty pixel then.
			int bufferBitmapWidth = Math.max(1, viewForRemove.getWidth());
			int bufferBitmapHeight = Math.max(1, viewForRemove.getHeight());
			
			// The snapshot is clamped to the screen, e.g. a 2000x800 view on a 1080-pixel-wide
			// screen gives 1080x800.
			if(bufferBitmapWidth > displaymetrics.widthPixels) {
		           bufferBitmapWidth = displaymetrics.widthPixels;
			}			
			
			if(bufferBitmapHeight > displaymetrics.heightPixels) {
				bufferBitmapHeight = displaymetrics.heightPixels;
			}
			
			// Drawing is clipped to the bitmap, so a view clamped from 2000 to 1080 pixels wide
			// loses everything past its first 1080 columns.
			Bitmap tmpBuffer = Bitmap.createBitmap(bufferBitmapWidth, bufferBitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(tmpBuffer);
			viewForRemove.draw(c);

			Bitmap tmpBufferBitmap = Bitmap.createBitmap(tmpBuffer);
			ImageView tmpBufferImageView = new ImageView(context);
			tmpBufferImageView.setTag("tmpBufferImage");
			tmpBufferImageView.setImageBitmap(tmpBufferBitmap);

			// The snapshot is added before the view is removed, so the origin is not left empty
			// between the two steps.
			viewForRemove.setVisibility(View.GONE);
			originContainer.addView(tmpBufferImageView);
			originContainer.removeView(viewForRemove);
			originContainer.requestLayout();

			// The view keeps the layout params it already carries. It must already be detached
			// above, because adding a view that still has a parent throws.
			destinationContainer.addView(viewForRemove);
			viewForRemove.setVisibility(View.VISIBLE);
			destinationContainer.requestLayout();
		}
	}
	
	public void restore(View viewForRemove, RelativeLayout destinationContainer, Context context, ViewGroup.LayoutParams destinationContainerLayoutParams){
		
		ViewGroup originContainer = (ViewGroup) viewForRemove.getParent();
		
		if (originContainer != null) {
			// Removal must come first for the same reason: a view cannot be added while it still
			// has a parent.
			originContainer.removeView(viewForRemove);
			destinationContainer.addView(viewForRemove);
		}
	}
	
	public void hideTmpBufferImage(ViewGroup originContainer){
		// INVISIBLE hides the snapshot but keeps its space in the layout, unlike GONE.
		for (int i = 0; i < originContainer.getChildCount(); i++) {
			if (originContainer.getChildAt(i).getTag() == "tmpBufferImage") {
				ImageView tmpBufferImageView = (ImageView) originContainer.getChildAt(i);
				tmpBufferImageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void showTmpBufferImage(ViewGroup originContainer){
		for (int i = 0; i < originContainer.getChildCount(); i++) {
			if (originContainer.getChildAt(i).getTag() == "tmpBufferImage") {
				ImageView tmpBufferImageView = (ImageView) originContainer.getChildAt(i);
				tmpBufferImageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private DisplayMetrics getDeviceDisplayMetrics(Context context) {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Only the pixel width and height of the default display are used, to bound the snapshot
		// size in replace.
		wm.getDefaultDisplay().getMetrics(displaymetrics);

		return displaymetrics;
	}
	

}
