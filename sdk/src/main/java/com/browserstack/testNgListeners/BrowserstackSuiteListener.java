/*
 * Ties TestNG suite start and finish to BrowserStack setup and report merging, each wrapped in a
 * timing measurement. onStart and onFinish build a join point from a static descriptor and pass it
 * to measureOnStart or measureOnFinish. Those helpers read the Measured annotation, mark and end
 * the timing, and call prepareSuite or mergeReports. prepareSuite records the suite XML in the
 * shared config, hands the suite to a TestNG orchestration handler and, for TestOps sessions,
 * replaces System.out and System.err with LogReportingAPI streams. Unlike TestHubUtils' payload
 * timer, these helpers log Exceptions and swallow them.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.time.Instant;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;
import org.testng.ISuite;
import org.testng.ISuiteListener;

public class BrowserstackSuiteListener implements ISuiteListener {

    /**
     * Descriptors for onStart and onFinish, created once at class load. Their signatures must
     * match the real methods, because the measure helpers look up the Method and its Measured
     * annotation from them.
     */
    private static JoinPoint.StaticPart onStartStaticPart;
    private static JoinPoint.StaticPart onFinishStaticPart;

    static {
        Factory factory = new Factory("BrowserstackSuiteListener.java", BrowserstackSuiteListener.class);
        onStartStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onStart", "com.browserstack.testNgListeners.BrowserstackSuiteListener",
                "org.testng.ISuite", "suite", "", "void"), 25);
        onFinishStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onFinish", "com.browserstack.testNgListeners.BrowserstackSuiteListener",
                "org.testng.ISuite", "suite", "", "void"), 57);
    }

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserstackSuiteListener.class);

    /**
     * Suite start is timed as one SDK_PRE_TEST measurement with its own randomized labels; the
     * value returned by measureOnStart is discarded.
     */
    @Measured(event = Events.SDK_PRE_TEST, stage = Stage.SINGLE)
    public void onStart(ISuite suite) {
        JoinPoint joinPoint = Factory.makeJP(onStartStaticPart, this, this, suite);
        MeasureAspect.aspectOf();
        measureOnStart(this, suite, (ProceedingJoinPoint) joinPoint);
    }

    /**
     * Suite end is timed the same way, under SDK_POST_TEST.
     */
    @Measured(event = Events.SDK_POST_TEST, stage = Stage.SINGLE)
    public void onFinish(ISuite suite) {
        JoinPoint joinPoint = Factory.makeJP(onFinishStaticPart, this, this, suite);
        MeasureAspect.aspectOf();
        measureOnFinish(this, suite, (ProceedingJoinPoint) joinPoint);
    }



    /**
     * The suite XML is stored before the enableTestNGListeners check. It is therefore recorded
     * whenever BrowserStack is enabled, even with the listeners turned off, while orchestration
     * and log patching are skipped in that case.
     */
    private static final void prepareSuite(ISuite suite) {
        if (!UtilityMethods.getBrowserstackEnabled()) {
            return;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        config.setTestNGXml(suite.getXmlSuite().toXml());
        if (config != null && !config.enableTestNGListeners()){
            return;
        }

        // This call runs outside the try below, so an Exception here skips log patching and is
        // caught by measureOnStart instead.
        if (TestOrchestrationUtils.getInstance().getTestOrchestrationHandler() instanceof TestNGOrchestrationHandler) {
            ((TestNGOrchestrationHandler) TestOrchestrationUtils.getInstance().getTestOrchestrationHandler()).processTestSuite(suite.getXmlSuite());
        }

        try{
            // The debug line is written whenever Logs is not skipped, but the streams are replaced
            // only for TestOps sessions.
            if (ObservabilityUtilityMethods.shouldSkipEvent("Logs")) {
                return;
            }
            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Logs patching stream",
                    false, false);

            if (config == null || !config.isTestOpsSession()) {
                return;
            }
            // Each wrapper is given the stream it replaces; the second argument is true only for
            // the error stream.
            System.setOut(new LogReportingAPI(System.out, false));
            System.setErr(new LogReportingAPI(System.err, true));
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Uses the same label scheme as the payload timer, so SINGLE marks and ends a randomized pair
     * around prepareSuite. The result is null for each known stage. An Exception closes the timing
     * as failed with its message and is not rethrown, so TestNG sees a normal return.
     */
    private static final Object measureOnStart(BrowserstackSuiteListener instance, ISuite suite, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString())  ? signature.getName(): measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        Object result = new Object();
        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                prepareSuite(suite);
                result = null;
            } else if (stage == Stage.STOP) {
                prepareSuite(suite);
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                prepareSuite(suite);
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER()
                    .debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
        }
        return result;
    }

    /**
     * Merges reporter files only when BrowserStack is enabled and TestNG listeners are on. Any
     * Exception, including one from the merge, is logged at debug and dropped.
     */
    private static final void mergeReports() {
        try {

            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config != null && !config.enableTestNGListeners()){
                return;
            }
            UtilityMethods.mergeReporterFiles(true);
        } catch (Exception e) {
            logger.debug("Exception on Finishing TestNG with error: {}", e.getMessage());
        }

    }

    /**
     * Mirrors measureOnStart around mergeReports. Since mergeReports catches its own Exceptions,
     * the failure branch only sees Exceptions thrown by the PerformanceTester calls.
     */
    private static final Object measureOnFinish(BrowserstackSuiteListener instance, ISuite suite, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString())  ? signature.getName(): measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        Object result = new Object();
        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                mergeReports();
                result = null;
            } else if (stage == Stage.STOP) {
                mergeReports();
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                mergeReports();
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER()
                    .debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
        }
        return result;
    }
}
