package edu.brivato.themindproject.arduino.scripting;

import edu.brivato.themindproject.arduino.connection.ArduinoConnection;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Used to execute commands simulating the wheel being turned. Allows scripts
 * of these commands to be interpreted and executed over an {@link ArduinoConnection}.
 */
public class WheelScriptExecuter {

    private ArduinoConnection mArduinoConnection;
    private WheelScriptInterpreter mScriptInterpreter;

    public WheelScriptExecuter(ArduinoConnection arduinoConnection) {
        mArduinoConnection = arduinoConnection;
        mScriptInterpreter = new WheelScriptInterpreter();
    }

    /**
     * Run a script from a file. This will block until the script ends.
     * @param filepath The name of the file to read in and interpret.
     * @return A string of error messages if there were any errors. Empty if no errors.
     */
    public String runScript(String filepath) {
        // This text is kept only if interpretScript throws before it returns. Otherwise it is
        // replaced by that result, which is empty on success.
        String error = "Unknown Error";
        try {
            Collection<WheelScriptInterpreter.ScriptCommand> commands = new LinkedList<>();
            // On any script error the interpreter empties the list, so the loop below runs nothing
            // and only the error is returned.
            error = mScriptInterpreter.interpretScript(new File(filepath), commands);
            for (WheelScriptInterpreter.ScriptCommand command : commands) {
                // Comparing against the lowercase constants works because the interpreter always
                // stores SET or WAIT, whatever the case in the file.
                if (WheelScriptInterpreter.SET.equals(command.command)) {
                    WheelScriptInterpreter.WheelCommand wheelCommand = (WheelScriptInterpreter.WheelCommand) command;
                    mArduinoConnection.processOutput(wheelCommand.key, wheelCommand.value + "");
                } else if (WheelScriptInterpreter.WAIT.equals(command.command)) {
                    try {
                        // Converts deciseconds to milliseconds, so wait 15 sleeps 1500 ms. A
                        // negative wait makes sleep throw, which is caught here, so it adds no
                        // delay. An interrupt likewise ends only this wait.
                        Thread.sleep(((WheelScriptInterpreter.WaitCommand) command).deciseconds * 100);
                    } catch (Exception e) {}
                }
            }
        } catch (IOException ex) {
            error = "I/O Exception";
        }
        return error;
    }

    /**
     * Parse a file for syntax errors without running it.
     * @param filepath The name of the file to read in and interpret.
     * @return A string with the first syntax error, if any.
     */
    public String getSyntaxError(String filepath) {
        try {
            Collection<WheelScriptInterpreter.ScriptCommand> commands = new LinkedList<>();
            // Any exception, not only an I/O failure, is reported as "I/O Exception".
            return mScriptInterpreter.interpretScript(new File(filepath), commands);
        } catch (Exception ex) {
            return "I/O Exception";
        }
    }

}
