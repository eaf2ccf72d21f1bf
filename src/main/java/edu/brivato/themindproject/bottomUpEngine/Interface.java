package edu.brivato.themindproject.bottomUpEngine;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;
import edu.brivato.themindproject.CCPClient.MessageFieldLengthException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class represents the external interface for the Bottom-Up
 * CCP module, and also perpetually calls the engine of the module.
 */

public class Interface {
	/**
	 * Whether or not to quit the use of CCP through this module
	 */
	private boolean quit = false;
	
	/**
	 * The bottom-up engine of the module that operates on all of the
	 * operations in the hierarchy
	 */
	private BottomUpThread buThread = new BottomUpThread();
	
	/**
	 * The CCP client used to send and receive messages for the interface of this module
	 */
	private CcpClient ccpClient;
	
	/**
	 * The only constructor for the class instance.  Does not do anything
	 */
	public Interface() {
		
	}
	
	/**
	 * Starts the use of CCP through this module.
	 */
	public void run() {
		// get CCP client and helper from global
		ccpClient = Global.getInterfaceCcpClient();
		// The returned client is not kept. The call is made here so the helper connects before the
		// engine thread starts, and early actions that drive the wheels do not block on
		// connecting.
		Global.getHelperCcpClient();
		
		// run the engine thread in the background
		new Thread(buThread).start();
		
		// start the loop for the interface
		quit = false;
		// quit is checked only between received messages. Types and flags that match no branch get
		// no reply.
		while (!quit) {
			// Receive a message from CCP
			Message r_msg = ccpClient.receiveMessage();
			
			// Check if message type is a request
			if (r_msg.getType().equalsIgnoreCase(Global.REQUEST)) {
				// Check if message type is a request for the Current Hierarchy
				if (r_msg.getFlags().equalsIgnoreCase(Global.CURRENT_HIERARCHY)) {
					/* ***********************************************************
					 *  Method to send message to the CCP message sender to
					 *  respond to the request for the Current Hierarchy
					 * ***********************************************************/
					sendCurHierarchy(r_msg);
				}
				// Check if message type is a request for the Valid Hierarchies
				else if (r_msg.getFlags().equalsIgnoreCase(Global.VALID_HIERARCHIES)) {
					/* ***********************************************************
					 *  Method to send message to the CCP message sender to
					 *  respond to the request for the Valid Hierarchies
					 * ***********************************************************/ 	
					ccpClient.sendMessage(createMessage(r_msg.getFrom(),
							r_msg.getTo(), Global.RESPONSE, Global.VALID_HIERARCHIES, Global.HIERARCHIES));
				}
			}
			// Check if message type is a set
			else if (r_msg.getType().equalsIgnoreCase(Global.SET)) {
				// Check if message type is set for the Current Hierarchy
				if (r_msg.getFlags().equalsIgnoreCase(Global.CURRENT_HIERARCHY)) {
					/* ***********************************************************
					 *  This is a method call to set the current hierarchy in the BottomUpThread
					 * ***********************************************************/
					setCurHierarchy(r_msg);
				}
			}
		}
	}
	
	/**
	 * Stops CCP for this module.
	 */
	public void stop() {
		quit = true;
	}

