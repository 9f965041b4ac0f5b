package com.browserstack.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a method whose duration PerformanceTester records as a key metric.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Measured {
  Events event();

  Stage stage();

  /**
   * Empty unless set. It is copied into the hookType of the recorded key metric.
   */
  String hookType() default "";
}
