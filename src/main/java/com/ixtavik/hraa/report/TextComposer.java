/*
 * Contract for rendering a ReportRegistry as text in a caller-extendable StringBuilder.
 */
package com.ixtavik.hraa.report;

public interface TextComposer {
    public StringBuilder composeText(ReportRegistry registry);
}
