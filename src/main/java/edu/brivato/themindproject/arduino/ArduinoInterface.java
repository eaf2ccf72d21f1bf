package edu.brivato.themindproject.arduino;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;
import edu.brivato.themindproject.CCPClient.MessageFieldLengthException;
import edu.brivato.themindproject.arduino.connection.ArduinoConnection;
import edu.brivato.themindproject.arduino.scripting.DigitalInputAlerter;

import java.io.IOException;

public class ArduinoInterface {
	
	private static final String MODULE_ID = "ARDUINO INTERFACE";
	private static final String CCP_CONFIG_PATH = "config/ccpinfo.properties";
	private CcpClient client;
	private ArduinoConnection arduinoConnection;

	//Start app here
	public static void main(String[] args){
		ArduinoInterface sensorInterface = new ArduinoInterface();
		sensorInterface.start();
	}
	
	private boolean isRunning = false;
	private boolean quit;
	private boolean connected;
	
	/**	
	 * Calls init() and then starts a receive loop, interpreting each message
	 * as it arrives.
	 */
	public void start(){
		if(!isRunning){
			isRunning = true;
			try{
				init();
			}
			catch(Exception ex){
				System.out.println("Error in init().  Stopping receive loop...");
				System.out.println("Error: " + ex.getMessage());
				ex.printStackTrace();
				return;
			}
			
			while(!quit){
				Message msg = client.receiveMessage();
				interpretMessage(msg);
			}
			isRunning = false;
		}
	}
	
	/**
	 * Stops receiving.
	 */
	public void stop(){
		// quit is set before disconnecting, so the loop ends once the pending receive returns.
		quit = true;
		if(client != null){
			client.disconnect();
		}
	}

	/**
	 * Connects to the Arduino and the CCP, retrying the CCP until connected.
	 * @throws IOException if the CCP client cannot be created
	 */
	private void init() throws IOException{
		// The Arduino is connected before the CCP. If this throws, start() returns before any
		// message is received.
		arduinoConnection = new ArduinoConnection();
		arduinoConnection.connect();
		
		quit = false;
		System.out.println("Connecting to CCP...");
		try {
			client = new CcpClient(MODULE_ID, CCP_CONFIG_PATH);
		} catch (Exception ex) {
			throw new IOException("Error reading from " + CCP_CONFIG_PATH);
		}
		connected = client.connect();
		// This retries every second with no limit, so init() blocks until the CCP accepts the
		// connection.
		while(!connected){
			sleep(1000);
			connected = client.connect();
		}
		System.out.println("Connected.\nListening...");
	}
	
	/**
	 * Based on the type of message received, does the necessary action.
	 * @param msg
	 */
	private void interpretMessage(Message msg){
		// A null message is skipped so the loop can check quit again.
		if(msg == null){
			return;
		}
		// Message types other than these four are ignored.
		if(msg.getType().equalsIgnoreCase("REQUEST")){
			processRequest(msg);
		}
		else if(msg.getType().equalsIgnoreCase("OUTPUT")){
			processOutput(msg);
		}
		else if(msg.getType().equalsIgnoreCase("SUBSCRIBE")){
			processSubscribe(msg);
		}
		else if(msg.getType().equalsIgnoreCase("UNSUBSCRIBE")){
			processUnsubscribe(msg);
		}
	}

	/**
	 * Processes a subscription and begins alerting the sender when changes occur.
	 * @param msg
	 */
	private void processSubscribe(Message msg){
		// Only DIGITAL subscriptions are handled. Alerters are keyed by the sender, and
		// unsubscribe removes them by that same key.
		if(msg.getFlags().equalsIgnoreCase("DIGITAL")){
			arduinoConnection.addDigitalInputAlerter(msg.getFrom(),
					new DigitalInputAlerter(client, MODULE_ID, arduinoConnection, msg.getFrom()));
			System.out.println(msg.getFrom() + " subscribed to digital inputs.");
		}
	}
	
