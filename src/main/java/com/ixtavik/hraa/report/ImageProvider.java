package com.ixtavik.hraa.report;

import java.awt.image.BufferedImage;

/**
 * Provides an image for reports.
 */
public interface ImageProvider {
    public BufferedImage getImage();
}
