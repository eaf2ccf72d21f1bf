package edu.brivato.themindproject.parallax.ccpinterface;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.Message;
import edu.brivato.themindproject.parallax.controller.ScriptExecutorThreaded;

import java.io.File;
import java.io.IOException;

/**
 * Interprets CCP messages for the Parallax Script Executor.
 */
public class ParallaxInterface {

    /** Parallax CCP Client ID */
    public static String CCP_ID = "PARALLAX INTERFACE";
    /** Parallax CCP properties file */
    public static final String CCP_CFG_FILE = "config/ccpinfo.properties";

    private ScriptExecutorThreaded scriptExec;
    private CcpClient ccpClient;

    /**
     * The Parallax Interface's main method.
     * @param args Command Line Arguments
     */
    public static void main(String[] args) {
        ParallaxInterface parallax = new ParallaxInterface();
        // CCP is connected before the controller. receiveMessages does nothing but sleep until
        // both fields are set.
        parallax.ccpConnect();
        parallax.parallaxConnect();
        // This Shouldn't Ever Return
        parallax.receiveMessages();
    }

    // Used for forcing the interface to stop
    private boolean quit = false;

    /**
    * Receive Messages
    *
    * A message is received, then interpreted
    */
    public void receiveMessages() {
        // Runs until quit is set. While either connection is missing, it polls once a second.
        while (!quit) {
            // Don't bother if we aren't connected
            if ((ccpClient != null) && (scriptExec != null)) {
                Message m = ccpClient.receiveMessage();
                System.out.println("Received: " + m);
                interpretMessage(m);
            } else {
                try {
                    // Just chill
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore - we don't care
                }
            }
        }
    }

    /**
    * Interpret message
    *
    * @param msg Message received.
    *
    * Checks message type, and filters out flags
    */
    private void interpretMessage(Message msg) {
        if (msg == null) {
            return;
        }
        // Messages of any other type fall through and are ignored.
        if (msg.getType().equals("CMD_RUN_MACRO")) {
            // Get the Flags from the macro
            String[] flags = msg.getFlags().split(",");
            // Make sure we have a valid number of args
            if (flags.length < 2 || flags.length > 3) {
                // split drops trailing empty strings, so "a,b," counts as two flags. Malformed
                // messages are dropped without any output.
                return;
            }
            // If we have the only 2 flags, use slot ID 1 and treat flags[0], [1] as script, macro
            if (flags.length == 2) {
                // Two flags "a,b" become {"1","a","b"}: slot 1, script "a", macro "b".
                flags = new String[]{"1",flags[0],flags[1]};
            }
            // Append the correct file path; assumes file extension .script
            String scriptPath = "config/parallax/scripts/" + flags[1] + ".script";
            // Make sure the script lies within the scripts folder
            if (!isInsideScriptFolder(scriptPath)) {
                return;
            }
            // Make sure we specified an integer slot ID
            if (isInteger(flags[0])) {
                // The isInteger check guarantees that the parseInt calls below cannot throw.
                try {
                    // Just for debugging
                    File file = new File(scriptPath);
                    // The File is used only to log the absolute path.
                    System.out.println("Running Macro: " + flags[2] + " on pod " + flags[0] + " from file " + file.getAbsolutePath());
                    // Actually run the script
                    scriptExec.RunScriptMacro(scriptPath, flags[2], Integer.parseInt(flags[0]));
                } catch (Exception e) {}
            }
        } else if (msg.getType().equals("CMD_RUN_QUICK_COMMAND")) {
            // Get flags for quick command
            String[] flags = msg.getFlags().split(",");
            // make sure we have 2
            if (flags.length != 2) {
                return;
            }
            // ensure slot ID specification is integer
            if (isInteger(flags[0])) {
                // write out for debugging
                System.out.println("Running Command: " + flags[1] + " on pod " + flags[0]);
                // run the line
                scriptExec.RunLine(flags[1], Integer.parseInt(flags[0]));
            }
        }
    }

    /**
    * Parallax Connect
    *
    * Connect to the parallax controller
    */
    public void parallaxConnect() {
        System.out.print("Connecting to Parallax Controller...");
        boolean connected = false;
        while(!connected) {
            // Keep trying until connected
            if (scriptExec == null || !scriptExec.isConnected()) {
                // A fresh executor is built on each failed attempt. Connection state is read only
                // from the new instance.
                scriptExec = new ScriptExecutorThreaded(0);
                connected = scriptExec.isConnected();
            }
            try {
                // Just chill
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignore - we don't care
            }
        }
        if (scriptExec.isConnected()) {
            System.out.println("Connected.");
        }
    }

    /**
    * CCP Connect
    *
    * Connect to the CCP Server
    */
    public void ccpConnect() {
        System.out.print("Connecting to CCP...");
        boolean connected = false;
        while (!connected) {
            if (ccpClient == null || !ccpClient.isConnected()) {
                try {
                    ccpClient = new CcpClient(CCP_ID, CCP_CFG_FILE);
                } catch (Exception e) {
                    System.out.println("Fatal Error Connecting To CCP Server");
                }
                // If construction throws, ccpClient keeps its earlier value. On the first attempt
                // that value is null, so the loop just waits and retries.
                connected = ccpClient != null && ccpClient.connect();
            }
            try {
                // Just chill
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignore - we don't care
            }
        }
        System.out.println("Connected.");
    }

    /**
     * Tests if a string represents an integer.
     * @param i The string to be tested
     * @return The String represents an Integer
     */
    private static boolean isInteger(String i) {
        try {
            // Accepts signs such as "-3" and "+2". Values outside the int range, such as
            // "3000000000", make this return false.
            Integer.parseInt(i);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests if a path resolves to a location inside the scripts folder.
     * @param path The path to be tested
     * @return The path lies within the scripts folder
     */
    private static boolean isInsideScriptFolder(String path) {
        try {
            // Both paths are relative, so they resolve against the process working directory, not
            // against this class's location.
            String base = new File("config/parallax/scripts").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and symlinks, so "../x" as a script name ends up
            // outside the base and is rejected. Appending the separator also rejects sibling
            // folders such as "scripts2" that share the prefix.
            return target.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

}
