package edu.brivato.themindproject.bottomUpEngine;

import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;

/**
 * This class provides some functions that make using the wheels easier
 */
public class Wheels {
	/**
	 * Speeds run from -255 to 255. The sign gives direction and 0 stops a wheel.
	 */
	private static final int FULL_SPEED_FORWARD = 255, FULL_SPEED_BACKWARD = -255, STOP_SPEED = 0;

	/*
	 * The following methods provide a shortcut to setting the speed of the
	 * wheels
	 */

	public static void forward() {
		setWheelSpeeds(FULL_SPEED_FORWARD, FULL_SPEED_FORWARD);
	}

	public static void arcLeftLarge() {
		// (int) truncates: 255*.7 = 178.5 gives 178, .5 gives 127, .2 gives 51. The slower left
		// wheel curves the path left.
		setWheelSpeeds((int)(FULL_SPEED_FORWARD*.7), FULL_SPEED_FORWARD);
	}

	public static void arcLeftMedium() {
		setWheelSpeeds((int)(FULL_SPEED_FORWARD*.5), FULL_SPEED_FORWARD);
	}

	public static void arcLeftSmall() {
		setWheelSpeeds((int)(FULL_SPEED_FORWARD*.2), FULL_SPEED_FORWARD);
	}

	public static void arcRightLarge() {
		// Mirror of the left arcs: the right wheel is slowed, so the path curves right.
		setWheelSpeeds(FULL_SPEED_FORWARD, (int)(FULL_SPEED_FORWARD*.7));
	}

	public static void arcRightMedium() {
		setWheelSpeeds(FULL_SPEED_FORWARD, (int)(FULL_SPEED_FORWARD*.5));
	}

	public static void arcRightSmall() {
		setWheelSpeeds(FULL_SPEED_FORWARD, (int)(FULL_SPEED_FORWARD*.2));
	}

	public static void turnLeft() {
		// Wheels at full speed in opposite directions turn in place.
		setWheelSpeeds(FULL_SPEED_BACKWARD, FULL_SPEED_FORWARD);
	}

	public static void turnRight() {
		setWheelSpeeds(FULL_SPEED_FORWARD, FULL_SPEED_BACKWARD);
	}

	public static void backwards() {
		setWheelSpeeds(FULL_SPEED_BACKWARD, FULL_SPEED_BACKWARD);
	}

	public static void stop() {
		setWheelSpeeds(STOP_SPEED, STOP_SPEED);
	}

	/**
	 * Sets the wheel speeds to the wheel speed values
	 * 
	 * @param speedL
	 *            The speed to set the left wheel to, negative numbers indicate
	 *            reverse
	 * @param speedR
	 *            The speed to set the right wheel to, negative numbers indicate
	 *            reverse
	 */
	public static void setWheelSpeeds(int speedL, int speedR) {
		System.out.println("Setting wheel speeds to (L=" + speedL + ",R="
				+ speedR + ")");
		// Left and right are two separate messages, so for a moment only the left wheel has its
		// new speed.
		Message msg = new Message();
		msg.setTo(Global.SENSOR_INTERFACE_ID);
		msg.setFrom(Global.MOD_ID_HELPER);
		msg.setType(Global.SENSOR_INTERFACE_OUTPUT);
		msg.setFlags(Global.SENSOR_INTERFACE_WHEEL_LEFT);
		String attachment = new StringBuilder().append(speedL).toString();
		msg.setMarAttachment(CcpHelpers.convertFieldToByteArray(attachment));
		// Fetched on every call; the first call blocks until the helper client connects.
		Global.getHelperCcpClient().sendMessage(msg);

		msg = new Message();
		msg.setTo(Global.SENSOR_INTERFACE_ID);
		msg.setFrom(Global.MOD_ID_HELPER);
		msg.setType(Global.SENSOR_INTERFACE_OUTPUT);
		msg.setFlags(Global.SENSOR_INTERFACE_WHEEL_RIGHT);
		attachment = new StringBuilder().append(speedR).toString();
		msg.setMarAttachment(CcpHelpers.convertFieldToByteArray(attachment));
		Global.getHelperCcpClient().sendMessage(msg);
	}
}
