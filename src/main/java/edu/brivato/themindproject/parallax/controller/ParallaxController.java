package edu.brivato.themindproject.parallax.controller;

import edu.brivato.themindproject.parallax.controller.structures.SerialInterface;
import edu.brivato.themindproject.parallax.controller.structures.ServoPosition;
import edu.brivato.themindproject.serialport.SerialPortConnection;

import java.util.Arrays;
import java.util.Vector;

/**
 * Drives one Parallax servo controller over a serial port, addressing servos as (pod, servo): pods
 * 1 and 2 have servos 1 to 7, pod 3 has servos 1 and 2. Every public method is synchronized on the
 * instance, so one command sequence reaches the port at a time.
 */
public class ParallaxController 
{
 	/**
 	 * Positions are clamped to this range after zero adjustment; setServoPositions maps -1400, 0
 	 * and 1400 to controller values 250, 750 and 1250.
 	 */
 	private static final int MIN_POS = -1400;
	private static final int MAX_POS =  1400;

	private int controllerIndex;
	private int baud;
	private String comPort;
	private boolean connected;
	private int[] speed;
	/**
	 * Both arrays are indexed by absolute servo number 0 to 15 and stay null until the
	 * three-argument constructor or connect() fills them.
	 */
	private int[] zeroAdjustment;
	
	public ParallaxController()
	{}
	
	/**
	 * No ping is made here; the instance is marked connected and sends to the given port and baud
	 * as they stand.
	 */
	public ParallaxController(int controllerIndex, String comPort, int baud)
	{
		this.controllerIndex = controllerIndex; 
	    this.speed = new int[16];
	    for(int i = 0; i < 16; i++) speed[i] = 10;
	    this.zeroAdjustment = new int[16];
	    for(int i = 0; i < 16; i++) zeroAdjustment[i] = 0;
		this.baud = baud;
		this.comPort = comPort;
		this.connected = true;
	}
	
	public synchronized boolean getConnected()
	{return connected;}
	
	public synchronized String getComPort()
	{return comPort;}
	
	public synchronized int getBaud()
	{return baud;}
	
	public synchronized boolean connect()
	{return connect(0);}
	
	/**
	 * The controller's count is scaled by 100; ScriptExecutor sleeps on the result in
	 * milliseconds, so each unit counts as 100 ms.
	 */
	public synchronized int getPodExecTime(int pod)
	{return SerialInterface.getPodTimeUntilIdle(comPort, baud, pod) * 100;}
	
