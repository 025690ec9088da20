package com.ixtavik.hraa.report;

/**
 * Collects report data from the registry.
 */
public interface Collector extends TextComposer {
    void collect(ReportRegistry registry);
}