	/**
	 * Processes an unsubscription and removes the source from the list of alerters.
	 * @param msg
	 */
	private void processUnsubscribe(Message msg){
		if(msg.getFlags().equalsIgnoreCase("DIGITAL")){
			arduinoConnection.removeDigitalInputAlerter(msg.getFrom());
			System.out.println(msg.getFrom() + " unsubscribed from digital inputs.");
		}
	}
	
	/**
	 * Sends the value specified by the message to the Arduino.
	 * @param msg
	 */
	private void processOutput(Message msg){
		// The output key is upper-cased to match the keys used for requests.
		String key = msg.getFlags().toUpperCase();
		String value = CcpHelpers.convertByteArraytoString(msg.getMarAttachment());
		arduinoConnection.processOutput(key, value);
	}
	
	/**
	 * Handles a sensor request message.
	 * @param msg
	 */
	private void processRequest(Message msg){
		try {
			String flags = msg.getFlags().toUpperCase();
			// Keys are upper-cased and split on commas, so "a0,a1" is looked up as "A0" and "A1",
			// and the values come back in that same order.
			String keysStr = CcpHelpers.convertByteArraytoString(msg.getMarAttachment()).toUpperCase();
			String[] keys = keysStr.split(",");
			
			if("DIGITAL".equals(flags)){
				
				boolean[] values = arduinoConnection.getDigitalValues(keys);
				System.out.print("Sending digital inputs (" + keysStr + ") = (");
				for(Boolean value : values){
					System.out.print(value + " ");
				}
				System.out.println(")");
				
				//build comma-separated list of values
				StringBuilder attachment = new StringBuilder();
				for(int i = 0; i < values.length; i++){
					attachment.append(values[i]);
					if(i < values.length - 1){
						attachment.append(",");
					}
				}
				// The reply carries the upper-cased key list in its flags field, so the receiver
				// can pair each value with its key. For example, digital keys "D2,D3" with values
				// {true, false} give the attachment "true,false".
				Message msgSend = new Message(msg.getFrom(), msg.getTo(), "RESPONSE", 
						keysStr, CcpHelpers.convertStringToByteArray(attachment.toString()));
				client.sendMessage(msgSend);
			}
			else if("ANALOG".equals(flags)){
				
				int[] values = arduinoConnection.getAnalogValues(keys);
				System.out.print("Sending analog inputs (" + keysStr + ") = (");
				for(Integer value : values){
					System.out.print(value);
				}
				System.out.println(")");
				
				//build comma-separated list of values
				StringBuilder attachment = new StringBuilder();
				// For example, analog values {512, 0} become "512,0". There is no trailing comma,
				// and an empty result gives an empty attachment.
				for(int i = 0; i < values.length; i++){
					attachment.append(values[i]);
					if(i < values.length - 1){
						attachment.append(",");
					}
				}
				Message msgSend = new Message(msg.getFrom(), msg.getTo(), "RESPONSE", 
						keysStr, CcpHelpers.convertStringToByteArray(attachment.toString()));
				client.sendMessage(msgSend);
			}
			else if("SERVO".equals(flags)){
				
				int[] values = arduinoConnection.getServoValues(keys);
				System.out.print("Sending servo values (" + keysStr + ") = (");
				for(Integer value : values){
					System.out.print(value);
				}
				System.out.println(")");
				
				//build comma-separated list of values
				StringBuilder attachment = new StringBuilder();
				for(int i = 0; i < values.length; i++){
					attachment.append(values[i]);
					if(i < values.length - 1){
						attachment.append(",");
					}
				}
				Message msgSend = new Message(msg.getFrom(), msg.getTo(), "RESPONSE", 
						keysStr, CcpHelpers.convertStringToByteArray(attachment.toString()));
				client.sendMessage(msgSend);
			}
		} catch (MessageFieldLengthException | RuntimeException e) { //a key that is not in the config, too
			e.printStackTrace();
		}
	}
	
	private static void sleep(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}
}
