package edu.brivato.themindproject.ptinterface;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;
import edu.brivato.themindproject.ptinterface.action.Action;
import edu.brivato.themindproject.ptinterface.action.ActionMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class InterfaceMain {

	public static final String CMD_SPEAK = "CMD_SPEAK";
	public static final String CMD_ACTION = "CMD_ACTION";
	public static final String TTS_INTERFACE = "TTS INTERFACE";
	public static final String MOD_ID = "PT INTERFACE";
	public static final String CCP_CFG_FILE = "config/ccpinfo.properties";		//cfg file that holds CCP connection info
	private static char ACTION_DELIMITER = ';';

	private String modId;
	private boolean run = true;
	private CcpClient ccpClient;
	private String actionsPath = "./ptActionResponse.dat";

	private InterfaceMain() {
	}

	public InterfaceMain(String id, String ipAddress, int port)
		throws UnknownHostException {

		this();
		this.modId = id;
		ccpClient = new CcpClient(id, ipAddress, port);
	}

	public InterfaceMain(String id, String cfgFile)
		throws FileNotFoundException, IOException {

		this();
		this.modId = id;
		this.ccpClient = new CcpClient(id, cfgFile);
	}

	/**
	 * While not already connected to the CCP, sleep for 1 second and attempt to reconnect.
	 */
	public void connectToCcp() {
		System.out.print("Connecting... ");
		boolean connected = false;

		// Any exception counts as a failed attempt. This blocks, retrying once a second, until
		// connected.
		try {
			connected = ccpClient.connect();
		}
		catch (Exception ex) {
			connected = false;
		}

		while (!connected) {
			sleep(1000);
			System.out.println("Failed.");

			System.out.print("Connecting... ");
			try {
				connected = ccpClient.connect();
			}
			catch (Exception ex) {
				connected = false;
			}
		}
		System.out.println("Success.");
	}

	public void run() {
		while (run) {
			System.out.println("Listening...");
			Message msg = ccpClient.receiveMessage();
			System.out.println("Received Message: \n" + msg);
			
			// The message is printed before this check, so nulls show up in the log. Unknown types
			// are ignored.
			if (msg != null) {
				if (msg.getType().equalsIgnoreCase(CMD_SPEAK)) {
					speak(msg);
				}
				else if (msg.getType().equalsIgnoreCase(CMD_ACTION)) {
					action(msg);
				}
			}
		}
	}

	/**
	 * Once a CMD_SPEAK message is received, modify the TO field to be the TTS interface, and then 
	 *	send it back out to the CCP.
	 */
	public void speak(Message msg) {
		System.out.println("Relaying TTS message...");
		// The sender is replaced with this module's id, so the relayed message appears to come
		// from here.
		msg.setTo(TTS_INTERFACE);
		msg.setFrom(modId);
		ccpClient.sendMessage(msg);
	}

	public void action(Message msg) {
		List<Action> actions = readActions(actionsPath);
		if (actions != null) {
			Action action = matchAction(CcpHelpers.convertByteArraytoString(msg.getMarAttachment()), actions);
			if (action == null) {
				System.out.println("Action message not recognized.");
			}
			else {
				System.out.println("Sending Action message for '" + action.getText() + "'...");
			}
			// A null action is passed on too; sendActionMessage then sends nothing.
			sendActionMessage(action);
		}
	}

	public void input(Message msg) {
		System.out.println("WARN: PT Input is not yet supported.");
	}

	/**
	 * Make the current thread sleep for <code>ms</code> milliseconds.
	 * @param ms		Number of milliseconds to sleep for.
	 */
	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Each line holds the action text followed by the fields of its message,
	 *	separated by ACTION_DELIMITER; a line with fewer fields, such as a blank
	 *	one, is skipped. Returns null if the file can't be read.
	 */
	private List<Action> readActions(String path) {
		// The actions file is re-read on every CMD_ACTION message, so edits to it apply without a
		// restart. A line with fewer than five fields is skipped and fields past the fifth are
		// ignored. Because split drops trailing empty strings, "wave;A;B;C;" yields four fields
		// and is skipped too.
		List<Action> actions = new ArrayList<Action>();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			
			String line;
			while ((line = br.readLine()) != null) {
				String[] l = line.split("" + ACTION_DELIMITER);
				if (l.length < 5) {
					continue;
				}
				actions.add(new Action(l[0], new ActionMessage(l[1], modId, l[2], l[3], l[4])));
			}
		}
		catch (Exception ex) {
			File file = new File(path);
			System.out.println("Error reading from " + file.getAbsolutePath());
			return null;
		}
		return actions;
	}

	private Action matchAction(String userInput, List<Action> actions) {
		// No break, so when several lines match case-insensitively, the last one in the file wins.
		Action action = null;
		for (Action a : actions) {
			if (a.getText().equalsIgnoreCase(userInput)) {
				action = a;
			}
		}
		return action;
	}

	private void sendActionMessage(Action action) {
		if ((ccpClient != null) && (action != null)) {
			Message msgToSend;
			try {
				// The sender is always this module's id, whatever the file says.
				msgToSend = new Message(action.getMessage().getTo(), modId, action.getMessage().getType(),
						action.getMessage().getFlags(), CcpHelpers.convertStringToByteArray(action.getMessage().getAttachment()));
				ccpClient.sendMessage(msgToSend);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		try {
			InterfaceMain interfaceMain = new InterfaceMain(MOD_ID, CCP_CFG_FILE);
			interfaceMain.connectToCcp();
			interfaceMain.run();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
