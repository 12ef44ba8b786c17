/*
 * Three directions. Renaming a constant changes the animation name it picks.
 */
package com.bellemex.adspace.models;

/**
 * The direction an ad expands or collapses in; FULLSCREEN for MRAID ads that take the screen.
 * AdAnimationController uses the constant's name as an animation name.
 */
public enum AnimationDirection
{
	UP,
	DOWN,
	FULLSCREEN
}
