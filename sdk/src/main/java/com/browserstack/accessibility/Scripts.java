/*
 * Holds the command strings used for accessibility scanning (scan, get results, get results
 * summary, save results) and the list of commands to wrap, in one lazily created shared instance.
 * The constructor loads them from commands.json under the user's .browserstack directory when that
 * file exists. Both that file and the parsed JSON go through parseFromJSON, and toJSON writes a
 * new file that fromJSON can later reread. parseFromJSONForCLI fills the same fields from an
 * Sdk.Accessibility message, and shouldWrapCommand checks a command name against the stored wrap
 * list.
 */
package com.browserstack.accessibility;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Scripts {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Scripts.class);

    private String performScan = null;
    private String getResultsCommand = null;
    private String getResultsSummaryCommand = null;
    private String saveTestResults = null;

    private JSONArray commandsToWrap;

    /**
     * Resolves from the user.home property, so a home of /home/u gives /home/u/.browserstack and
     * the file /home/u/.browserstack/commands.json.
     */
    private String configDir = Paths.get(System.getProperty("user.home"), ".browserstack").toString();

    private String configFile = Paths.get(configDir, "commands.json").toString();

    private static Scripts instance = null;

    /**
     * A missing file leaves every field null. A read or parse failure is logged at error level and
     * does not stop construction, so getInstance still returns an instance.
     */
    private Scripts() {
        if(Files.exists(Paths.get(configFile))) {
            File file = new File(configFile);
            JSONParser parser = new JSONParser();

            try (FileReader fileReader = new FileReader(file)) {
                JSONObject json = (JSONObject) parser.parse(fileReader);
                this.parseFromJSON(json);
            } catch(Throwable t) {
                logger.error("Failed to initialize Browserstack Accessibility Config : " + t);
            }
        }
    }

    /**
     * The first call builds the instance and reads the file, and later calls return that same
     * object, so values set through the setters are seen by every caller.
     */
    public static Scripts getInstance() {
        if (instance == null) {
            instance = new Scripts();
        }

        return instance;
    }

    public void setCommandsToWrap(JSONArray commandsToWrap) {
        this.commandsToWrap = commandsToWrap;
    }

    public JSONArray getCommandsToWrap() {
        return commandsToWrap;
    }

    public String getPerformScan() {
        return performScan;
    }

    public void setPerformScan(String performScan) {
        this.performScan = performScan;
    }

    public String getGetResults() {
        return getResultsCommand;
    }

    public void setGetResults(String getResultsCommand) {
        this.getResultsCommand = getResultsCommand;
    }

    public String getGetResultsSummary() {
        return getResultsSummaryCommand;
    }

    public void setGetResultsSummary(String getResultsSummaryCommand) {
        this.getResultsSummaryCommand = getResultsSummaryCommand;
    }

    public String getSaveTestResults() {
        return saveTestResults;
    }

    @Measured(event = Events.SDK_A11Y_SAVE_RESULTS, stage = Stage.SINGLE)
    public void setSaveTestResults(String saveTestResults) {
        this.saveTestResults = saveTestResults;
    }

    /**
     * Compares case-insensitively against the "name" of each entry, so "click" matches an entry
     * named "Click". The list comes either from the file or from parseFromJSONForCLI, and both
     * give entries that carry "name".
     */
    public boolean shouldWrapCommand(String command) {
        for(Object cmd: commandsToWrap) {
            JSONObject jo = (JSONObject) cmd;
            if(jo.get("name").toString().equalsIgnoreCase(command)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Expects "scripts" to be an array of objects with "name" and "command", and "commandsToWrap"
     * to be an object holding a "commands" array. Any exception, such as a wrong type or a null
     * name reaching the switch, is logged at debug and ends parsing at that point.
     */
    public void parseFromJSON(JSONObject json) {
        try {
            if(json.get("scripts") != null) {
                JSONArray scriptsJSON = (JSONArray) json.get("scripts");

                for(Object os : scriptsJSON) {
                    // Entries that are not objects are skipped, and names outside the four cases
                    // are ignored, so their fields keep earlier values.
                    if(os instanceof JSONObject) {
                        JSONObject script = (JSONObject) os;
                        String name = (String) script.get("name");
                        String command = (String) script.get("command");

                        switch(name) {
                            case "scan":
                                setPerformScan(command);
                                break;
                            case "getResults":
                                setGetResults(command);
                                break;
                            case "getResultsSummary":
                                setGetResultsSummary(command);
                                break;
                            case "saveResults":
                                setSaveTestResults(command);
                                break;
                        }
                    }
                }
            }

            if(json.get("commandsToWrap") != null) {
                JSONObject commandsToWrapJSON = (JSONObject) json.get("commandsToWrap");
                JSONArray commandsToWrap = (JSONArray) commandsToWrapJSON.get("commands");

                // With no "commands" key the method returns, and any wrap list already set stays
                // in place.
                if(commandsToWrap == null) {
                    return;
                }

                setCommandsToWrap(commandsToWrap);
            }
        } catch(Exception e) {
            logger.debug("Failed to parse from JSON Scripts " + e);
        }
    }

    /**
     * Rereads the config file and applies it over the current fields. A read or parse failure
     * leaves json null, and the method returns without changing anything.
     */
    public void fromJSON() {
        try {
            JSONParser parser = new JSONParser();

            JSONObject json = null;
            try (FileReader reader = new FileReader(configFile)) {
                json = (JSONObject) parser.parse(reader);
            } catch (Exception e) {
                logger.debug("Failed read file " + e);
            }

            if(json == null) {
                return;
            }

            this.parseFromJSON(json);
        } catch (Exception e) {
            logger.debug("Failed read json from file " + e);
        }
    }

    /**
     * Replaces the whole config file with the given JSON text, encoded in the platform default
     * charset. configDir goes through makePath before the write, and any failure is logged at
     * debug only.
     */
    public void toJSON(JSONObject json) {
        try {
            UtilityMethods.makePath(configDir);

            if(Files.exists(Paths.get(configFile))) {
                Files.delete(Paths.get(configFile));
            }

            Files.write(Paths.get(configFile), json.toJSONString().getBytes());
        } catch (Exception e) {
            logger.debug("Failed to convert json " + e);
        }
    }

    /**
     * Each converted command keeps its "name" key, so shouldWrapCommand works the same as with
     * file-loaded entries.
     */
    public void parseFromJSONForCLI(Sdk.Accessibility accessibilityConfig) {
        Sdk.Accessibility.AccessibilityOptions options = accessibilityConfig.getOptions();

        for(Sdk.Accessibility.AccessibilityOptions.AccessibilityScript script: options.getScriptsList()) {
            switch(script.getName()) {
                case "scan":
                    setPerformScan(script.getCommand());
                    break;
                case "getResults":
                    setGetResults(script.getCommand());
                    break;
                case "getResultsSummary":
                    setGetResultsSummary(script.getCommand());
                    break;
                case "saveResults":
                    setSaveTestResults(script.getCommand());
                    break;
            }
        }


        JSONArray commandsToWrap = new JSONArray();

        for(Sdk.Accessibility.AccessibilityOptions.AccessibilityCommand command: options.getCommandsToWrap().getCommandsList()) {
            JSONObject commandJSON = new JSONObject();
            commandJSON.put("name", command.getName());
            commandJSON.put("library", command.getLibrary());
            commandJSON.put("module", command.getModule());
            commandJSON.put("method", command.getMethod());
            commandJSON.put("class", command.getClass_());

            commandsToWrap.add(commandJSON);
        }

        // An empty command list from the message keeps the previous wrap list rather than clearing
        // it.
        if(!commandsToWrap.isEmpty()) {
            this.setCommandsToWrap(commandsToWrap);
        }
    }
}
