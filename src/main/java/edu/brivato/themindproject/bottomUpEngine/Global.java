package edu.brivato.themindproject.bottomUpEngine;

import edu.brivato.themindproject.CCPClient.CcpClient;

/**
 * This class holds data such as CCP Module Names, CCP Message names, expected CCP 
 * Message fields, and other values that are unlikely to change
 */
public class Global {
	/**
	 * String that contains the names of all valid heirarchies, seperated by semi-colons.
	 * This may be transmitted to an interface for display to the user.
	 */
	public static final String HIERARCHIES = "Forward;TurnRight;TurnLeft;ArchRightLarge;ArchRightMedium;ArchRightSmall;" +
			"ArchLeftLarge;ArchLeftMedium;ArchLeftSmall;Avoid;AvoidSides;Escape;Stop;";
	
	/**
	 * The CCP module name for the interface to this module
	 */
	public static final String MOD_ID_INTERFACE = "BOTTOM-UP INTERFACE";
	/**
	 * The CCP module name for the helper for this module
	 */
	public static final String MOD_ID_HELPER = "BOTTOM-UP HELPER";
	/**
	 * The CCP module name for the bumper alerter for this module
	 */
	public static final String MOD_ID_BUMPER = "BOTTOM-UP BUMPER CLIENT";
	/**
	 * The CCP module name for the sensor requester for this module
	 */
	public static final String MOD_ID_SENSORS = "BOTTOM-UP SENSOR CLIENT";

	/**
	 * The path of the config file to be read by the CcpClient program in order to discover the location of the
	 * CCP server.
	 */
	public static final String CCP_CFG_LOCATION = "config/ccpinfo.properties";
	
	/**
	 * The CCP Client that is for the helper for the module
	 */
	private static CcpClient helperCcpClient = null;
	/**
	 * The CCP Client that is for the interface of this module
	 */
	private static CcpClient interfaceCcpClient = null;

	
	/**
	 * The name of the interface that is responsible for communication with the arduino
	 */
	public static final String SENSOR_INTERFACE_ID = "ARDUINO INTERFACE";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as a request for information
	 */
	public static final String SENSOR_INTERFACE_REQUEST = "REQUEST";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as a response for information request
	 */
	public static final String SENSOR_INTERFACE_RESPONSE = "RESPONSE";
	/**
	 * Partial name of the flag field the value of an Analog arduino sensor in CCP messages
	 */
	public static final String SENSOR_INTERFACE_ANALOG = "ANALOG";
	/**
	 * Partial name of the flag field the value of an Digital arduino sensor in CCP messages
	 */
	public static final String SENSOR_INTERFACE_DIGITAL = "DIGITAL";
	/**
	 * Partial name of the flag field the value of an Servo arduino sensor in CCP messages
	 */
	public static final String SENSOR_INTERFACE_SERVO_SET = "SERVO SET";
	/**
	 * Partial name of the flag field the value of an Output arduino sensor in CCP messages
	 */
	public static final String SENSOR_INTERFACE_OUTPUT = "OUTPUT";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as requesting/setting the front range
	 */
	public static final String SENSOR_INTERFACE_RANGEF = "RANGE_FRONT";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as requesting/setting the left range
	 */
	public static final String SENSOR_INTERFACE_RANGEL = "RANGE_LEFT";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as a requesting/setting the right range
	 */
	public static final String SENSOR_INTERFACE_RANGER = "RANGE_RIGHT";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as requesting/setting the back range
	 */
	public static final String SENSOR_INTERFACE_RANGEB = "RANGE_BACK";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as triggered by setting the 
	 * front left bumper
	 */
	public static final String SENSOR_INTERFACE_BUMPERFL = "BUMPER_FL";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as triggered by setting the 
	 * front right bumper
	 */
	public static final String SENSOR_INTERFACE_BUMPERFR = "BUMPER_FR";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as triggered by setting the 
	 * back left bumper
	 */
	public static final String SENSOR_INTERFACE_BUMPERBL = "BUMPER_BL";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as triggered by setting the 
	 * back right bumper
	 */
	public static final String SENSOR_INTERFACE_BUMPERBR = "BUMPER_BR";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as requesting/setting the left wheel
	 */
	public static final String SENSOR_INTERFACE_WHEEL_LEFT = "WHEEL_LEFT";
	/**
	 * The name of the flag field value of a CCP Message to identify the message as requesting/setting the right wheel
	 */
	public static final String SENSOR_INTERFACE_WHEEL_RIGHT = "WHEEL_RIGHT";
	
