package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import java.util.UUID;

// The members of the @Measured aspect that its woven callers use.
public class MeasureAspect {
  private static final MeasureAspect instance = new MeasureAspect();

  public static MeasureAspect aspectOf() {
    return instance;
  }

  // a label unique to one measurement of the event
  public static String getRandomizedLabel(String event) {
    return event + ":" + UUID.randomUUID();
  }

  public static Logger ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER() {
    return PerformanceTester.log;
  }
}
