/*
 * Static factories that each build a new Android Animation, mostly TranslateAnimation slides
 * measured in the view's own width or height, plus fades, scales and a 3D rotation.
 * AdAnimationController picks among them by name and passes pixel offsets to the ones taking an
 * int. Several set fillAfter so the final transform stays applied after the animation ends; on
 * Android this moves only the drawing, not the view's layout bounds or touch area. Each call
 * returns a new object, so callers can start them on different views without sharing state.
 */
package com.bellemex.internal.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Some generic animations that are often used in Ad's, provided as static
 * factory methods.
 */

public class AdAnimationsHolder
{

  /**
   * Private constructor; only the static factories are used.
   */
  private AdAnimationsHolder()
  {
  }

  private static final long DEFAULT_START_OFFSET = 250;

  /**
   * Durations in milliseconds; each name carries its own value.
   */
  private static final long ANIMATION_DURATION_5000 = 5000;

  private static final long ANIMATION_DURATION_1250 = 1250;

  private static final long ANIMATION_DURATION_1000 = 1000;

  private static final long ANIMATION_DURATION_500 = 500;

  private static final long ANIMATION_DURATION_300 = 300;
  
  

  /**
   * Alpha 1 to 1 over 0 ms: the view stays fully visible and nothing changes. This is the
   * controller's fallback for unknown names.
   */
  public static Animation none()
  {
    Animation anim = new AlphaAnimation(1.0f, 1.0f);
    anim.setDuration(0);
    return anim;
  }

  /**
   * Opacity 0 to 1 over 300 ms; fadeOut is the reverse.
   */
  public static Animation fadeIn()
  {
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(ANIMATION_DURATION_300);
    return anim;
  }

  public static Animation fadeOut()
  {
    Animation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(ANIMATION_DURATION_300);
    return anim;
  }

  /**
   * Runs a rotation and a slide together in one set sharing an interpolator. The rotation about
   * the given axis starts after 200 ms and lasts 800 ms, so it ends at 1000 ms, the same moment
   * the slide in from one own width to the left finishes.
   */
  public static Animation rotateIn(Rotate3dAnimation.ReferenceAxis referenceAxis)
  {
    AnimationSet set = new AnimationSet(true);
    
    Animation rotate = new Rotate3dAnimation(0, -360f, 320, 50, 0.0f, true, referenceAxis);
    rotate.setDuration(800L);
    rotate.setStartOffset(200);
    rotate.setRepeatCount(0);
    set.addAnimation(rotate);

    Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    translate.setDuration(ANIMATION_DURATION_1000);
    set.addAnimation(translate);

    return set;
  }

  /**
   * Slides from rest up by the view's own height over 5000 ms, with no rotation; rotateDown does
   * the same downwards.
   */
  public static Animation rotateOut()
  {

    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
    animation.setDuration(ANIMATION_DURATION_5000);
    return animation;
  }

  public static Animation rotateDown()
  {

    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
    animation.setDuration(ANIMATION_DURATION_5000);
    return animation;
  }

  /**
   * RELATIVE_TO_SELF 1.0 is one full height of the view, so this slides from rest down by its
   * height over 1000 ms, and fillAfter leaves it there.
   */
  public static Animation slideDownToBottom()
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);
    return animation;

  }

  /**
   * Starts one height above and ends at rest; slideUpFromBottom starts one height below, and
   * slideUpToTop leaves upward by one height.
   */
  public static Animation slideDownFromTop()
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);
    return animation;

  }

  public static Animation slideUpFromBottom()
  {

    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);
    return animation;

  }

  public static Animation slideUpToTop()
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);
    return animation;

  }

  /**
   * Horizontal slide from one own width left of rest into place in 1000 ms, wrapped in a one-child
   * set; leftOut, rightIn and rightOut are the same with the start and end widths changed.
   */
  public static Animation leftIn()
  {
    AnimationSet set = new AnimationSet(true);
    Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    translate.setDuration(ANIMATION_DURATION_1000);
    set.addAnimation(translate);
    return set;
  }

  public static Animation leftOut()
  {
    AnimationSet set = new AnimationSet(true);
    Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    translate.setDuration(ANIMATION_DURATION_1000);
    set.addAnimation(translate);
    return set;
  }

  public static Animation rightIn()
  {
    AnimationSet set = new AnimationSet(true);
    Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    translate.setDuration(ANIMATION_DURATION_1000);
    set.addAnimation(translate);
    return set;
  }

  public static Animation rightOut()
  {
    AnimationSet set = new AnimationSet(true);
    Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    translate.setDuration(ANIMATION_DURATION_1000);
    set.addAnimation(translate);
    return set;
  }

  /**
   * Comes up from one own height below into place over 1250 ms; expandDown comes down from one
   * height above.
   */
  public static Animation expandUp()
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

    animation.setDuration(ANIMATION_DURATION_1250);
    animation.setFillAfter(true);

    return animation;
  }

  public static Animation expandDown()
  {

    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

    animation.setDuration(ANIMATION_DURATION_1250);
    animation.setFillAfter(true);

    return animation;
  }

  /**
   * Translate of zero in every direction with no duration set, held by fillAfter, so the view does
   * not move; collapseUp is identical.
   */
  public static Animation collapseDown()
  {

    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

    animation.setFillAfter(true);

    return animation;
  }

  public static Animation collapseUp()
  {

    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

    animation.setFillAfter(true);

    return animation;
  }

  /**
   * Scales from nothing to full size about the view's centre, the pivots being half its width and
   * height, over 1000 ms; zoomOut reverses it.
   */
  public static Animation zoomIn()
  {
    Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    animation.setDuration(ANIMATION_DURATION_1000);
    return animation;
  }

  public static Animation zoomOut()
  {
    Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    animation.setDuration(ANIMATION_DURATION_1000);
    return animation;
  }

  /**
   * The starting Y is in ABSOLUTE pixels while the end is relative, so the view starts valueY
   * pixels lower and slides to rest; for example, 120 starts 120 px below, and 0 gives no
   * movement.
   */
  public static Animation bottomToUp(int valueY)
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.ABSOLUTE, valueY,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);

    return animation;
  }

  /**
   * Slides from rest up by one own height over 1000 ms; the start is 0 pixels.
   */
  public static Animation upToUp(int valueY)
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);

    return animation;
  }

  /**
   * Ends valueY pixels below rest and stays there by fillAfter; for example, 80 finishes 80 px
   * down, and a negative value ends above. bottomToBottom builds the same translation.
   */
  public static Animation upToBottom(int valueY)
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.ABSOLUTE, valueY);

    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);

    return animation;
  }

  public static Animation bottomToBottom(int valueY)
  {
    Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        TranslateAnimation.ABSOLUTE, valueY);

    animation.setDuration(ANIMATION_DURATION_1000);
    animation.setFillAfter(true);

    return animation;
  }
  
  /**
   * Every value is in absolute pixels and X stays at 0, so only Y moves, from fromYDelta to
   * toYDelta in 500 ms; for example, (0, -40) lifts the view 40 px and holds it there.
   */
  public static Animation verticalSlide(int fromYDelta, int toYDelta)
  {
	  Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, fromYDelta, Animation.ABSOLUTE, toYDelta);
	  animation.setDuration(ANIMATION_DURATION_500);
	  animation.setFillAfter(true);
	  return animation;
  }
}
