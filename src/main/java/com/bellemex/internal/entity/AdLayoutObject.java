/*
 * Carries an ad's layout settings: width, height, shadow colour and shadow size. All are kept as
 * raw strings and never parsed or checked. Only the auto-scale flag can change after construction,
 * through its public setter.
 */
package com.bellemex.internal.entity;

public class AdLayoutObject {

	private String width;
	private String height;
	private String shadowColor;
	private String shadowSize;
	/**
	 * This default of false is always overwritten by the constructor.
	 */
	private boolean autoScale = false;

	public AdLayoutObject(String width, String height, String shadowColor,
			String shadowSize, boolean autoScale) {
		this.setWidth(width);
		this.setHeight(height);
		this.setShadowColor(shadowColor);
		this.setShadowSize(shadowSize);
		this.setAutoScale(autoScale);
	}

	public String getWidth() {
		return width;
	}

	private void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	private void setHeight(String height) {
		this.height = height;
	}

	public String getShadowColor() {
		return shadowColor;
	}

	private void setShadowColor(String shadowColor) {
		this.shadowColor = shadowColor;
	}

	public String getShadowSize() {
		return shadowSize;
	}

	private void setShadowSize(String shadowSize) {
		this.shadowSize = shadowSize;
	}

	public void setAutoScale(boolean enable) {
		this.autoScale = enable;
	}

	public boolean isAutoScaleEnabled() {
		return autoScale;
	}

}