	/**
	 * Sets the hierarcy within the BottomUpThread given a list of class names.
	 * The given message's attachment is a byte array containing the class names
	 * of the actions to use separated by the semicolumn: ;
	 * @param r_msg - the message to set from.
	 */
	private void setCurHierarchy(Message r_msg) {
		// Starts false, so a message without an attachment gets a FAILED confirmation.
		boolean success = false;
		if (r_msg.hasAttachment()) {
			success = true;
			List<BottomUpAction> actions = new ArrayList<BottomUpAction>();
			
			// StringTokenizer skips empty tokens, so "Forward;;Stop;" gives two names. An empty
			// attachment gives an empty list with success, which clears the hierarchy.
			StringTokenizer tok = new StringTokenizer(
					CcpHelpers.convertByteArraytoString(r_msg.getMarAttachment()), ";");
			while (tok.hasMoreTokens()) {
				String curToken = tok.nextToken();
				try {
					// Each token is a simple class name in the actions package. The class must
					// have a public no-argument constructor and implement BottomUpAction, or the
					// exception below rejects it.
					Class<?> newClass = Class.forName(
							"edu.brivato.themindproject.bottomUpEngine.actions." + curToken);
					BottomUpAction newAction = (BottomUpAction)newClass.newInstance();
					actions.add(newAction);
				} catch (Exception ex) {
					// stop reading actions on error
					success = false;
					// One bad name rejects the whole list, and the hierarchy already in place
					// stays.
					break;
				}
			}
			
			// set the new hierarchy, if every action was read
			if (success) {
				// Takes effect on the engine's next cycle. SUCCESS confirms only that the list was
				// accepted.
				buThread.setHierarchy(actions);
			}
			
			// print set action
			System.out.println("Set Hierarchy: " + 
					CcpHelpers.convertByteArraytoString(r_msg.getMarAttachment()));
		}

		// create appropriate message and send
		if (success) {
			// The reply swaps addresses: the request's sender becomes the recipient.
			ccpClient.sendMessage(createMessage(r_msg.getFrom(),
					r_msg.getTo(), Global.CONFIRMATION,
					Global.SET + " " + Global.CURRENT_HIERARCHY,
					Global.SUCCESS));
		} else {
			ccpClient.sendMessage(createMessage(r_msg.getFrom(),
					r_msg.getTo(), Global.CONFIRMATION,
					Global.SET + " " + Global.CURRENT_HIERARCHY,
					Global.FAILED));
		}
	}

	/**
	 * Sends the list of actions in the current hierarchy to the CCP module
	 * that sent the message
	 * @param r_msg - the message that requested info about the current hierarchy
	 */
	private void sendCurHierarchy(Message r_msg) {
		List<BottomUpAction> actions = buThread.getHierarchy();
		if (actions != null) {
			StringBuilder currentHierarchy = new StringBuilder();
			// getSimpleName gives the same names setCurHierarchy accepts, so a reply such as
			// "Avoid;Forward;" can be sent back as a SET.
			for (BottomUpAction e : actions) {
				// Use the Java Reflection API to parse out the class name
				currentHierarchy.append(
						e.getClass().getSimpleName());
				// Append a semicolon as the delimiter
				currentHierarchy.append(";");
			}
			
			ccpClient.sendMessage(createMessage(r_msg.getFrom(),
					r_msg.getTo(), Global.RESPONSE,
					Global.CURRENT_HIERARCHY, currentHierarchy.toString()));
		} else {
			// Send empty string to indicate nothing in hierarchy
			ccpClient.sendMessage(createMessage(r_msg.getFrom(),
					r_msg.getTo(), Global.RESPONSE,
					Global.CURRENT_HIERARCHY, ""));
		}
		
	}
	
	/**
	 * Creates a Message object used to send to the CCP client
	 * @param to - the location of the data
	 * @param from - the location where the data is coming from
	 * @param type - the type of the message.  Used when the low level protocol does not handle it
	 * @param flags - temporary values like error messages or execution times
	 * @param attachment - the text to attach to the message
	 * @return Message object that is valid, or null if an error was caught
	 */
	private Message createMessage(String to, String from, String type, String flags, String attachment) {
		// Returns null when a field is too long for a Message; callers pass the result straight to
		// sendMessage.
		Message msg = null;
		try {
			msg = new Message(to, from, type, flags, CcpHelpers.convertStringToByteArray(attachment));
		} catch (MessageFieldLengthException e) {
			e.printStackTrace();
		}
		
		return msg;
	}
	
	public static void main(String[] args) {
		new Interface().run();
	}
}
