/*
 * Immutable pairing of a value of any type with its unit text, both fixed by the constructor.
 */
package com.ixtavik.hraa.report;

public class Measurement {

  private final Object value;

  private final String unit;

  public Measurement(Object value, String unit) {
    this.value = value;
    this.unit = unit;
  }

  public Object getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }
}
