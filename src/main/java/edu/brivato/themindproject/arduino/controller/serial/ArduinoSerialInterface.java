/*
 * Static helpers that drive a board over a serial port by sending command frames and reading short
 * replies. Each public method takes a port name and baud rate and calls connect, which reuses one
 * shared connection or replaces it. It then hands off to a private overload that writes HEADER
 * plus a one-letter command and then int arguments; read commands pause briefly and read the
 * reply. Errors are swallowed and show up only as default results: null, false, 0 or -1, or, for
 * commands with no reply, nothing at all. Because the connection is a single static field, only
 * one port is open at a time, and addressing another port closes the current one.
 */
package edu.brivato.themindproject.arduino.controller.serial;

import edu.brivato.themindproject.serialport.SerialPortConnection;

public class ArduinoSerialInterface
{
	/**
	 * Values sent as the second int of the mode and level commands; the boolean parameters map
	 * true to OUTPUT or HIGH and false to INPUT or LOW.
	 */
	public static final int INPUT=0;
    public static final int OUTPUT=1;
    public static final int LOW=0;
    public static final int HIGH=1;
    
    /**
     * Every command frame starts with this prefix, followed by exactly one command letter.
     */
    private static final String HEADER="!!AR";
	
	/**
	 * Shared by every call in the class; it is null when no port has been opened, or after
	 * disconnect has closed it.
	 */
	private static SerialPortConnection connection=null;
	
	/**
	 * Returns the cached connection when it is open on the same port name. Otherwise it closes the
	 * cached one, builds a new connection, polls isOpen for up to 200 ms, then calls open() and
	 * caches the result on success. On failure it returns null, and by then any earlier connection
	 * has already been closed.
	 */
	private static SerialPortConnection connect(String portName, int baud)
	{
		if (connection!=null && connection.isOpen())
		{
			if (connection.getPortName().equals(portName)) return connection;
			disconnect(); //another port is asked for
		}
		SerialPortConnection serialPort=new SerialPortConnection(portName,baud);
		// The deadline is 200 ms with 50 ms sleeps, so the loop sleeps at most about four times.
		// An interrupt is ignored and polling continues.
		long endTime=System.currentTimeMillis()+200;
		while (!serialPort.isOpen() && System.currentTimeMillis()<endTime)
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{}
		// Success here depends only on open(), not on whether the wait loop saw isOpen become
		// true.
		if (serialPort.open())
		{
			connection=serialPort;
			return serialPort;
		}
		return null;
	}
	
	/**
	 * Does nothing unless the cached connection is open; clearing the field makes the next connect
	 * build a fresh connection.
	 */
	public static void disconnect()
	{
		if (connection!=null && connection.isOpen())
		{
			connection.close();
			connection=null;
		}
	}
	
