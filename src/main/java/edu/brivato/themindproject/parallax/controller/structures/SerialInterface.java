package edu.brivato.themindproject.parallax.controller.structures;

import edu.brivato.themindproject.serialport.SerialPortConnection;

/**
 * Simple interface for accessing a USB serial port.
 */
public class SerialInterface {

	/**
	 * Status codes returned by the int-valued commands.
	 */
	public static final int ERR_NONE = 0;
	public static final int ERR_CONNECTION = 1;
	public static final int ERR_TIMEOUT = 2;

	/**
	 * Terminates every command except setServoPositions, which ends with 10h instead.
	 */
	private static final String SC = "\r";  // Command Prompt
	private static final String VERSION = "!!SCVER?"; // Return Command Version and Feature List
	private static final String REQUEST_SERVO_POSITION = "!!SCRSP"; // Request Servo Position
	private static final String SERVO_DISABLE = "!!SCPSD"; // Servo Disable
	private static final String SERVO_ENABLE = "!!SCPSE"; // Servo Enable
	private static final String SET_BAUDRATE = "!!SCSBR"; // Set Baudrate
	private static final String PING = "!!SCPING"; // Request Ping from Device
	private static final String POD_TIME_UNTIL_IDLE = "!!SCPTUI"; // Check Tenths of a Second until Pod i is Idle
	private static final String SET_ALL_SERVO_POSITIONS = "!!SCASP"; //Set All Servo Positions

	/**
	 * Polls every 50 ms, for up to 500 ms, for the port to report open. Returns null if it is open
	 * by then, otherwise the port. Callers treat null as a connection failure.
	 */
	private static SerialPortConnection getConnection(String comPort, int baud) {
		SerialPortConnection spPort = new SerialPortConnection(comPort, baud);
		
		long endTime = System.currentTimeMillis() + 500;
		while (!spPort.isOpen() && System.currentTimeMillis() < endTime) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		if (spPort.isOpen()) {
			return null;
		} else {
			return spPort;
		}
	}

