/*
 * Keeps the latest range readings and bumper states in static fields shared by the engine loop and
 * a background listener thread. init creates and connects two CCP clients, exits the process if a
 * client cannot be constructed, and starts BumperReceiveThread, which sets volatile alert flags
 * whenever a bumper reports true. update, called once per engine cycle, fetches the four analog
 * ranges in one request and reply. When that succeeds, it moves pending alerts into the bumper
 * fields. init must run first, because update and the listener use the clients that init creates.
 */
package edu.brivato.themindproject.bottomUpEngine;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;

/**
 * This class holds the values for the sensors
 */
public class SensorValues {
	private static CcpClient bumperCcpClient = null;
	private static CcpClient sensorCcpClient = null;

	private static int rangeFront = 0;
	private static int rangeBack = 0;
	private static int rangeLeft = 0;
	private static int rangeRight = 0;

	private static boolean bumperFL = false;
	private static boolean bumperFR = false;
	private static boolean bumperBL = false;
	private static boolean bumperBR = false;

	/**
	 * The listener thread writes these and update on the engine thread reads and clears them,
	 * hence volatile; an alert stays pending until a successful update consumes it.
	 */
	private static volatile boolean alertBumperFL = false;
	private static volatile boolean alertBumperFR = false;
	private static volatile boolean alertBumperBL = false;
	private static volatile boolean alertBumperBR = false;

	/**
	 * init resets this to false, and the listener loop runs only while it stays false.
	 */
	private static boolean quit = false;
	
	/**
	 * Initializes static resources for SensorValues class including the connection
	 * to the CCP server.  Should be called before any other function.
	 */
	public static void init() {
		quit = false;
		
		// Each client is created only once, and connect is retried with no pause until it returns
		// true.
		if (bumperCcpClient == null) {
			// connect to CCP for bumper echo function
			try {
				bumperCcpClient = new CcpClient(Global.MOD_ID_BUMPER, Global.CCP_CFG_LOCATION);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}

			boolean bumperConnected = false;
			while (!bumperConnected) {
				System.out.print("Connecting Bumper Alerter CCP Client... ");
				bumperConnected = bumperCcpClient.connect();
				
				if (bumperConnected) {
					System.out.println("Success.");
				} else {
					System.out.println("Failed.");
				}
			}
		}
		
		if (sensorCcpClient == null) {
			// connect to CCP for all sensor ops
			try {
				sensorCcpClient = new CcpClient(Global.MOD_ID_SENSORS, Global.CCP_CFG_LOCATION);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}

			boolean sensorConnected = false;
			while (!sensorConnected) {
				System.out.print("Connecting Sensor Requester CCP Client... ");
				sensorConnected = sensorCcpClient.connect();
				
				if (sensorConnected) {
					System.out.println("Success.");
				} else {
					System.out.println("Failed.");
				}
			}
		}
		
		Thread bumperThread = new Thread(new BumperReceiveThread());
		bumperThread.start();
	}

	/**
	 * Updates the values for alert bumpers and sensor ranges
	 */
	public static void update() {
		// Get analog values (sensors with ranges)
		String[] sensors = { Global.SENSOR_INTERFACE_RANGEF,
							 Global.SENSOR_INTERFACE_RANGEB,
							 Global.SENSOR_INTERFACE_RANGEL,
							 Global.SENSOR_INTERFACE_RANGER };
		// The returned values follow the order of the sensors array: index 0 front, 1 back, 2
		// left, 3 right.
		int[] values = getArduinoAnalogSensors(sensors);
		
		// On failure the ranges and bumper states keep their previous values, and any pending
		// alerts stay pending for the next cycle.
		if (values == null) {
			System.out.println("WARNING: Could not obtain sensor data.");
		} else {
			// Assign values
			rangeFront = values[0];
			rangeBack = values[1];
			rangeLeft = values[2];
			rangeRight = values[3];

			// Clear the bumper states
			bumperFL = false;
			bumperFR = false;
			bumperBL = false;
			bumperBR = false;

			// Check for bumper alerts
			if (alertBumperFL) {
				bumperFL = true;
				alertBumperFL = false;
			}
			if (alertBumperFR) {
				bumperFR = true;
				alertBumperFR = false;
			}
			if (alertBumperBL) {
				bumperBL = true;
				alertBumperBL = false;
			}
			if (alertBumperBR) {
				bumperBR = true;
				alertBumperBR = false;
			}
		}
	}
	
	// Get sensor values (updated in update())
	public static int getRangeFront() {
		return rangeFront;
	}

	public static int getRangeBack() {
		return rangeBack;
	}

	public static int getRangeLeft() {
		return rangeLeft;
	}

	public static int getRangeRight() {
		return rangeRight;
	}