	/**
	 * Resets port, baud and per-servo settings, then searches in up to two rounds, two seconds
	 * apart. With no match it returns false, with an empty port and baud 0. index picks the n-th
	 * responding controller, counting from 0.
	 */
	public synchronized boolean connect(int index)
    {
		controllerIndex = index;
	    this.speed = new int[16];
	    for(int i = 0; i < 16; i++) speed[i] = 10;
	    this.zeroAdjustment = new int[16];
	    for(int i = 0; i < 16; i++) zeroAdjustment[i] = 0;
		baud = 0;
		comPort = "";
		connected = false;
		int trials = 0;
		
		//Attempts to connect to the Parallax controller twice
        while(connected == false && trials < 2)
        {
        	trials++;
        	//It first looks for controllers answering at 2400 baud
   			Vector<String> names = SerialPortConnection.getPortList();
   			int curIndex = 0;
   			for (String comPortName : names)
   			{
   				if(SerialInterface.ping(comPortName, 2400) == true)
   				{
   					//Once the controller's com port is found it's baud is set to 38400
   					if(controllerIndex == curIndex)
   					{
   						// The switch command is sent at 2400 baud; from here on the port is used
   						// at 38400.
   						SerialInterface.SetBaud38400(comPortName, 2400);
   	   					this.baud = 38400;
   	   					comPort = comPortName;
   	   					connected = true;
   	   					break;
   					}
   					curIndex++;   				
   				}
   			}
   			
   			//If no controller was found at 2400 baud, the search continues
   			//for controllers already set to 38400 baud
   			if(connected == false)
   			{
   				// curIndex is not reset between the passes, so controllers answering at 2400 baud
   				// are numbered before those already at 38400.
   				for (String comPortName : names)
   	   			{
   		   			if(SerialInterface.ping(comPortName, 38400) == true)
   		   			{
   		   				//The controller is already set to 38400 baud, so that port will be used
   		   				if(index == curIndex)
   		   				{
   		   					this.baud = 38400;
   		   					comPort = comPortName;
   		   					connected = true;
   		   					break;
   		   				}
   		   				curIndex++;
   		   			}
   	   			}
   			}
   			//Waits before the next attempt
   			if(connected == false)
   			{
   				try
   				{
   					// An interrupt is swallowed and the next round starts at once.
   					Thread.sleep(2000);
   				} catch (InterruptedException e) {}
   			}
        }
    	
	    //Moves every servo to its zero position
        if(connected)
        {
        	// Zero adjustments were just reset, so this moves all 16 servos to controller value
        	// 750.
        	ServoPosition[] positions = new ServoPosition[16];
			positions[0] = new ServoPosition(1, 1, 0);
			positions[1] = new ServoPosition(1, 2, 0);
			positions[2] = new ServoPosition(1, 3, 0);
			positions[3] = new ServoPosition(1, 4, 0);
			positions[4] = new ServoPosition(1, 5, 0);
			positions[5] = new ServoPosition(1, 6, 0);
			positions[6] = new ServoPosition(1, 7, 0);
			positions[7] = new ServoPosition(2, 1, 0);
			positions[8] = new ServoPosition(2, 2, 0);
			positions[9] = new ServoPosition(2, 3, 0);
			positions[10] = new ServoPosition(2, 4, 0);
			positions[11] = new ServoPosition(2, 5, 0);
			positions[12] = new ServoPosition(2, 6, 0);
			positions[13] = new ServoPosition(2, 7, 0);
			positions[14] = new ServoPosition(3, 1, 0);
			positions[15] = new ServoPosition(3, 2, 0);
			setServoPositions(positions);
        }
        
        return connected;
    }
    
    //Current functions implemented for serialInterface
	public synchronized String getVersion()
    {
    	if(connected)
    	{return SerialInterface.getVersion(comPort, baud);}
    	return null;
    }
    
	public synchronized void powerServoOn(int pod, int servo)
    {
    	servo = getAbsServo(pod,servo);
    	if(connected)
    	{
    		//Power on motor
    		if(servo >=0)
    		{SerialInterface.turnMotorOn(comPort, baud, servo);}
    	}
    }
    
	public synchronized void powerServoOff(int pod, int servo)
    {
    	servo = getAbsServo(pod,servo);
    	if(connected)
    	{
    		//power off motor
    		if(servo >= 0)
    		{SerialInterface.turnMotorOff(comPort, baud, servo);}
    	}
    }

	public synchronized void powerAllServosOn(int pod)
    {
    	if(connected)
    	{
			int max = 7;
			// Pod 3 has only servos 1 and 2. For a pod other than 1 to 3 every servo maps to -1,
			// so nothing is sent.
			if(pod == 3) max = 2;
			
			//Powers on all servos in the chosen pod
			for(int servo = 1; servo <= max; servo++)
	        {       
				powerServoOn(pod, servo);
	        }
    	}
    }
	
	public synchronized void powerAllServosOff(int pod)
    {
    	if(connected)
    	{
			int max = 7;
			if(pod == 3) max = 2;
			
	        //Powers off all motors in the chosen pod
			for(int servo = 1; servo <= max; servo++)
	        {       
				powerServoOff(pod, servo);
	        }
    	}
    }
    
