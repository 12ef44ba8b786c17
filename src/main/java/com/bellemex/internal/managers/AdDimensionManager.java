/*
 * Computes pixel sizes and percentage scaling factors that fit ads inside a parent area, taken
 * from the ad space frame or, for any frame side of zero, from the device's content display.
 * getAdDimension picks a layout size from the ad info or from type-based defaults and passes it to
 * getDimensionAndScaling, which returns the full device size with a zero factor for splash ads and
 * otherwise fits the size while keeping its aspect ratio. Non-splash ads also get an expanded
 * size. A splash call overwrites parentWidth and parentHeight with the device size, so later calls
 * on the same instance fit against the device.
 */
package com.bellemex.internal.managers;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;

public class AdDimensionManager {
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 53;
    private static final int DEFAULT_EXPAND_HEIGHT = 252;
    private static final int SPLASH_DIALOG_WIDTH = 320;
    private static final int SPLASH_DIALOG_HEIGHT = 480;
    private static final int DEFAULT_SCALING_FACTOR = 100;

    private int parentWidth;
    private int parentHeight;
    private DeviceInfo deviceInfo;

    public AdDimensionManager(DeviceInfo deviceInfo, AdSpaceFrame adSpaceFrame) {
        this.deviceInfo = deviceInfo;

        int adSpaceFrameWidth = adSpaceFrame.getWidth();
        int adSpaceFrameHeight = adSpaceFrame.getHeight();

        // Assign frame width if it's set (other than 0), otherwise use content display width
        this.parentWidth = adSpaceFrameWidth == 0 ? deviceInfo.getContentDisplayWidth() : adSpaceFrameWidth;

        // Assign frame height if it's set (other than 0), otherwise use content display height
        this.parentHeight = adSpaceFrameHeight == 0 ? deviceInfo.getContentDisplayHeight() : adSpaceFrameHeight;
    }

    /**
     * Fits by width when the available area is relatively narrower than the original (or equal),
     * otherwise by height; slot 2 is the scale in percent. Example: original 300x50, available
     * 600x400 gives ratios 1.5 <= 6.0, so width 600, height 600/6.0 = 100, factor 200.
     */
    public static int[] calculateDimensionAndScaling(int originalWidth, int originalHeight, int availableWidth, int availableHeight) {
        int[] adDimensionWithScalingFactor = new int[]{0, 0, 0};
        double parentAspectRatio = (double) availableWidth / availableHeight;
        double originalAspectRatio = (double) originalWidth / originalHeight;

        if (parentAspectRatio <= originalAspectRatio) {
            adDimensionWithScalingFactor[0] = availableWidth;
            adDimensionWithScalingFactor[1] = (int) (availableWidth / originalAspectRatio);
            adDimensionWithScalingFactor[2] = (int) (((double) availableWidth / originalWidth) * 100);
        } else {
            adDimensionWithScalingFactor[0] = (int) (availableHeight * originalAspectRatio);
            adDimensionWithScalingFactor[1] = availableHeight;
            adDimensionWithScalingFactor[2] = (int) (((double) availableHeight / originalHeight) * 100);
        }

        return adDimensionWithScalingFactor;
    }

    public AdDimensionObject getAdDimension(AdInfo adInfo) {
        AdDimensionObject adDimensionObject = new AdDimensionObject();

        AdInfo.AdType adType = adInfo.getType();

        // A layout size of zero counts as unset and falls back to 320x480 for splash ads or 320x53
        // for the rest.
        int defaultAdWidth = adInfo.getAdLayoutWidthInPixels() == 0 ? (adType == AdInfo.AdType.SPLASH ? SPLASH_DIALOG_WIDTH : DEFAULT_WIDTH) : adInfo.getAdLayoutWidthInPixels();
        int defaultAdHeight = adInfo.getAdLayoutHeightInPixels() == 0 ? (adType == AdInfo.AdType.SPLASH ? SPLASH_DIALOG_HEIGHT : DEFAULT_HEIGHT) : adInfo.getAdLayoutHeightInPixels();

        int[] adDimensionWithScalingFactor = getDimensionAndScaling(defaultAdWidth, defaultAdHeight, adType);
        adDimensionObject.setDefaultAdWidth(adDimensionWithScalingFactor[0]);
        adDimensionObject.setDefaultAdHeight(adDimensionWithScalingFactor[1]);
        adDimensionObject.setDefaultScalingFactor(adDimensionWithScalingFactor[2]);

        if (adType != AdInfo.AdType.SPLASH) {
            int expandedAdWidth = defaultAdWidth;
            // The expanded size keeps the unscaled layout width and replaces only the height, so
            // it is fitted separately from the default size.
            int expandedAdHeight = DEFAULT_EXPAND_HEIGHT;

            adDimensionWithScalingFactor = getDimensionAndScaling(expandedAdWidth, expandedAdHeight, adType);
            adDimensionObject.setExpandedAdWidth(adDimensionWithScalingFactor[0]);
            adDimensionObject.setExpandedAdHeight(adDimensionWithScalingFactor[1]);
            adDimensionObject.setExpandedScalingFactor(adDimensionWithScalingFactor[2]);
        }

        return adDimensionObject;
    }

    private int[] getDimensionAndScaling(int defaultWidth, int defaultHeight, AdInfo.AdType adType) {

        if (adType == AdInfo.AdType.SPLASH) {
            // Device sizes arrive as strings; Integer.parseInt throws NumberFormatException if one
            // is not a plain integer.
            parentWidth = Integer.parseInt(deviceInfo.getDeviceWidth());
            parentHeight = Integer.parseInt(deviceInfo.getDeviceHeight());

            return new int[]{Integer.parseInt(deviceInfo.getDeviceWidth()), Integer.parseInt(deviceInfo.getDeviceHeight()), 0};
        }

        return calculateDimensionAndScaling(defaultWidth, defaultHeight, parentWidth, parentHeight);
    }

    /**
     * Uses the shorter parent side as the width and scales the height by the same ratio. Example:
     * parent 480x800, default 320x53 gives width 480, factor 1.5, height round(79.5) = 80, percent
     * 150.
     */
    public int[] calculateDimensionAndScaling(int defaultWidth, int defaultHeight) {
        int[] scaledDimension = new int[]{0, 0, 0};

        double scalingFactor = (double) Math.min(parentWidth, parentHeight) / defaultWidth;
        scaledDimension[0] = Math.min(parentWidth, parentHeight);
        scaledDimension[1] = (int) Math.round((double) defaultHeight * scalingFactor);
        scaledDimension[2] = (int) (scalingFactor * 100);

        return scaledDimension;
    }
}
