/*
 * Searches the shop page while producing side outputs: a file in a per-thread attachments folder,
 * a screenshot, and console lines with the title and accessibility results, then asserts one
 * result.
 */
package com.browserstack.e2e;

import com.browserstack.accessibility.AccessibilityUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.testng.Assert;
import org.testng.annotations.Test;

public class ShopScenario extends BrowserScenario {
  @Test
  public void searchFindsOneResult() throws Exception {
    // The folder name carries the current thread's id, so tests on parallel threads write to
    // separate folders.
    Path attachments = Paths.get(System.getProperty("user.home"), ".browserstack",
        "UploadedAttachments-" + Thread.currentThread().getId(), "TestLevel");
    Files.createDirectories(attachments);
    Files.writeString(attachments.resolve("receipt.txt"), "receipt");
    driver.findElement(By.id("search")).click();
    driver.getScreenshotAs(OutputType.BASE64);
    System.out.println("searched " + driver.getTitle());
    System.out.println("a11y results " + AccessibilityUtils.getResults(driver).size()
        + " summary " + AccessibilityUtils.getResultsSummary(driver).get("byKind"));
    Assert.assertEquals(driver.findElement(By.id("result")).getText(), "1 result");
  }
}
