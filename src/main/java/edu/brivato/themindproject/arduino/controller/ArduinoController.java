package edu.brivato.themindproject.arduino.controller;

import edu.brivato.themindproject.arduino.controller.serial.ArduinoSerialInterface;
import edu.brivato.themindproject.serialport.SerialPortConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ArduinoController
{
	private String portName;
	
	/**
	 * Every call passes this rate, but an open connection to the same port is reused without
	 * comparing rates, so a different rate only applies once the port is reopened.
	 */
	public static final int BAUD=57600;

	public static enum PinMode {INPUT,OUTPUT,SERVO}
	/**
	 * These map PinMode onto the boolean that ArduinoSerialInterface.pinMode takes, where true
	 * means OUTPUT.
	 */
	private static final boolean INPUT=false;
	private static final boolean OUTPUT=true;
	
	/**
	 * Uses the first board that answers a ping, and throws IndexOutOfBoundsException if no board
	 * answers.
	 */
	public ArduinoController() throws IndexOutOfBoundsException
	{
		this(0);
	}
	
	/*
	 * Searches for the Arduino Board at index
	 * 
	 * To find arduino at index, tries all of the com ports installed on the system and finds response
	 * from those with Arduino Boards on them
	 * 
	 * IndexOutOfBoundsException will be thrown if Arduino Board was not found at index.
	 * 
	 * It is recommended to use bullet proof way of connecting with an Arduino Board:
	 * 		
	 * 		private boolean tryConnectArduino()
	 * 		{
	 * 			for (int i=0;i<3;i++)
	 * 				try
	 * 				{
	 * 					arduino=new ArduinoController(i);
	 *	 				return true;
	 *				}
	 *				catch (IndexOutOfBoundsException e) {}
	 *			return false;
	 *		}
	 */
	public ArduinoController(int index) throws IndexOutOfBoundsException
	{
		// Pinging a port opens it and closes the one open before, so after the scan the last port
		// pinged is left open. The next command reopens portName if that is a different port.
		Vector<String> allPorts=SerialPortConnection.getPortList();
		List <String> validPorts=new ArrayList<String>();
		for (String portName : allPorts)
		{
			if (ArduinoSerialInterface.ping(portName,BAUD))
				validPorts.add(portName);
		}
		// Indexes count only ports that answered, in getPortList order. With ports A, B and C
		// where only B and C answer, index 0 is B and index 1 is C.
		if (index>=0 && index<validPorts.size())
			portName=validPorts.get(index);
		else
			throw new IndexOutOfBoundsException("There is no Arduino Board at index "+index);
	}
	
	/*
	 * Searches for an Arduino Board
	 * 
	 * Returns true if Arduino Board was successfully found
	 * Returns false if Arduino Board could not be found
	 * 
	 */
	public boolean connect()
	{
		return connect(0);
	}
	
	/*
	 * Searches for the Arduino Board at index
	 * 
	 * To find arduino at index, tries all of the com ports installed on the system and finds response
	 * from those with Arduino Boards on them
	 * 
	 * Will only return true if Arduino Board was found at specified index
	 */
	public boolean connect(int index)
	{
		ArduinoSerialInterface.disconnect(); //the port list leaves out a port this program holds open
		Vector<String> allPorts=SerialPortConnection.getPortList();
		List <String> validPorts=new ArrayList<String>();
		for (String portName : allPorts)
		{
			if (ArduinoSerialInterface.ping(portName,BAUD))
				validPorts.add(portName);
		}
		// On false, portName keeps whatever value it had before the call.
		if (index>=0 && index<validPorts.size())
		{
			portName=validPorts.get(index);
			return true;
		}
		return false;
	}
	
	/*
	 * Disconnects the Arduino
	 */
	public synchronized void disconnect()
	{
		ArduinoSerialInterface.disconnect();
	}
	
	/*
	 * Returns whether the Arduino is still connected
	 */
	public synchronized boolean ping()
	{
		return ArduinoSerialInterface.ping(portName,BAUD);
	}
	
	/*
	 * Returns the arduino program version
	 * 
	 * Returns null on error
	 */
	public synchronized String getVersion()
	{
		return ArduinoSerialInterface.getVersion(portName,BAUD);
	}
	
	/********************************************
	 * Basic functions
	 ********************************************/
	
	/*
	 * Set the pin mode
	 */
	public synchronized void pinMode(int pin, PinMode mode)
	{
		// With a null mode this still sends the unset command, and then nothing else.
		if (mode!=PinMode.SERVO)
			ArduinoSerialInterface.unsetServoMode(portName,BAUD,pin); //if previously was servo mode, will unsubscribe, otherwise nothing
		if (mode==PinMode.INPUT)
			ArduinoSerialInterface.pinMode(portName,BAUD,pin,INPUT);
		else if (mode==PinMode.OUTPUT)
			ArduinoSerialInterface.pinMode(portName,BAUD,pin,OUTPUT);
		else if (mode==PinMode.SERVO)
			ArduinoSerialInterface.setServoMode(portName,BAUD,pin);
	}
	
	/*
	 * Read from a digital input/output pin
	 * Returns true if pin is HIGH, false if pin is LOW
	 */
	public synchronized boolean digitalRead(int pin)
	{
		return ArduinoSerialInterface.digitalRead(portName,BAUD,pin);
	}
	
	/*
	 * Read in a batch of digital input/output pins
	 * Returns a boolean array
	 * Position 0 of return array corresponds to the state of pin[0]
	 * 
	 *   		 return array will equal null if function fails
	 */
	public synchronized boolean[] digitalReadBatch(int[] pins)
	{
		return ArduinoSerialInterface.digitalReadBatch(portName,BAUD,pins);
	}
	
	/*
	 * Read from an analog input
	 * Returns an analog value from 0 to 1023
	 *         Dependant on the reference voltage
	 */
	public synchronized int analogRead(int pin)
	{
		return ArduinoSerialInterface.analogRead(portName,BAUD,pin);
	}
	
	/*
	 * Read in a batch of analog input signals
	 * Position 0 of returnn array corresponds to the state of pin[0]
	 * 
	 *   		 return array will equal null if function fails
	 */
	public synchronized int[] analogReadBatch(int[] pins)
	{
		return ArduinoSerialInterface.analogReadBatch(portName,BAUD,pins);
	}
	
	/*
	 * Write a HIGH/LOW to a digital pin
	 * Pin must set as pinMode OUTPUT
	 */
	public synchronized void digitalWrite(int pin, boolean value)
	{
		ArduinoSerialInterface.digitalWrite(portName,BAUD,pin,value);
	}
	
	/*
	 * Write an analog value to a pin set as OUTPUT
	 * Analog values can have values from 0=0% to 255=100%
	 */
	public synchronized void analogWrite(int pin, int value)
	{
		ArduinoSerialInterface.analogWrite(portName,BAUD,pin,value);
	}
	
	/*
	 * Tells the Arduino Board to expect a transition from LOW to HIGH on a given digital input pin
	 * Arduino Will conitnue to get inputs until the state is read
	 * Once the digital state is read, the Arduino will stop expecting a transition
	 */
	public synchronized void setStickyDigitalInput(int pin)
	{
		ArduinoSerialInterface.setStickyDigitalInput(portName,BAUD,pin);
	}
	
	/********************************************
	 * Servo Motor Control
	 ********************************************/
	
	public synchronized int servoRead(int pin)
	{
		// The board reports 0 to 180, and this shifts it to -90 to 90. A raw 135 becomes 45.
		return ArduinoSerialInterface.servoRead(portName,BAUD,pin)-90;
	}
	
	public synchronized int[] servoReadBatch(int[] pins)
	{
		int[] vals=ArduinoSerialInterface.servoReadBatch(portName,BAUD,pins);
		// A failed batch read is passed on as null.
		if (vals==null)
			return null;
		for (int i=0;i<vals.length;i++)
			vals[i]-=90;
		return vals;
	}
	
	/**
	 * The position is in -90 to 90 and is clamped after the shift. 120 becomes 210 and is sent as
	 * 180; -100 becomes -10 and is sent as 0.
	 */
	public synchronized void servoWrite(int pin, int position)
	{
		position+=90;
		if (position<0)
			position=0;
		if (position>180)
			position=180;
		ArduinoSerialInterface.servoWrite(portName,BAUD,pin,position);
	}
	
	/**
	 * If pins and positions differ in length, nothing is sent. A null positions array throws on
	 * clone.
	 */
	public synchronized void servoWrite(int[] pins, int[] positions)
	{
		positions=positions.clone(); //leave the caller's positions as they are
		for (int i=0;i<positions.length;i++)
		{
			positions[i]+=90;
			if (positions[i]<0)
				positions[i]=0;
			if (positions[i]>180)
				positions[i]=180;
		}
		ArduinoSerialInterface.servoWrite(portName,BAUD,pins,positions);
	}
	
	public synchronized void addServoAutoOff(int pin, int servoPin)
	{
		ArduinoSerialInterface.addServoAutoOff(portName,BAUD,pin,servoPin);
	}
	
	public synchronized void removeServoAutoOff(int pin, int pinServo)
	{
		ArduinoSerialInterface.removeServoAutoOff(portName,BAUD,pin,pinServo);
	}
	
	public synchronized void addMotorControllerAutoOff(int pin, int mcPin1, int mcPin2, int mcPinPwm)
	{
		ArduinoSerialInterface.addMotorControllerAutoOff(portName,BAUD,pin,mcPin1,mcPin2,mcPinPwm);
	}
	
	public synchronized void removeMotorControllerAutoOff(int pin, int mcPin1, int mcPin2, int mcPinPwm)
	{
		ArduinoSerialInterface.removeMotorControllerAutoOff(portName,BAUD,pin,mcPin1,mcPin2,mcPinPwm);
	}
}