	public static boolean isBumperFL() {
		return bumperFL;
	}

	public static boolean isBumperFR() {
		return bumperFR;
	}

	public static boolean isBumperBL() {
		return bumperBL;
	}

	public static boolean isBumperBR() {
		return bumperBR;
	}

	private static void alertBumperFL() {
		alertBumperFL = true;
	}

	private static void alertBumperFR() {
		alertBumperFR = true;
	}

	private static void alertBumperBL() {
		alertBumperBL = true;
	}

	private static void alertBumperBR() {
		alertBumperBR = true;
	}

	/**
	 * Listens for a bumper alert
	 */
	private static class BumperReceiveThread implements Runnable {
		@Override
		public void run() {
			// Subscribes to digital messages once, before listening; after that the listener only
			// receives.
			Message msg = new Message();
			msg.setTo(Global.SENSOR_INTERFACE_ID);
			msg.setFrom(Global.MOD_ID_BUMPER);
			msg.setType("SUBSCRIBE");
			msg.setFlags(Global.SENSOR_INTERFACE_DIGITAL);
			bumperCcpClient.sendMessage(msg);

			while (!quit) {
				msg = bumperCcpClient.receiveMessage();
				if (msg == null) {
					continue;
				}

				// Only ALERT messages from the sensor interface are handled; everything else is
				// dropped.
				if (!Global.SENSOR_INTERFACE_ID.equals(msg.getFrom())
						|| !Global.ALERT.equals(msg.getType())) {
					continue;
				}

				String sensorValue = CcpHelpers.convertByteArraytoString(msg.getMarAttachment());
				System.out.println("Digital sensor "
					+ msg.getFlags()
					+ "="
					+ sensorValue);
				if (Global.SENSOR_INTERFACE_BUMPERFL.equals(msg.getFlags())) {
					// Only "true", in any case, raises an alert; other values such as "false"
					// neither raise nor clear one.
					if (Global.TRUE.equalsIgnoreCase(sensorValue)) {
						alertBumperFL();
					}
				} else if (Global.SENSOR_INTERFACE_BUMPERFR.equals(msg.getFlags())) {
					if (Global.TRUE.equalsIgnoreCase(sensorValue)) {
						alertBumperFR();
					}
				} else if (Global.SENSOR_INTERFACE_BUMPERBL.equals(msg.getFlags())) {
					if (Global.TRUE.equalsIgnoreCase(sensorValue)) {
						alertBumperBL();
					}
				} else if (Global.SENSOR_INTERFACE_BUMPERBR.equals(msg.getFlags())) {
					if (Global.TRUE.equalsIgnoreCase(sensorValue)) {
						alertBumperBR();
					}
				}
			}
		}
	}

	/**
	 * Sends one ANALOG REQUEST and blocks for a single reply. Returns null when there is no reply,
	 * when the sender, type or flags do not match, or on any parse error.
	 */
	private static int[] getArduinoAnalogSensors(String[] sensors) {
		Message msg = new Message();
		msg.setTo(Global.SENSOR_INTERFACE_ID);
		msg.setFrom(Global.MOD_ID_SENSORS);
		msg.setType(Global.REQUEST);
		msg.setFlags(Global.SENSOR_INTERFACE_ANALOG);
		
		// For example, names RANGE_FRONT and RANGE_BACK become "RANGE_FRONT,RANGE_BACK", with no
		// trailing comma.
		StringBuilder sensorStr = new StringBuilder();
		for (int i = 0; i < sensors.length; i++) {
			sensorStr.append(sensors[i]);
			if (i < sensors.length-1) {
				sensorStr.append(",");
			}
		}
		msg.setMarAttachment(CcpHelpers.convertStringToByteArray(sensorStr.toString()));
		sensorCcpClient.sendMessage(msg);

		try {
			msg = sensorCcpClient.receiveMessage();
			if (msg == null) {
				return null;
			}

			// The reply's flags must exactly echo the requested name list, which ties the reply to
			// this request.
			if (!Global.SENSOR_INTERFACE_ID.equals(msg.getFrom())
					|| !Global.RESPONSE.equals(msg.getType())
					|| !sensorStr.toString().equals(msg.getFlags())) {
				return null;
			}
			
			String valuesStr = CcpHelpers.convertByteArraytoString(msg.getMarAttachment());
			// For example, "120,45,300,80" becomes {120,45,300,80}; a token such as "12a" throws
			// NumberFormatException, which the catch turns into null.
			String[] values = valuesStr.split(",");
			int[] vals = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				vals[i] = Integer.parseInt(values[i]);
			}
			return vals;
		} catch (Exception ex) { // handle read errors
			return null;
		}
	}
}
