package com.ixtavik.hraa.report;

/**
 * Holds a single value for a report.
 * @param <T> the value type
 */

public interface Reportable<T> {
    public T getValue();
}
