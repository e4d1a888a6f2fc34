package com.drarevel.rewind.client;

import com.drarevel.rewind.config.RewindClientConfig;

/**
 * uiToGui converts UI coordinates to GUI coordinates. width and height are in UI units, and
 * pixelScale is physical pixels per UI unit.
 */
public record RewindUiMetrics(double uiToGui, int width, int height, double pixelScale) {
    /**
     * Uses the largest scale, up to the configured UI scale, that fits the minimum size with a 24
     * px margin. For 1920x1080, minimum 400x300 and a configured scale of 2: min(4.74, 3.52) =
     * 3.52, capped to 2, giving width 960.
     */
    public static RewindUiMetrics fit(int pixelWidth, int pixelHeight, double guiScale, int minimumWidth, int minimumHeight) {
        double preferred = RewindClientConfig.UI_SCALE.get();
        double fit = Math.min(preferred, Math.min(
            Math.max(1, pixelWidth - 24) / (double) minimumWidth,
            Math.max(1, pixelHeight - 24) / (double) minimumHeight
        ));
        return new RewindUiMetrics(
            fit / guiScale,
            (int) Math.floor(pixelWidth / fit),
            (int) Math.floor(pixelHeight / fit),
            fit
        );
    }

    /**
     * No margin. Snaps to 2 only when it fits and the configured scale is at least 1.5, otherwise
     * to 1. Below 1 the fractional scale is kept.
     */
    public static RewindUiMetrics fitCrisp(int pixelWidth, int pixelHeight, double guiScale, int minimumWidth, int minimumHeight) {
        double fit = Math.min(
            Math.max(1, pixelWidth) / (double) minimumWidth,
            Math.max(1, pixelHeight) / (double) minimumHeight
        );
        double preferred = RewindClientConfig.UI_SCALE.get();
        double effective = fit >= 2.0D && preferred >= 1.5D ? 2.0D
            : fit >= 1.0D ? 1.0D
            : fit;
        return new RewindUiMetrics(
            effective / guiScale,
            (int) Math.floor(pixelWidth / effective),
            (int) Math.floor(pixelHeight / effective),
            effective
        );
    }

    /** Snaps to whole scales (at most 2x) with a 16px margin, ignoring the configured UI scale. */
    public static RewindUiMetrics fitHud(int pixelWidth, int pixelHeight, double guiScale, int minimumWidth, int minimumHeight) {
        double fit = Math.min(
            Math.max(1, pixelWidth - 16) / (double) minimumWidth,
            Math.max(1, pixelHeight - 16) / (double) minimumHeight
        );
        double effective = fit >= 2.0D ? 2.0D : fit >= 1.0D ? 1.0D : fit;
        return new RewindUiMetrics(
            effective / guiScale,
            (int) Math.floor(pixelWidth / effective),
            (int) Math.floor(pixelHeight / effective),
            effective
        );
    }

    /**
     * Inverse of uiToGui: turns a GUI pointer coordinate into UI units.
     */
    public double pointer(double guiCoordinate) {
        return guiCoordinate / uiToGui;
    }
}
