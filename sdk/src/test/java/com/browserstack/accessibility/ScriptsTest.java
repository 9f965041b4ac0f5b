/*
 * Exercises the shared Scripts instance through three sources: JSON options, a saved copy brought
 * back with fromJSON, and the CLI's protobuf options. Each step checks the script commands picked
 * by name and which command names get wrapped, including that a source with no command list keeps
 * the set already held.
 */
package com.browserstack.accessibility;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import browserstack.sdk.v1.Sdk;
import browserstack.sdk.v1.Sdk.Accessibility.AccessibilityOptions;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;

import java.util.Arrays;

import org.testng.annotations.Test;

public class ScriptsTest {
  /**
   * Lets test JSON be written with single quotes; every single quote becomes a double quote before
   * parsing, so texts here must hold no apostrophes.
   */
  private static JSONObject json(String text) throws Exception {
    return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
  }

  @Test
  public void scriptsAndCommandsToWrapComeFromTestHubTheCliOrCommandsJson() throws Exception {
    Scripts scripts = Scripts.getInstance();
    JSONObject options = json("{'scripts': [{'name': 'scan', 'command': 'scan()'}, {'name': 'getResults', 'command': 'results()'},"
        + " {'name': 'getResultsSummary', 'command': 'summary()'}, {'name': 'saveResults', 'command': 'save()'},"
        + " {'name': 'other', 'command': 'other()'}], 'commandsToWrap': {'commands': [{'name': 'clickElement'}, {'name': 'get'}]}}");
    scripts.parseFromJSON(options);
    assertEquals(Arrays.asList(scripts.getPerformScan(), scripts.getGetResults(), scripts.getGetResultsSummary(),
        scripts.getSaveTestResults()), Arrays.asList("scan()", "results()", "summary()", "save()"));
    // Command names match regardless of case, so CLICKELEMENT matches clickElement.
    assertTrue(scripts.shouldWrapCommand("CLICKELEMENT"));
    assertFalse(scripts.shouldWrapCommand("findElement"));

    // Saving here is what lets fromJSON below bring back scan() after the next parse changes it.
    scripts.toJSON(options);
    scripts.parseFromJSON(json("{'scripts': [{'name': 'scan', 'command': 'changed()'}], 'commandsToWrap': {}}"));
    assertEquals(scripts.getPerformScan(), "changed()");
    assertTrue(scripts.shouldWrapCommand("get"), "kept without commands");
    scripts.fromJSON();
    assertEquals(scripts.getPerformScan(), "scan()");

    AccessibilityOptions.Builder cli = AccessibilityOptions.newBuilder()
        .addScripts(AccessibilityOptions.AccessibilityScript.newBuilder().setName("scan").setCommand("cliScan()"))
        .setCommandsToWrap(AccessibilityOptions.CommandsToWrap.newBuilder().addCommands(
            AccessibilityOptions.AccessibilityCommand.newBuilder().setName("sendKeysToElement").setClass_("RemoteWebElement")));
    scripts.parseFromJSONForCLI(Sdk.Accessibility.newBuilder().setOptions(cli).build());
    assertEquals(scripts.getPerformScan(), "cliScan()");
    // Scripts absent from the CLI options keep their earlier commands, so getResults stays
    // results().
    assertEquals(scripts.getGetResults(), "results()");
    assertTrue(scripts.shouldWrapCommand("sendKeysToElement"));
    // The CLI's command list replaces the earlier one rather than adding to it.
    assertFalse(scripts.shouldWrapCommand("clickElement"));
    scripts.parseFromJSONForCLI(Sdk.Accessibility.getDefaultInstance());
    assertTrue(scripts.shouldWrapCommand("sendKeysToElement"), "kept without commands");
  }
}