	/**
	 * Any non-null version reply counts as alive. The port stays cached as the shared connection
	 * even when the reply fails, so probing many ports moves the connection from port to port.
	 */
	public static boolean ping(String portName, int baud)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return false;
		return ping(connection);
	}
	
	private static boolean ping(SerialPortConnection connection)
	{
		if (getVersion(connection)!=null)
			return true;
		
		return false;
	}
	
	public static String getVersion(String portName, int baud)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return null;
		return getVersion(connection);
	}
	
	/**
	 * Sends command V, waits 20 ms and reads up to 10 chars. It returns null when read reports 0
	 * or fewer, or on any exception. All 10 buffer slots are appended whatever the count, so a
	 * 4-char reply gives a 10-char string ending in six '\0' chars.
	 */
	private static String getVersion(SerialPortConnection connection)
	{
		try
		{
			if (connection.isOpen())
			{
				// A 500 ms read timeout is set before each exchange, so a silent device gives up
				// the read after that.
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"V");
					Thread.sleep(20);
					StringBuilder sb=new StringBuilder();
					char[] buffer=new char[10];
					if (connection.read(buffer,0,buffer.length)<=0) return null; //nothing answered
					for (int i=0;i<buffer.length;i++)
						sb.append(buffer[i]);
					return sb.toString();
				}
				catch (Exception ex)
				{}
			}
		}
		catch (Exception ex)
		{}
		
		return null;
	}
	
	public static void pinMode(String portName, int baud, int pin, boolean mode)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			pinMode(connection,pin,mode);
	}
	
	/**
	 * Command A carries two ints, the pin and then OUTPUT (1) or INPUT (0); no reply is read.
	 */
	private static void pinMode(SerialPortConnection connection, int pin, boolean mode)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"A");
					int[] bSend=new int[2];
					bSend[0]=pin;
					if (mode)
						bSend[1]=OUTPUT;
					else
						bSend[1]=INPUT;
					connection.write(bSend,0,2);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void digitalWrite(String portName, int baud, int pin, boolean value)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			digitalWrite(connection,pin,value);
	}
	
	/**
	 * Command B carries the pin and then HIGH or LOW; nothing is read back.
	 */
	private static void digitalWrite(SerialPortConnection connection, int pin, boolean value)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"B");
					int[] bSend=new int[2];
					bSend[0]=pin;
					if (value)
						bSend[1]=HIGH;
					else
						bSend[1]=LOW;
					connection.write(bSend,0,2);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static boolean digitalRead(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return false;
		return digitalRead(connection,pin);
	}
	
	/**
	 * Command C plus the pin, then a 20 ms pause and a one-value read. Any nonzero value counts as
	 * HIGH. A closed port or an exception returns false, which looks the same as LOW.
	 */
	private static boolean digitalRead(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				try
				{
					connection.setReadTimeout(500);
					connection.write(HEADER+"C");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
					Thread.sleep(20);
					int[] buffer=new int[1];
					connection.read(buffer);
					if (buffer[0]==0) return false;
					return true;
				}
				catch (Exception ex)
				{
					return false;
				}
			}
		}
		catch (Exception ex)
		{}
		
		return false;
	}
	
	public static boolean[] digitalReadBatch(String portName,int baud, int[] pins)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return null;
		return digitalReadBatch(connection,pins);
	}
	
	/**
	 * Sends the lowercase c command once, then queries pins one at a time in array order so ret[i]
	 * matches pins[i]. A final value of 13 follows the last pin. An exception partway through
	 * returns null and drops the values already read. An empty pins array sends only the header
	 * and 13 and returns an empty array.
	 */
	private static boolean[] digitalReadBatch(SerialPortConnection connection, int[] pins)
	{
		try
		{
			if (connection.isOpen())
			{
				try 
				{
					connection.setReadTimeout(500);
					boolean[] ret=new boolean[pins.length];
					connection.write(HEADER+"c");
					for (int i=0;i<pins.length;i++)
					{
						int[] bSend=new int[1];
						bSend[0]=pins[i];
						connection.write(bSend,0,1);
						// The 10 ms pause per pin sets the cost of a batch; for example, 8 pins
						// take at least 80 ms.
						Thread.sleep(10);
						int[] buffer=new int[1];
						connection.read(buffer);
						ret[i]=(buffer[0]!=0);
					}
					int[] bSend=new int[1];
					bSend[0]=13;
					connection.write(bSend,0,bSend.length);
					return ret;
				}
				catch(Exception ex)
				{}
			}
		}
		catch (Exception ex)
		{}
		
		return null;
	}
	
	public static void analogWrite(String portName, int baud, int pin, int value)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			analogWrite(connection,pin,value);
	}
	
	/**
	 * Command D carries the pin and the value as given; any range check, such as the 0 to 255
	 * noted by the caller, is not applied here.
	 */
	private static void analogWrite(SerialPortConnection connection, int pin, int value)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"D");
					int[] bSend=new int[2];
					bSend[0]=pin;
					bSend[1]=value;
					connection.write(bSend,0,2);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static int analogRead(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return 0;
		return analogRead(connection,pin);
	}
	
	/**
	 * Command E plus the pin, a 20 ms pause, then two values combined high first by bitshift; for
	 * example, 3 and 255 give 1023. An exception gives -1, while the public overload returns 0
	 * when no connection opens.
	 */
	private static int analogRead(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				try
				{
					connection.setReadTimeout(500);
					connection.write(HEADER+"E");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
					Thread.sleep(20);
					int[] buffer=new int[2];
					connection.read(buffer);
					return bitshift(buffer[0],buffer[1]);
				}
				catch (Exception ex)
				{}
			}
		}
		catch (Exception ex)
		{}
		
		return -1;
	}
	
	public static int[] analogReadBatch(String portName, int baud, int[] pins)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return null;	
		return analogReadBatch(connection,pins);
	}
	
	/**
	 * Works like digitalReadBatch with the lowercase e command, reading two values per pin and
	 * combining each pair through bitshift.
	 */
	private static int[] analogReadBatch(SerialPortConnection connection, int[] pins)
	{
		try
		{
			if (connection.isOpen())
			{
				try 
				{
					connection.setReadTimeout(500);
					int[] ret=new int[pins.length];
					connection.write(HEADER+"e");
					for (int i=0;i<pins.length;i++)
					{
						int[] bSend=new int[1];
						bSend[0]=pins[i];
						connection.write(bSend,0,1);
						Thread.sleep(10);
						int[] buffer=new int[2];
						connection.read(buffer);
						ret[i]=bitshift(buffer[0],buffer[1]);
					}
					int[] bSend=new int[1];
					bSend[0]=13;
					connection.write(bSend,0,bSend.length);
					return ret;
				}
				catch(Exception ex)
				{}
			}
		}
		catch (Exception ex)
		{}
		
		return null;
	}
	
	public static void setStickyDigitalInput(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			setStickyDigitalInput(connection,pin);
	}
	
	/**
	 * Command F plus the pin; no reply is expected.
	 */
	private static void setStickyDigitalInput(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"F");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void unsetStickyDigitalInput(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			unsetStickyDigitalInput(connection,pin);
	}
	
	/**
	 * Command G plus the pin; it is the counterpart to F, with the same one-value frame.
	 */
	private static void unsetStickyDigitalInput(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"G");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void setServoMode(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			setServoMode(connection,pin);
	}
	
	/**
	 * Command H plus the pin switches the pin to servo handling on the board side.
	 */
	private static void setServoMode(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"H");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void unsetServoMode(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			unsetServoMode(connection,pin);
	}
	
	private static void unsetServoMode(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"I");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void servoWrite(String portName, int baud, int pin, int position)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			servoWrite(connection,pin,position);
	}
	
	/**
	 * Command J carries the pin and a raw position. ArduinoController has already shifted and
	 * clamped that position into 0 to 180.
	 */
	private static void servoWrite(SerialPortConnection connection, int pin, int position)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"J");
					int[] bSend=new int[2];
					bSend[0]=pin;
					bSend[1]=position;
					connection.write(bSend,0,2);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * When the arrays differ in length, nothing is sent and the call returns silently.
	 */
	public static void servoWrite(String portName, int baud, int[] pins, int[] positions)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null && pins.length==positions.length)
			servoWrite(connection,pins,positions);
	}
	
	/**
	 * Reuses command J with interleaved pin and position pairs and a closing 13. For example, pins
	 * {3,5} with positions {90,180} give a 5-slot array: 3, 90, 5, 180, 13.
	 */
	private static void servoWrite(SerialPortConnection connection, int[] pins, int[] positions)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"J");
					// The length is two slots per pin plus one for the closing 13, so index i goes
					// to slots 2i and 2i+1.
					int[] bSend=new int[pins.length*2+1];
					for (int i=0;i<pins.length;i++)
					{
						bSend[i*2]=pins[i];
						bSend[i*2+1]=positions[i];
					}
					bSend[bSend.length-1]=13;
					connection.write(bSend,0,bSend.length);
					return;
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static int servoRead(String portName, int baud, int pin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return -1;
		return servoRead(connection,pin);
	}
	
	/**
	 * Command K plus the pin returns one raw value, or -1 on an exception or a closed port.
	 * ArduinoController subtracts 90 from the result, so a failure reaches its callers as -91.
	 */
	private static int servoRead(SerialPortConnection connection, int pin)
	{
		try
		{
			if (connection.isOpen())
			{
				try
				{
					connection.setReadTimeout(500);
					connection.write(HEADER+"K");
					int[] bSend=new int[1];
					bSend[0]=pin;
					connection.write(bSend,0,1);
					Thread.sleep(20);
					int[] buffer=new int[1];
					connection.read(buffer);
					return buffer[0];
				}
				catch (Exception ex)
				{}
			}
		}
		catch (Exception ex)
		{}
		
		return -1;
	}
	
	public static int[] servoReadBatch(String portName, int baud, int[] pins)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection==null) return null;
		return servoReadBatch(connection,pins);
	}
	
	/**
	 * Same per-pin loop as the other batches, using lowercase k and one value per pin, with 13
	 * sent after the last pin.
	 */
	private static int[] servoReadBatch(SerialPortConnection connection, int[] pins)
	{
		try
		{
			if (connection.isOpen())
			{
				try 
				{
					connection.setReadTimeout(500);
					int[] ret=new int[pins.length];
					connection.write(HEADER+"k");
					for (int i=0;i<pins.length;i++)
					{
						int[] bSend=new int[1];
						bSend[0]=pins[i];
						connection.write(bSend,0,1);
						Thread.sleep(10);
						int[] buffer=new int[1];
						connection.read(buffer);
						ret[i]=buffer[0];
					}
					int[] bSend=new int[1];
					bSend[0]=13;
					connection.write(bSend,0,bSend.length);
					return ret;
				}
				catch(Exception ex)
				{}
			}
		}
		catch (Exception ex)
		{}
		
		return null;
	}
	
	public static void addServoAutoOff(String portName, int baud, int pin, int servoPin)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			addServoAutoOff(connection,pin,servoPin);
	}
	
	/**
	 * Command L carries the pin and the servo pin; no reply is read.
	 */
	private static void addServoAutoOff(SerialPortConnection connection, int pin, int servoPin)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"L");
					int[] bSend=new int[2];
					bSend[0]=pin;
					bSend[1]=servoPin;
					connection.write(bSend,0,2);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void removeServoAutoOff(String portName, int baud, int pin, int pinServo)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			removeServoAutoOff(connection,pin,pinServo);
	}
	
	/**
	 * Sends command L with the pin and the servo pin in the same two-value layout used by
	 * addServoAutoOff.
	 */
	private static void removeServoAutoOff(SerialPortConnection connection, int pin, int pinServo)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"L");
					int[] bSend=new int[2];
					bSend[0]=pin;
					bSend[1]=pinServo;
					connection.write(bSend,0,2);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void addMotorControllerAutoOff(String portName, int baud, int pin, int mcPin1, int mcPin2, int mcPinPwm)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			addMotorControllerAutoOff(connection,pin,mcPin1,mcPin2,mcPinPwm);
	}
	
	/**
	 * Command L with four values: the pin, the two motor controller pins and the PWM pin, in that
	 * order.
	 */
	private static void addMotorControllerAutoOff(SerialPortConnection connection, int pin, int mcPin1, int mcPin2, int mcPinPwm)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"L");
					int[] bSend=new int[4];
					bSend[0]=pin;
					bSend[1]=mcPin1;
					bSend[2]=mcPin2;
					bSend[3]=mcPinPwm;
					connection.write(bSend,0,4);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}
	public static void removeMotorControllerAutoOff(String portName, int baud, int pin, int mcPin1, int mcPin2, int mcPinPwm)
	{
		SerialPortConnection connection=connect(portName,baud);
		if (connection!=null)
			removeMotorControllerAutoOff(connection,pin,mcPin1,mcPin2,mcPinPwm);
	}
	
	/**
	 * Sends command L with the same four values in the same order as addMotorControllerAutoOff.
	 */
	private static void removeMotorControllerAutoOff(SerialPortConnection connection, int pin, int mcPin1, int mcPin2, int mcPinPwm)
	{
		try
		{
			if (connection.isOpen())
			{
				connection.setReadTimeout(500);
				try
				{
					connection.write(HEADER+"L");
					int[] bSend=new int[4];
					bSend[0]=pin;
					bSend[1]=mcPin1;
					bSend[2]=mcPin2;
					bSend[3]=mcPinPwm;
					connection.write(bSend,0,4);
				}
				catch (Exception e)
				{}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Combines two values as high times 256 plus low; for example, (2,10) gives 522. The result
	 * equals the 16-bit value only when each part is within 0 to 255.
	 */
	private static int bitshift(int highbyte, int lowbyte)
	{
		return (highbyte<<8)+lowbyte;
	}
}
