/*
 * Times methods annotated @Measured by placing start and end marks through PerformanceTester. The
 * annotation's stage decides which marks a call makes. SINGLE measures one call under a unique
 * label; START only marks the start and STOP only records the end. A START call and a later STOP
 * call pair up through the shared bare event label.
 */
package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.utils.UtilityMethods;

import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * The @Measured aspect: woven at load time (META-INF/aop.xml) around the @Measured methods in source form; the
 * members its already-woven callers use are kept.
 */
@Aspect
public class MeasureAspect {
  /**
   * One shared instance, handed out by aspectOf.
   */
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

  @Around("execution(@com.browserstack.monitoring.Measured * *(..)) && @annotation(measured)")
  public Object measure(ProceedingJoinPoint joinPoint, Measured measured) throws Throwable {
    // An empty event name falls back to the intercepted method's name.
    String event = UtilityMethods.isNullOrEmpty(measured.event().toString()) ? joinPoint.getSignature().getName() : measured.event().toString();
    // Only SINGLE gets a random suffix; START and STOP keep the bare event so their marks match,
    // e.g. event init gives init:start and init:end.
    String label = measured.stage() == Stage.SINGLE ? getRandomizedLabel(event) : event;
    String start = label + ":start";
    String end = label + ":end";
    if (measured.stage() != Stage.STOP) {
      PerformanceTester.mark(start);
    }
    Object result;
    try {
      result = joinPoint.proceed();
    } catch (Throwable t) {
      PerformanceTester.log.debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(t));
      PerformanceTester.end(event, start, end, false, t.getMessage(), measured.hookType());
      throw t;
    }
    // A START call leaves its measurement open for a later STOP call to end.
    if (measured.stage() != Stage.START) {
      PerformanceTester.end(event, start, end, true, null, measured.hookType());
    }
    return result;
  }
}
