/*
 * Contract for rendering the contents of a ReportRegistry into one BufferedImage.
 */
package com.ixtavik.hraa.report;

import java.awt.image.BufferedImage;

public interface ImageComposer {
    public BufferedImage compose(ReportRegistry registry);
}
