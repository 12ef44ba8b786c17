/*
 * Turns animation names, matched without regard to case, into Android Animation objects from
 * AdAnimationsHolder and fills an AdAnimationObject with them. Callers first store expandDirection
 * and any string parameters (deltaY, fromYDelta, toYDelta) through setExpandDirection and
 * addAnimationParams. calculateAdAnimations then reads that shared map and direction, keeps an
 * existing expand animation and rebuilds the in and out ones on every call. getAnimation is the
 * single lookup used for all of them, and any unknown name yields the zero-length no-op from
 * AdAnimationsHolder.none.
 */
package com.bellemex.internal.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.entity.AdAnimationObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the in, out, expand and collapse animations for an ad, and maps animation names to
 * AdAnimationsHolder factories using a shared parameter map.
 */
public class AdAnimationController
{

  /**
   * Names accepted by getAnimation; the comparison ignores case, so "LEFT" and "left" give the
   * same animation.
   */
  public static final String ANIMATION_LEFT = "left";

  public static final String ANIMATION_LEFT_OUT = "leftOut";

  public static final String ANIMATION_RIGHT = "right";

  public static final String ANIMATION_RIGHT_OUT = "rightOut";

  public static final String ANIMATION_UP = "up";

  public static final String ANIMATION_UP_OUT = "upOut";

  public static final String ANIMATION_DOWN = "down";

  public static final String ANIMATION_DOWN_OUT = "downOut";

  public static final String ANIMATION_ZOOMIN = "zoomIn";

  public static final String ANIMATION_ZOOMOUT = "zoomOut";

  public static final String ANIMATION_ROTATEX = "rotateX";

  public static final String ANIMATION_ROTATEY = "rotateY";

  public static final String ANIMATION_FADEIN = "fadeIn";

  public static final String ANIMATION_FADEOUT = "fadeOut";

  public static final String ANIMATION_EXPAND_UP = "expandUp";

  public static final String ANIMATION_EXPAND_DOWN = "expandDown";
  
  public static final String ANIMATION_COLLAPSED_UP = "collapsedUp";

  public static final String ANIMATION_COLLAPSED_DOWN = "collapsedDown";
  
  public static final String ANIMATION_VERTICAL_SLIDE = "verticalSlide";
  
  /**
   * Stored by calculateAdAnimations and exposed by the getter; the animations built here do not
   * read it.
   */
  private AdInfo currentAdInfo;

  /**
   * Must be set before calculateAdAnimations runs on an object with no expand animation, since its
   * toString is dereferenced there; that text is matched against the names above.
   */
  private AnimationDirection expandDirection;

  /**
   * The object last passed to calculateAdAnimations; calculateExpandAnimation writes into it, so
   * it must be assigned first.
   */
  private AdAnimationObject adAnimation;

  /**
   * Shared parameters for every getAnimation call from this controller; values must be Strings
   * holding integers, since they are cast and parsed.
   */
  private Map<String, Object> animationParams = new HashMap<String, Object>();

  /**
   * Always sets a 300 ms fade-in and fade-out on the passed object, replacing any earlier in and
   * out animations. The expand and collapse animations are built only when no expand animation is
   * set yet.
   */
  public AdAnimationObject calculateAdAnimations(AdAnimationObject adAnimationObject,
          AdInfo recentAdInfo)
  {
    this.adAnimation = adAnimationObject;
    this.currentAdInfo = recentAdInfo;

    // AnimationSet(true) makes its children share the set's interpolator; here the set holds just
    // the fade.
    AnimationSet inAnimation = new AnimationSet(true);
    inAnimation.addAnimation(getAnimation(ANIMATION_FADEIN, animationParams));

    AnimationSet outAnimation = new AnimationSet(true);
    outAnimation.addAnimation(getAnimation(ANIMATION_FADEOUT, animationParams));

    // An expand animation already on the object is kept, so the expand and collapse pair is
    // computed at most once per object, and the collapse animation is left untouched as well.
    if (adAnimation.getExpandAnimation() == null)
    {
      calculateExpandAnimation();
    }
    adAnimation.setInAnimation(inAnimation);
    adAnimation.setOutAnimation(outAnimation);
    return adAnimation;
  }

  /**
   * Builds expand from expandDirection's text and collapse from its opposite; for example
   * "expandDown" gives expandDown() and collapseUp(), while a direction matching no expand name
   * gives "" and so none() for collapse.
   */
  private void calculateExpandAnimation()
  {
    adAnimation.setExpandAnimation(getAnimation(expandDirection.toString(),
            animationParams));
    adAnimation.setCollapseAnimation(getAnimation(getCollapsedDirections(expandDirection.toString()),
            animationParams));
  }

  /**
   * Puts a value under the exact key given; lookups later ignore case, so keys differing only by
   * case both stay stored and which one findValue returns depends on HashMap iteration order.
   */
  public void addAnimationParams(String animKey, Object animValue)
  {
    if (animationParams == null)
    {
      animationParams = new HashMap<String, Object>();
    }
    animationParams.put(animKey, animValue);
  }

