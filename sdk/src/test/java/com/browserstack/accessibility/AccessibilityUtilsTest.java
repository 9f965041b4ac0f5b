/*
 * Checks that asking for accessibility results or their summary with a driver that is only a
 * WebDriver proxy, not a RemoteWebDriver, fails with a ClassCastException whose message names
 * RemoteWebDriver.
 */
package com.browserstack.accessibility;

import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.lang.reflect.Proxy;

import org.openqa.selenium.WebDriver;
import org.testng.Assert.ThrowingRunnable;
import org.testng.annotations.Test;

public class AccessibilityUtilsTest {
  @Test
  public void resultsOfADriverThatIsNoRemoteWebDriverFailWithTheirCause() {
    // e.g. a driver wrapped by Selenium's EventFiringDecorator
    WebDriver driver = (WebDriver) Proxy.newProxyInstance(WebDriver.class.getClassLoader(), new Class<?>[] {WebDriver.class},
        (proxy, method, args) -> null);
    // Both calls get the same check, and the proxy answers every method with null, so only the
    // driver's type decides the outcome.
    for (ThrowingRunnable call : new ThrowingRunnable[] {() -> AccessibilityUtils.getResults(driver),
        () -> AccessibilityUtils.getResultsSummary(driver)}) {
      ClassCastException e = expectThrows(ClassCastException.class, call);
      assertTrue(e.getMessage().contains("RemoteWebDriver"), e.getMessage());
    }
  }
}