	/**
	 * Checks the tenths of a second until a pod is idle.
	 * 
	 * @param pod
	 *            The pod to check.
	 * @return The tenths of a second until the pod is idle.
	 */
	public static int getPodTimeUntilIdle(String comPort, int baud, int pod) {
		SerialPortConnection spPort = getConnection(comPort, baud);
		
		if (spPort == null) {
			return ERR_CONNECTION;
		}
		
		// Any failure after connecting returns 0, the same value as a pod that is already idle.
		try {
			spPort.open();
			
			if (!spPort.isOpen()) {
				spPort.close();
				return 0;
			}
			
			try {
				// If setting the timeout fails, the failure is logged and the query is still sent.
				spPort.setReadTimeout(500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			try {
				spPort.write(POD_TIME_UNTIL_IDLE);
	
				int[] data = new int[1];
				// The pod number goes out as a single element between the command and the
				// terminator.
				data[0] = pod;
				spPort.write(data, 0, 1);
	
				spPort.write(SC);
	
				int[] buffer = new int[1];
				// The reply is a single value in tenths of a second, so 25 means 2.5 s.
				spPort.read(buffer, 0, 1);
	
				spPort.close();
				
				return buffer[0];
			} catch (Exception ex) {
				spPort.close();
				return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Does a simple test to determine if a USB port is connected to a
	 * ParallaxController.
	 */
	public static boolean ping(String comPort, int baud) {
		SerialPortConnection spPort = getConnection(comPort, baud);
		
		if (spPort == null) {
			return false;
		}
		
		try {
			spPort.open();

			if (!spPort.isOpen()) {
				spPort.close();
				return false;
			}
			
			spPort.setReadTimeout(200);
			
			try {
				spPort.write(PING);
				spPort.write(SC);

				// Only the first char is read. The device counts as present only if that char is
				// the value 1.
				char buffer[] = new char[12];
				spPort.read(buffer, 0, 1);
				
				spPort.close();
				
				if (buffer[0] != 1) {
					return false;
				} else {
					return true;
				}
			} catch (Exception ex) {
				spPort.close();
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Gets the command version and feature list from the Parallax Servo
	 * Controller.
	 */
	public static String getVersion(String comPort, int baud) {
		SerialPortConnection spPort = getConnection(comPort, baud);
		
		if (spPort == null) {
			return null;
		}
		
		try {
			spPort.open();

			if (spPort.isOpen()) {
				spPort.setReadTimeout(500);
				
				try {
					spPort.write(VERSION);
					spPort.write(SC);

					// Gives the device 200 ms to answer, then reads up to 12 chars. A longer reply
					// is cut at 12.
					Thread.sleep(200);
	
					StringBuilder sb = new StringBuilder();
					char buffer[] = new char[12];
					
					int numRead = spPort.read(buffer, 0, 12);
					
					for (int i = 0; i < numRead; i++) {
						sb.append(buffer[i]);	
					}

					spPort.close();
					return sb.toString();
				} catch (Exception ex) {
					spPort.close();
					return null;
				}
			} else {
				spPort.close();
				return null;
			}
		} catch (Exception ex) {
		}
		
		return null;
	}

	/**
	 * Enables a servo (channel) on a ParallaxController.
	 */
	public static int turnMotorOn(String comPort, int baud, int servo) {
		SerialPortConnection spPort = getConnection(comPort, baud);
		
		if (spPort == null) {
			return ERR_CONNECTION;
		}
		
		try {
			spPort.open();
			
			if (spPort.isOpen()) {
				int[] data = new int[1];
				// The servo number is written as one element after the command.
				data[0] = servo;
				
				spPort.write(SERVO_ENABLE);
				
				spPort.write(data, 0, 1);
				spPort.write(SC);

				spPort.close();
				return ERR_NONE;
			} else {
				spPort.close();
				return ERR_CONNECTION;
			}
		} catch (Exception ex) {
			return ERR_CONNECTION;
		}
	}

	/**
	 * Disables a servo or (channel) on a ParallaxController.
	 */
	public static int turnMotorOff(String comPort, int baud, int servo) {
		SerialPortConnection spPort = getConnection(comPort, baud);
		
		if (spPort == null) {
			return ERR_CONNECTION;
		}
		
		try {
			spPort.open();
			
			if (spPort.isOpen()) {
				int[] data = new int[1];
				data[0] = servo;

				spPort.write(SERVO_DISABLE);

				spPort.write(data, 0, 1);
				spPort.write(SC);

				spPort.close();
				return ERR_NONE;
			} else {
				spPort.close();
				return ERR_CONNECTION;
			}
		} catch (Exception ex) {
			return ERR_CONNECTION;
		}
	}

	/**
	 * Sets the positions for multiple servos or channels in one command.
	 */
	public static int setServoPositions(String comPort, int baud, ServoPosition[] servoPositions) {
		SerialPortConnection spPort = getConnection(comPort, baud);
		
		if (spPort == null) {
			return ERR_CONNECTION;
		}

		try {
			spPort.open();
			
			if (spPort.isOpen()) {
				spPort.write(SET_ALL_SERVO_POSITIONS);

				// Each servo adds four values: channel, speed (sent as the ramp), position low
				// byte and position high byte.
				for (ServoPosition sp : servoPositions) {
					int[] data = formatPscPositionCommand(sp.servo, sp.speed,
							sp.position);

					spPort.write(data, 0, 4);
				}

				// This command ends with 10h rather than the carriage return.
				spPort.write("\u0010"); // 10h
				spPort.close();
				return ERR_NONE;
			} else {
				spPort.close();
				return ERR_CONNECTION;
			}
		} catch (Exception ex) {
			return ERR_CONNECTION;
		}
	}

	/**
	 * Requests the position of a servo (channel), which is put in
	 * returnPosition[0].
	 */
	public static int getServoPosition(String comPort, int baud, int servo,
			int[] returnPosition) {
		// Cleared first so it reads 0 on every failure path.
		returnPosition[0] = 0;
		SerialPortConnection spPort = getConnection(comPort, baud);

		if (spPort == null) {
			return ERR_CONNECTION;
		}

		try {
			spPort.open();

			if (spPort.isOpen()) {
				spPort.setReadTimeout(500);
				
				try {
					int[] data = new int[1];
					data[0] = servo;

					spPort.write(REQUEST_SERVO_POSITION);

					spPort.write(data, 0, 1);
					spPort.write(SC);

					Thread.sleep(200);

					// The reply has three values. The first is ignored, the second is the high
					// byte and the third is the low byte.
					int buffer[] = new int[3];
					
					spPort.read(buffer, 0, 3);
					
					returnPosition[0] = dPos(buffer[1], buffer[2]);

					spPort.close();
					return ERR_NONE;
				} catch (Exception ex) {
					spPort.close();
					return ERR_TIMEOUT;
				}
			} else {
				return ERR_CONNECTION;
			}
		} catch (Exception ex) {
			return ERR_CONNECTION;
		}
	}

	// Sets the baud rate back to 2400.
	public static int setBaud2400(String comPort, int curBaud) {
		SerialPortConnection spPort = getConnection(comPort, curBaud);

		if (spPort == null) {
			return ERR_CONNECTION;
		}

		try {
			spPort.open();
			
			if (!spPort.isOpen()) {
				return ERR_CONNECTION;
			}
			
			int[] data = new int[1];
			// An argument of 0 selects 2400 baud; SetBaud38400 sends 1.
			data[0] = 0;

			spPort.write(SET_BAUDRATE);

			spPort.write(data, 0, 1);
			spPort.write(SC);

			spPort.close();
			return ERR_NONE;
		} catch (Exception ex) {
			return ERR_CONNECTION;
		}
	}

	// Sets the baud rate up to 38400.
	public static int SetBaud38400(String comPort, int curBaud) {
		SerialPortConnection spPort = getConnection(comPort, curBaud);

		if (spPort == null) {
			return ERR_CONNECTION;
		}

		try {
			spPort.open();

			if (!spPort.isOpen()) {
				return ERR_CONNECTION;
			}

			int[] data = new int[1];
			data[0] = 1;
			
			spPort.write(SET_BAUDRATE);
			spPort.write(data, 0, 1);
			spPort.write(SC);

			spPort.close();
			return ERR_NONE;
		} catch (Exception ex) {
			return ERR_CONNECTION;
		}
	}

	// Packs channel, ramp and position (low byte, then high byte) into a position command.
	private static int[] formatPscPositionCommand(int channel, int ramp,
			int position) {
		int[] data = new int[4];
		// Channel and ramp are cut to their low 8 bits. Values above 127 become negative ints.
		data[0] = (byte) channel;
		data[1] = (byte) ramp;
		data[2] = (byte) (position & 0xFF);
		// Keeps bits 8 to 15; higher bits are dropped. For example, 1000 (0x03E8) gives (byte)0xE8
		// = -24 and 3.
		data[3] = (byte) ((position & 0xFF00) / 256);

		return data;
	}

	// Combines a high and a low byte into a position.
	private static int dPos(int highbyte, int lowbyte) {
		// For example, high 3 and low 232 gives 768 + 232 = 1000.
		return (highbyte << 8) + lowbyte;
	}

}
