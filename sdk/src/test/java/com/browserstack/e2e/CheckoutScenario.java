/*
 * A scenario meant to fail, asserting that the shop page's total element reads $10.
 */
package com.browserstack.e2e;

import org.openqa.selenium.By;
import org.testng.Assert;
import org.testng.annotations.Test;

public class CheckoutScenario extends BrowserScenario {
  @Test
  public void totalIsTen() {
    Assert.assertEquals(driver.findElement(By.id("total")).getText(), "$10", "fails on purpose");
  }
}