	/**
	 * The name of the attachment field value of a CCP Message to identify failure of a requested operation. 
	 * Used together with the CONFIRMATION value for the Type field of the Message.
	 */
	public static final String FAILED = "FAILED";

	/**
	 * The name of the attachment field value of a CCP Message to identify success of a requested operation. 
	 * Used together with the CONFIRMATION value for the Type field of the Message.
	 */
	public static final String SUCCESS = "SUCCESS";

	/**
	 * The name of the attachment field value of a CCP Message to identify true value of a requested operation. 
	 */
	public static final String TRUE = "true";

	/**
	 * The name of the attachment field value of a CCP Message to identify false value of a requested operation. 
	 */
	public static final String FALSE = "false";

	
	/**
	 * The name of the field value of a CCP Message to identify the message as an Alert.
	 */
	public static final String ALERT = "ALERT";

	/**
	 * The name of the type field value of a CCP Message to identify the message as a Request for information.
	 */
	public static final String REQUEST = "REQUEST";

	/**
	 * The name of the type field value of a CCP Message to identify the message as a Response that contains
	 * the information requested by another module.
	 */
	public static final String RESPONSE = "RESPONSE";
	
	/**
	 * The name of the type field value of a CCP Message to identify the message as a Confirmation
	 * that contains a status for the operation requested by another method.
	 */
	public static final String CONFIRMATION = "CONFIRMATION";
	
	/**
	 * The name of the type field value of a CCP message to identify the message as having a constant
	 * value that a module's component needs to be set to
	 */
	public static final String SET = "SET";
	
	/**
	 * The name of the flag field value of a CCP Message to identify the message as
	 * associating with the current hierarchy
	 */
	public static final String CURRENT_HIERARCHY = "CURRENT HIERARCHY";
	
	/**
	 * The name of the flag field value of a CCP Message to identify the message as 
	 * associating with the list of valid hierarchies
	 */
	public static final String VALID_HIERARCHIES = "VALID HIERARCHIES";
	
	/**
	 * The prefix of all of the action classes.
	 */
	public static final String ACTION_PREFIX = "Action";
	
	/**
	 * Gets the client for communication between the interface class and the CCP module
	 * @return The CCP client used for the interface
	 */
	public static CcpClient getInterfaceCcpClient() {
		// The first call creates and connects the client; later calls return that same instance
		// without reconnecting.
		if (interfaceCcpClient == null) {
			try {
				// Every client reads the same config file; only the module name tells them apart
				// on the CCP server.
				interfaceCcpClient = new CcpClient(Global.MOD_ID_INTERFACE, Global.CCP_CFG_LOCATION);
			} catch (Exception e) {
				System.out.println("Error constructing CCP client: " + Global.MOD_ID_INTERFACE);
				e.printStackTrace();
				
				// A construction failure ends the whole process with status 1, so this method
				// never returns a client that was not built.
				System.exit(1);
			}

			boolean interfaceConnected = false;
			// Retries without a limit or a pause, so the first call blocks until the server
			// accepts the connection.
			while (!interfaceConnected) {
				System.out.print("Connecting Interface CCP Client... ");
				interfaceConnected = interfaceCcpClient.connect();
				
				if (interfaceConnected) {
					System.out.println("Success.");
				} else {
					System.out.println("Failed.");
				}
			}
		}
		
		// Only reached once connect() has returned true.
		return interfaceCcpClient;
	}

	/**
	 * Gets the client for communication between the helper class and the CCP module
	 * @return The CCP client used for the helper
	 */
	public static CcpClient getHelperCcpClient() {
		// Same lazy, connect-once rule as the interface client. Wheels.setWheelSpeeds calls this
		// for every wheel command, so a first wheel command would block here until the connection
		// is made.
		if (helperCcpClient == null) {		
			try {
				// Uses the helper module name, so wheel commands are sent from a different CCP
				// identity than interface replies.
				helperCcpClient = new CcpClient(Global.MOD_ID_HELPER, Global.CCP_CFG_LOCATION);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error constructing CCP Client: " + MOD_ID_HELPER);
				
				// As with the interface client, failure ends the process and callers never get
				// null back.
				System.exit(1);
			}
			
			boolean helperConnected = false;
			// Blocks until connected; no wheel message is sent before this loop ends.
			while (!helperConnected) {
				System.out.print("Connecting Helper CCP Client... ");
				helperConnected = helperCcpClient.connect();
				
				if (helperConnected) {
					System.out.println("Success.");
				} else {
					System.out.println("Failed.");
				}
			}
		}
		// The same instance is shared by every wheel command after the first call.
		return helperCcpClient;
	}
}
