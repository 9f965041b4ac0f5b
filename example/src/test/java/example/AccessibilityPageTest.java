/*
 * Opens the local shop page, clicks search, reads the accessibility issues and summary through
 * AccessibilityUtils, prints both and passes only when at least one issue is found.
 */
package example;

import com.browserstack.accessibility.AccessibilityUtils;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.testng.Assert;
import org.testng.annotations.Test;

public class AccessibilityPageTest extends BaseTest {
  @Test
  public void shopHasAccessibilityIssues() {
    openShop();
    driver.findElement(By.id("search")).click();
    List<Map<String, Object>> issues = AccessibilityUtils.getResults(driver);
    Map<String, Object> summary = AccessibilityUtils.getResultsSummary(driver);
    System.out.println("accessibility issues: " + issues + " summary: " + summary);
    Assert.assertFalse(issues.isEmpty());
  }
}