  /**
   * Tests the names in a fixed order and returns a fresh Animation from AdAnimationsHolder on each
   * call; a null name throws NullPointerException.
   */
  public Animation getAnimation(String animationName, Map<?, ?> animationParams)
  {
    Animation returnValueAnim = null;

    if (animationName.equalsIgnoreCase(ANIMATION_LEFT))
    {
      returnValueAnim = AdAnimationsHolder.leftIn();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_LEFT_OUT))
    {
      returnValueAnim = AdAnimationsHolder.leftOut();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT))
    {
      returnValueAnim = AdAnimationsHolder.rightIn();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT_OUT))
    {
      returnValueAnim = AdAnimationsHolder.rightOut();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_UP))
    {
      // A missing deltaY means 0; a present one must be a String of an integer, otherwise a
      // ClassCastException or NumberFormatException is thrown. For example, deltaY "120" gives
      // bottomToUp(120).
      Object deltaY = findValue(animationParams, "deltaY");
      returnValueAnim = AdAnimationsHolder.bottomToUp(deltaY == null ? 0 : Integer
              .parseInt((String) deltaY));
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_UP_OUT))
    {
      Object deltaY = findValue(animationParams, "deltaY");
      returnValueAnim = AdAnimationsHolder.upToUp(deltaY == null ? 0 : Integer
              .parseInt((String) deltaY));
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_DOWN))
    {
      Object deltaY = findValue(animationParams, "deltaY");
      returnValueAnim = AdAnimationsHolder.upToBottom(deltaY == null ? 0 : Integer
              .parseInt((String) deltaY));
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_DOWN_OUT))
    {
      Object deltaY = findValue(animationParams, "deltaY");
      returnValueAnim = AdAnimationsHolder.bottomToBottom(deltaY == null ? 0 : Integer
              .parseInt((String) deltaY));
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_ZOOMIN))
    {
      returnValueAnim = AdAnimationsHolder.zoomIn();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_ZOOMOUT))
    {
      returnValueAnim = AdAnimationsHolder.zoomOut();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_ROTATEX))
    {
      returnValueAnim = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.XDirection);
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_ROTATEY))
    {
      returnValueAnim = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.YDirection);
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_FADEIN))
    {
      returnValueAnim = AdAnimationsHolder.fadeIn();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_FADEOUT))
    {
      returnValueAnim = AdAnimationsHolder.fadeOut();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
    {
      returnValueAnim = AdAnimationsHolder.expandDown();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_UP))
    {
      returnValueAnim = AdAnimationsHolder.expandUp();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_COLLAPSED_DOWN))
    {
      returnValueAnim = AdAnimationsHolder.collapseDown();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_COLLAPSED_UP))
    {
      returnValueAnim = AdAnimationsHolder.collapseUp();
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_VERTICAL_SLIDE))
    {
    	// Both deltas default to 0 when absent, so with neither set the slide spans 0 to 0 pixels;
    	// with "-50" and "0" the view moves 50 pixels down into place.
    	Object fromYDelta = null, toYDelta = null;
    	fromYDelta = findValue(animationParams, "fromYDelta");
    	toYDelta = findValue(animationParams, "toYDelta");
    	returnValueAnim = AdAnimationsHolder.verticalSlide(fromYDelta == null ? 0 : Integer.parseInt((String) fromYDelta), toYDelta == null ? 0 : Integer.parseInt((String) toYDelta));
    }
    else
    {
      // An empty name, as from getCollapsedDirections, lands here.
      returnValueAnim = AdAnimationsHolder.none();
    }
    return returnValueAnim;

  }

  /**
   * Linear, case-insensitive key search returning the first matching value or null; every key must
   * be a String or the cast throws.
   */
  private Object findValue(Map<?, ?> animationParams, String name)
  {
    Object returnValue = null;
    for (Map.Entry<?, ?> entry : animationParams.entrySet())
    {
      String key = (String) entry.getKey();
      if (name.equalsIgnoreCase(key))
      {
        returnValue = entry.getValue();
        break;
      }
    }
    return returnValue;
  }

  /**
   * Maps the in-name for left, right, up or down to its out-name and returns any other name
   * unchanged; for example, "Up" gives "upOut".
   */
  @SuppressWarnings("unused")
  private String getAlternativeAnimation(String animationName)
  {
    String returnValue = "";

    if (animationName.equalsIgnoreCase(ANIMATION_LEFT))
    {
      returnValue = ANIMATION_LEFT_OUT;
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT))
    {
      returnValue = ANIMATION_RIGHT_OUT;
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_UP))
    {
      returnValue = ANIMATION_UP_OUT;
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_DOWN))
    {
      returnValue = ANIMATION_DOWN_OUT;
    }
    else
    {
      returnValue = animationName;
    }
    return returnValue;
  }

  /**
   * Returns the collapse name opposite an expand name, or "" for anything else.
   */
  private String getCollapsedDirections(String animationName)
  {
    String returnValue = "";
    if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
    {
      returnValue = ANIMATION_COLLAPSED_UP;
    }
    else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_UP))
    {
      returnValue = ANIMATION_COLLAPSED_DOWN;
    }
    return returnValue;
  }

  public AdInfo getCurrentAdInfo()
  {
    return currentAdInfo;
  }

  public void setCurrentAdInfo(AdInfo currentAdInfo)
  {
    this.currentAdInfo = currentAdInfo;
  }

  public AnimationDirection getExpandDirection()
  {
    return expandDirection;
  }

  public void setExpandDirection(AnimationDirection expandDirection)
  {
    this.expandDirection = expandDirection;
  }
}
