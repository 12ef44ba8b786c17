/*
 * Mutable holder for an ad's width, height and integer scaling factor, in both a default and an
 * expanded state. Every value starts at 0 until its setter is called. Nothing here checks that
 * widths or heights are positive or that expanded sizes exceed default ones, so callers must treat
 * 0 as "not set".
 */
package com.bellemex.internal.entity;

/**
 * Represents an Ad's dimensions objects, containing the container's data.
 * 
 */
public class AdDimensionObject {

	public static final int WIDTH_INDEX = 0;
	public static final int HEIGHT_INDEX = 1;
	public static final int SCALE_INDEX = 2;

	private int defaultAdWidth;
	private int defaultAdHeight;
	private int expandedAdWidth;
	private int expandedAdHeight;
	/**
	 * Scaling factors are whole numbers, so a fractional scale can't be stored here.
	 */
	private int defaultScalingFactor;
	private int expandedScalingFactor;

	/*
	 * return the dimension of default ad
	 */

	public int getDefaultAdWidth() {
		return this.defaultAdWidth;
	}

	public void setDefaultAdWidth(int adWidth) {
		this.defaultAdWidth = adWidth;
	}

	public int getDefaultAdHeight() {
		return this.defaultAdHeight;
	}

	public void setDefaultAdHeight(int adHeight) {
		this.defaultAdHeight = adHeight;
	}

	public int getExpandedAdHeight() {
		return this.expandedAdHeight;
	}

	public void setExpandedAdHeight(int adHeight) {
		this.expandedAdHeight = adHeight;
	}

	public int getExpandedAdWidth() {
		return this.expandedAdWidth;
	}

	public void setExpandedAdWidth(int adWidth) {
		this.expandedAdWidth = adWidth;
	}

	public int getDefaultScalingFactor() {
		return this.defaultScalingFactor;
	}

	public void setDefaultScalingFactor(int adScalingFactor) {
		this.defaultScalingFactor = adScalingFactor;
	}

	public int getExpandedScalingFactor() {
		return expandedScalingFactor;
	}

	public void setExpandedScalingFactor(int adScalingFactor) {
		this.expandedScalingFactor = adScalingFactor;
	}

}
