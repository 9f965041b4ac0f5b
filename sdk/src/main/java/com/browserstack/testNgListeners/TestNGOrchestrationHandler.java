/*
 * Collects the distinct source files of the classes in a suite's tests, asks for an ordering of
 * those files, then re-sorts each test's classes by where their file falls in the answer. The
 * ordering comes from the running CLI session when there is one, otherwise from a split-tests
 * request to the test ordering server. An exception at any step is logged at debug level and ends
 * the reordering, so ordering problems never stop the run.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrderingServerHandler;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

// Reorders a suite's test classes by the order test orchestration returns for their source files.
public class TestNGOrchestrationHandler {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNGOrchestrationHandler.class);

    private final String strategy;

    /**
     * The strategy is passed unchanged to whichever source supplies the order.
     */
    public TestNGOrchestrationHandler(String strategy) {
        this.strategy = strategy;
    }

    public void processTestSuite(XmlSuite suite) {
        try {
            // A LinkedHashSet drops files shared by several classes (nested classes map to their
            // outer file) and keeps the order in which they first appear in the XML.
            Set<String> files = new LinkedHashSet<>();
            for (XmlTest test : suite.getTests()) {
                for (XmlClass xmlClass : test.getXmlClasses()) {
                    files.add(TestNGUtils.getSourceFile(xmlClass.getName()));
                }
            }
            // An empty suite makes no request.
            if (files.isEmpty()) {
                return;
            }
            List<String> ordered = getOrderedFiles(new ArrayList<>(files));
            logger.debug("processTestSuite: strategy={} files={} ordered={}", strategy, files, ordered);
            // Both null and an empty answer leave every test's class order untouched.
            if (ordered == null || ordered.isEmpty()) {
                return;
            }
            for (XmlTest test : suite.getTests()) {
                // Sorts a copy and sets it back with setXmlClasses below.
                List<XmlClass> classes = new ArrayList<>(test.getXmlClasses());
                // Example: ordered = [b.java, a.java] and classes A(a.java), B(b.java), C(c.java)
                // give keys 1, 0 and MAX_VALUE, so the order is B, A, C. List.sort is stable, so
                // classes with equal keys (the same file, or files absent from the answer) keep
                // their XML order at the end.
                classes.sort(Comparator.comparingInt(xmlClass -> {
                    int index = ordered.indexOf(TestNGUtils.getSourceFile(xmlClass.getName()));
                    return index < 0 ? Integer.MAX_VALUE : index;
                }));
                // TestNG runs classes by their index (preserve-order)
                for (int i = 0; i < classes.size(); i++) {
                    classes.get(i).setIndex(i);
                }
                test.setXmlClasses(classes);
            }
        } catch (Exception e) {
            logger.debug("processTestSuite: failed to order tests: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Returns null when the server gives no split answer, and the caller treats that as no
     * reordering.
     */
    private List<String> getOrderedFiles(List<String> files) {
        SdkCLI sdkCLI = SdkCLI.getInstance();
        if (sdkCLI.isRunning()) {
            return sdkCLI.testOrchestrationSession(files, strategy);
        }
        TestOrderingServerHandler handler = new TestOrderingServerHandler();
        JSONObject splitTests = handler.splitTests(files, strategy);
        return splitTests == null ? null : handler.getOrderedTestFiles(splitTests);
    }
}
