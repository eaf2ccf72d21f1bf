/*
 * Runs the TTS module: it builds the speech client, which blocks until its server answers, starts
 * a background thread that keeps draining the speech queue, then connects to CCP and loops
 * handling incoming messages. Messages with attachments drive speech, voice selection and voice
 * queries, and replies go back to the sender. The done flag is shared by the polling thread and
 * the message loop; only the kill command sets it, and that command also exits the process.
 */
package edu.brivato.themindproject.tts;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;

public class Startup
{
	public static final String CCP_CFG_FILE = "config/ccpinfo.properties"; //CCP configuration file
	
	private CcpClient ccpInterface; //Object for connecting to CCP
	private boolean done = false;
	private IrisMaryClient tts;

	/**
	 * Polls every 1.5s so queued text still starts when no playback-finished callback is there to
	 * call tryPlay.
	 */
	class TryPlayThread extends Thread {
        public void run() 
        {
        	// Tries to play from the TTS queue every 1.5s if there's not a message currently playing
	        	while(!done){
	        		tts.tryPlay();
	        		try {
						Thread.sleep(1500);
					} catch (Exception e) {}
	        	}
        }
    }

	private static final String MOD_ID = "TTS INTERFACE";

	public Startup()
	{
		// The IrisMaryClient constructor keeps retrying until the speech server connects, so no
		// CCP connection is attempted before then.
		tts = new IrisMaryClient();
		
		Startup.TryPlayThread p = new Startup.TryPlayThread();
		p.start();
		
		boolean success = false;
		System.out.println("Connecting to CCP...");
		
		while(!success)
		{
			if(setup()){
				success = true;
			} else {
				// Drops any client left from an earlier attempt; the loop then retries at once
				// with no delay.
				if(ccpInterface != null)
					ccpInterface.disconnect();
				System.out.println("Failed setup.  Restarting.");
				continue;
			}

			System.out.println("Ready.");
			tts.Speak("Hello.  My name is Iris.");
			// run() only ends through System.exit, so the body after a successful setup runs once.
			run();				
		}
	}

	/**
	 * Creates connection to CCP using the CCP configuration file
	 * @return True/false depending on whether the connection was successful
	 */
	private boolean setup()
	{
		System.out.println("Connecting to CCP...");
		boolean status = true;
		
		//connect to ccp
		try {
			ccpInterface = new CcpClient(Startup.MOD_ID, CCP_CFG_FILE);
		} catch (Exception ex) 
		{
			return false;
		}
		
		// setup returns false only when the CcpClient constructor throws; a failed connect instead
		// ends the program with status 0 after a one-second pause.
		status = ccpInterface.connect();
		if (status) {
			System.out.println("Connected.");
		} else {
			System.out.println("Could not connect to CCP. Exiting...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {}
			System.exit(0);
		}

		return status;
	}

	/**
	 * Listens for and handles the CCP messages for the TTS.  Requests, responses,
	 * and other commands can be handled here
	 */
	public void run()
	{
		// Each message is handled inside its own try, so an exception is printed and the loop
		// moves on to the next message.
		while(!done)
			try {
				Message msg = ccpInterface.receiveMessage();
				if (msg != null)
				{
			        //Kill command from CCP
					if(msg.getType().equals("CCP_CMD_KILL"))
					{
						System.out.println("CCP is disconnecting the program...");
						//Send ACK
						Message replyMsg = new Message("CCP", MOD_ID, "KILL_ACK", "", null);
						ccpInterface.sendMessage(replyMsg);
						//Disconnect the client and exit
						ccpInterface.disconnect();
						done = true;
						System.exit(1);
					}else if(msg.hasAttachment())
					{
						// Decoded once for the speak commands; messages without an attachment,
						// apart from kill, are ignored.
						String message = CcpHelpers.convertByteArraytoString(msg.getMarAttachment());
						if(msg.getType().equals("COMMAND"))
						{
							if(msg.getFlags().equals("SET_CURVOICE"))
							{
								String index = CcpHelpers.convertByteArraytoString(msg.getMarAttachment());
								// isInteger accepts negatives, so "-1" passes here and is then
								// rejected by setCurVoiceIndex's range check, which also saves an
								// accepted index to the settings file.
								if(isInteger(index)){
									boolean success = tts.setCurVoiceIndex(Integer.parseInt(index));
									if(!success)
									{
										Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "ERROR", CcpHelpers.convertStringToByteArray("Voice index out of range"));
										ccpInterface.sendMessage(mSend);
									}
									else
										System.out.println("Voice set to: " + tts.getVoiceName(Integer.parseInt(index)));
								}
								else
								{
									Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "ERROR", CcpHelpers.convertStringToByteArray("Voice index requires an unsigned integer"));
									ccpInterface.sendMessage(mSend);
								}
							}
						}else if(msg.getType().equals("REQUEST"))
						{
							if(msg.getFlags().equals("NUM_VOICES"))
							{
								String numVoices = tts.getNumVoices() + "";
								Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "NUM_VOICES", CcpHelpers.convertStringToByteArray(numVoices));
								ccpInterface.sendMessage(mSend);
							}
							else if(msg.getFlags().equals("CUR_VOICE"))
							{
								String curVoice = tts.getCurVoiceIndex() + "";
								Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "CUR_VOICE", CcpHelpers.convertStringToByteArray(curVoice));
								ccpInterface.sendMessage(mSend);
							}
							else if(msg.getFlags().equals("VOICE_NAME"))
							{
								String idxStr = CcpHelpers.convertByteArraytoString(msg.getMarAttachment());
								if(isInteger(idxStr))
								{
									int index = Integer.parseInt(idxStr);
									// Checked here because getVoiceName would return an empty name
									// rather than fail for an index outside the list.
									if(index >= 0 && index < tts.getNumVoices())
									{
										String voiceName = tts.getVoiceName(index);
										Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "VOICE_NAME" , CcpHelpers.convertStringToByteArray(voiceName));
										ccpInterface.sendMessage(mSend);
									}
									else
									{
										Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "ERROR", CcpHelpers.convertStringToByteArray("Voice index out of range"));
										ccpInterface.sendMessage(mSend);
									}
								}
								else
								{
									Message mSend = new Message(msg.getFrom(), MOD_ID, "RESPONSE", "ERROR", CcpHelpers.convertStringToByteArray("Attachment must be a valid integer"));
									ccpInterface.sendMessage(mSend);
								}
							}
						}else if(msg.getType().equals("CMD_FORCE_SPEAK")){
							// Cancels the current audio and plays this text at once, leaving the
							// queued text for later.
							tts.ForceSpeak(message);
						}else if(msg.getType().equals("CMD_SPEAK")){
							tts.Speak(message);
						}
					}
				}
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}
	}
	
	/**
	 * Determines if the string is an integer
	 * @param str The string to check
	 * @return True/false
	 */
	public static boolean isInteger( String str )
	{
	  try
	  {
	    // Accepts an optional sign and decimal digits within int range: "42" gives true, while
	    // "4.2" and "2147483648" give false, and null also throws NumberFormatException, so it
	    // gives false.
	    Integer.parseInt( str );
	    return true;
	  }
	  catch( NumberFormatException ex )
	  {
	    return false;
	  }
	}
	
	public static void main( String[] args )
	{
		new Startup();
	}
}
