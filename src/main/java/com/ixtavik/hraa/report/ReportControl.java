/*
 * Marks controls for reporting; runtime retention lets reflection read the name, description,
 * aliases and hidden flag.
 */
package com.ixtavik.hraa.report;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Reporting annotation for controls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReportControl {

    String name();
    String description() default "";
    /**
     * The default is a one-element array, not an empty one.
     */
    String[] aliases() default {""};
    boolean hidden() default false;
}