	public synchronized void setServoPositions(ServoPosition[] servoPositions)
    {
    	if(connected)
    	{
    		// Entries whose pod and servo map to no absolute servo are skipped; count tracks
    		// filled slots and copyOf trims the rest, so an all-invalid input sends an empty
    		// array.
    		ServoPosition[] absServoPositions = new ServoPosition[servoPositions.length];
    		int count = 0;
    		for(int i = 0; i < servoPositions.length; i++)
        	{
    			ServoPosition sp = servoPositions[i];
        		//Converts the pod and servo to absolute servo number for the Parallax controller
    			
        		int absServo = getAbsServo(sp.pod, sp.servo);
    			//If no absolute servo was found the position will not be set
        		if(absServo < 0) {continue;}
        		
    			//Adds in Zero-adjustments to the positions
    			sp.position += zeroAdjustment[absServo];
        		// The adjusted and clamped value is written back into the caller's ServoPosition,
        		// so a reused object carries it into the next call.
        		if(sp.position < MIN_POS) {sp.position = MIN_POS;}
    			else if(sp.position > MAX_POS) {sp.position = MAX_POS;}
    			
    			//converts the position to a range that the servo can attain
    			absServoPositions[count] = new ServoPosition();
    			// The factor is 5/14: 1400 gives 500 and -1400 gives -500 around 750. The cast
    			// truncates toward zero, so 3 gives 1.
    			absServoPositions[count].position = (int)(sp.position * .35714285714285715) + 750;
    			absServoPositions[count].servo = absServo;
    			absServoPositions[count].speed = speed[absServo];
    			count++;
        	}
    		//Moves the chosen servo to the chosen position
    		SerialInterface.setServoPositions(comPort, baud, Arrays.copyOf(absServoPositions, count));
    	}
    }
    
	public synchronized void setServoPosition(int pod, int servo, int position)
    {
		ServoPosition sp = new ServoPosition(pod, servo, position);
		ServoPosition[] positions = new ServoPosition[1];
		positions[0] = sp;
		setServoPositions(positions);
    }

	public synchronized void setAllServoPositions(int pod, int position)
    {
    	if(connected)
    	{
			int max = 7;
			if(pod == 3) max = 2;
			
			ServoPosition[] positions = new ServoPosition[max];
			for(int servo = 1; servo <= max; servo++)
			{
				positions[servo-1] = new ServoPosition(pod, servo, position);
			}
			setServoPositions(positions);
    	}
    }

	/**
	 * Returns the position in script units, or 1 when not connected or the servo is unknown.
	 */
	public synchronized int getServoPosition(int pod, int servo, Integer returnPosition)
    {
		returnPosition = 0;
    	//Converts the pod and servo to absolute servo number for the Parallax controller
    	servo = getAbsServo(pod,servo);
    	if(connected && servo >= 0)
    	{
    		//Sets the int value of the position at the given servo to response
    		int[] position = new int[1];
    		// The raw value comes back through the one-element array. Reversing the scale, raw
    		// 1250 gives 1400 minus the servo's zero adjustment; clamped positions do not
    		// round-trip exactly.
    		SerialInterface.getServoPosition(comPort, baud, servo, position);
    		//Undoes the conversion of setServoPositions
    		return (int)Math.round((position[0] - 750) / .35714285714285715) - zeroAdjustment[servo];	//returns an integer with the position of the servo
    	}
    	return 1;
    }

	public synchronized void setServoMaxSpeed(int pod, int servo, int speed)
    {
    	// Speeds are clamped to 0..63 and stored per absolute servo, default 10; they take effect
    	// on the next setServoPositions call.
    	if(speed < 0) speed = 0;
    	if(speed > 63) speed = 63;
    	servo = getAbsServo(pod,servo);
    	if(servo >= 0 && servo <= 15)
    	{this.speed[servo] = speed;}
    }

	/**
	 * This function converts the pod number and servo number to an absolute index
	 */
	private int getAbsServo(int pod, int servo)
	{
		// Pod 1 servos 1..7 map to 0..6, pod 2 servos 1..7 map in reverse to 15..9, and pod 3
		// servos 1 and 2 map to 7 and 8. Anything else gives -1, which every caller treats as
		// skip.
		if(pod == 1)
		{
			if(servo >=1 && servo <=7)
			{return servo - 1;}
		}
		else if(pod == 2)
		{
			if(servo >= 1 && servo <= 7)
			{return 15 - (servo - 1);}
		}
		else if(pod == 3)
		{
			if(servo == 1)
			{return 7;}
			else if(servo == 2)
			{return 8;}
		}
		return -1;	
	}
	
}
