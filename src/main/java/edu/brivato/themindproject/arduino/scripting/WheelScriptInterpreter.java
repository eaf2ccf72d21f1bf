package edu.brivato.themindproject.arduino.scripting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;

/**
 * Used to read in a series of wheel commands and turn them into objects
 * that can be used to execute them.
 */
public class WheelScriptInterpreter {

    /**
     * Available commands in the scripting language.
     */
    public static String SET = "set";
    public static String WAIT = "wait";
    private static String TO = "to";
    private static String UNRECOGNIZED = "Unrecognized Command";
    private static String SYNTAX = "Syntax Error";
    private static String AT_LINE = "at Line Number";

    public WheelScriptInterpreter() {}

    /**
     * Read in a file and parse it for errors. Fills the given collection with the
     * commands in order, or leaves it empty if a line has an error.
     * @param script The file to read in.
     * @param commands The list of commands to populate.
     * @return An error string for the first offending line, or empty if none.
     * @throws IOException If the file cannot be read.
     */
    public String interpretScript(File script, Collection<ScriptCommand> commands) throws IOException {
        //Clear out the list of commands.
        commands.clear();
        //Set up a reader.
        try (BufferedReader reader = new BufferedReader(new FileReader(script))) {
            // Line numbers in error messages start at 1.
            int lineNum = 1;
            String line;
            //Read in all of the lines.
            while ((line = reader.readLine()) != null) {
                //Parse it into tokens.
                String[] tokens = line.split(" ");
                // Splitting on a single space keeps empty tokens, so doubled or leading spaces
                // make a line fail. An empty line yields one empty token and is reported as
                // unrecognized.
                if (tokens.length > 0 && SET.equalsIgnoreCase(tokens[0])) {
                    //set <key> to <value>[, <key> to <value>]*
                    if (tokens.length < 4 || tokens.length % 3 != 1) {
                        // Clearing on every error means a script with any bad line gives the
                        // caller no commands.
                        commands.clear();
                        return getError(line, lineNum, SYNTAX);
                    }
                    // Each step covers one "key to value" triple. The length check above (4, 7,
                    // 10, ...) keeps i + 2 in range, e.g. "set a to 5, b to 6" is 7 tokens.
                    for (int i = 1; i < tokens.length; i = i + 3) {
                        // "to" is matched without regard to case, while keys are kept exactly as
                        // written.
                        if (!TO.equalsIgnoreCase(tokens[i + 1])) {
                            commands.clear();
                            return getError(line, lineNum, SYNTAX);
                        }
                        try {
                            //Remove commas in lists if they have them.
                            if (tokens[i + 2].endsWith(",")) {
                                // Only a trailing comma on the value is removed, so "5," parses as
                                // 5. A comma on a key stays part of the key.
                                tokens[i + 2] = tokens[i + 2].substring(0, tokens[i + 2].length() - 1);
                            }
                            // parseInt accepts a sign, so negative values pass. A non-number or a
                            // value outside int range is a syntax error, and pairs already added
                            // from this line are cleared with the rest.
                            commands.add(new WheelCommand(SET, tokens[i], Integer.parseInt(tokens[i + 2])));
                        } catch (Exception ex) {
                            commands.clear();
                            return getError(line, lineNum, SYNTAX);
                        }
                    }
                } else if (tokens.length > 0 && WAIT.equalsIgnoreCase(tokens[0])) {
                    //wait <deciseconds>
                    if (tokens.length != 2) {
                        commands.clear();
                        return getError(line, lineNum, SYNTAX);
                    }
                    try {
                        // The value is kept in deciseconds. The executer multiplies it by 100 to
                        // get milliseconds.
                        commands.add(new WaitCommand(WAIT, Integer.parseInt(tokens[1])));
                    } catch (Exception ex) {
                        commands.clear();
                        return getError(line, lineNum, SYNTAX);
                    }
                } else {
                    //Empty string or another command
                    commands.clear();
                    // Any command other than set or wait ends parsing at this line.
                    return getError(line, lineNum, UNRECOGNIZED);
                }
                lineNum++;
            }
        }
        // An empty file gives an empty string and no commands.
        return "";
    }

    /**
     * Produces a string for an error in the script.
     * @param line The line it occurred on.
     * @param lineNum The line number it occurred on.
     * @param error The type of error.
     * @return The formatted string.
     */
    private String getError(String line, int lineNum, String error) {
        // For example: Syntax Error at Line Number 3 ["wait x"].
        return error + " " + AT_LINE + " " + lineNum + " " + getLineForError(line);
    }

    /**
     * Produce a string containing the line an error occured on.
     * @param line The text of the line.
     * @return The pieced together string.
     */
    private String getLineForError(String line) {
        return "[\"" + line + "\"]";
    }

    /**
     * A command in the language.
     */
    public abstract class ScriptCommand {
        /**
         * These command classes are inner, not static, so they can only be created through a
         * WheelScriptInterpreter instance.
         */
        public String command;
        public ScriptCommand(String command) {
            this.command = command;
        }
    }

    /**
     * Commands specific to the wheel.
     */
    public class WheelCommand extends ScriptCommand {
        public String key;
        public int value;
        public WheelCommand(String command, String key, int value) {
            super(command);
            this.key = key;
            this.value = value;
        }
        @Override
        public String toString() {
            return "Set " + key + " to " + value;
        }
    }

    /**
     * Used to denote a wait.
     */
    public class WaitCommand extends ScriptCommand {
        public int deciseconds;
        public WaitCommand(String command, int deciseconds) {
            super(command);
            this.deciseconds = deciseconds;
        }
        @Override
        public String toString() {
            return "Wait " + deciseconds;
        }
    }

}
