package edu.brivato.themindproject.tts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import marytts.client.MaryClient;
import marytts.util.data.audio.AudioPlayer;

/**
 * Queues text and streams it through a MaryTTS server one message at a time. The playing flag
 * stops a second stream from starting while one is still running.
 */
public class IrisMaryClient
{
	public static final String TTS_CFG_FILE = "config/tts/settings.dat";
	
	private int curVoice;  //Currently selected voice in availableVoices vector
	/**
	 * Volatile because the player callbacks clear it on another thread, while tryPlay reads it.
	 */
	private volatile boolean playing = false;
	private Vector<MaryClient.Voice> availableVoices; //List of voices available on the Mary server
	
	private MaryClient processor;  //Connection to the MaryTTS Server
	private AudioPlayer audioPlayer;
	
	private Queue<String> textQueue = new LinkedList<String>(); //List of text to be read
	
	public IrisMaryClient()
	{
		// Tries to connect every 5s if connection fails. Can't start without MaryClient, so we have to hang out.
		boolean connected = false;
		// The constructor blocks until the client and the voice list both load. Each failed
		// attempt waits five one-second sleeps, printing a countdown between them.
		while (!connected)
		{
			try {
				processor = MaryClient.getMaryClient();
				setupVoices();
				connected = true;
			} catch (Exception e) {
				try 
				{
					System.out.print("Could not start MaryClient.\n" + "Retrying in 5 seconds...");
					Thread.sleep(1000);
					System.out.print("4s...");
					Thread.sleep(1000);
					System.out.print("3s...");
					Thread.sleep(1000);
					System.out.print("2s...");
					Thread.sleep(1000);
					System.out.println("1s...");
					Thread.sleep(1000);
				} catch (InterruptedException ex) {}
			}
		}
		System.err.println("\nIris TTS Ready.\n");
	}
	
	/**
	 * Plays the desired text (Adds it to the end of the queue) 
	 * Will play after the previous finishes 
	 * @param text The TTS to be played
	 */
	public synchronized void Speak(String text)
	{
		if(text != null && !text.equals(""))
		{
			textQueue.add(text);
			System.out.print("Added to Queue: " + text + "\n");
			tryPlay();
		}
	}
	
	/**
	 * Stops the current playback and plays the text immediately (for when it absolutely needs to be heard)
	 */
	public synchronized void ForceSpeak(String text){
		// Cancels the current player and bypasses the queue. Text already queued stays queued and
		// plays after this one.
		stopAudio();
		System.out.println("Force Speak: " + text);
		playText(text);
	}
	
	/**
	 * If there's not already a tts in progress, play the next tts in queue
	 */
	public synchronized void tryPlay(){
		// The check and the poll both run under this object's lock, so queued text only starts
		// when no stream is marked as playing.
		if(!isPlaying()){
			String text = textQueue.poll();
			if(text != null && !text.equals("")){
				playText(text);
				System.out.println("Speak: " + text);
			}
		}
	}

	public boolean setCurVoiceIndex(int index)
	{
		if(index >= 0 && index < availableVoices.size())
		{
			curVoice = index;
			// Saves the selection so the same voice is chosen after a restart.
			writeCurVoiceToFile(curVoice);
			return true;
		}
		
		return false;
	}
	
	public int getCurVoiceIndex()
	{
		return curVoice;
	}
	
	public int getNumVoices()
	{
		return availableVoices.size();
	}
	
	public String getVoiceName(int index)
	{
		if(index >= 0 && index < availableVoices.size())
			return availableVoices.get(index).toString();
		else
			return "";
	}
	
	/**
	 * Gets the list of available voices and selects the voice stored in the settings file
	 */
	private void setupVoices()
	{
		// List voices available on the server
		try
		{
			availableVoices = processor.getVoices();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Gets and checks currently selected voice
		curVoice = getCurVoiceFromFile();
		// Clamps the stored index. A negative value becomes 0 without a rewrite. A value past the
		// end becomes the last index and is written back: a stored 7 with 3 voices becomes 2.
		if(curVoice < 0){
			curVoice = 0;
		}else if(curVoice > availableVoices.size()-1){
			curVoice = availableVoices.size()-1;
			writeCurVoiceToFile(curVoice);
		}
	}
	/**
	 * Stop any current audio playback
	 */
	private void stopAudio(){
		if (audioPlayer != null){
			audioPlayer.cancel();
			audioPlayer = null;
		}
	}
	
	/**
	 * Sends desired text to the Mary server to be processed/played
	 * @param text The text to be played
	 */
	private void playText(String text)
	{
		try
		{
			// Set before streaming so no second stream starts meanwhile. It is reset on failure so
			// the queue does not stall.
			playing = true;
			audioPlayer = new AudioPlayer();

			processor.streamAudio(text,
					"TEXT", availableVoices.get(curVoice).getLocale().toString(),
					"AU", availableVoices.get(curVoice).name(),
					"", "", audioPlayer, new MaryClient.AudioPlayerListener(){
						@Override
						public void playerFinished(){
							// Both finishing and failing clear the flag and start the next queued
							// text, which chains playback.
							playing = false;
							tryPlay();
						}
						@Override
						public void playerException(Exception e){
							System.err.println(e.getClass().getName() +"\n"+ e.getMessage());
							playing = false;
							tryPlay();
						}
					});
		} catch (Exception e)
		{
			e.printStackTrace();
			playing = false;
		}

	}
	
	/**
	 * Returns whether or not we are currently playing a message
	 * @return Whether or not we are currently playing a message
	 */
	private boolean isPlaying(){
		return playing;
	}
	
	public static int getCurVoiceFromFile()
	{
		FileReader fr = null;
		try
		{
			fr = new FileReader(TTS_CFG_FILE);
			BufferedReader br = new BufferedReader(fr);
			String voice = br.readLine();
			fr.close();
			// Only the first line is read. A missing file or a non-numeric line falls into the
			// catch, which rewrites the file with 0.
			return Integer.parseInt(voice);
			
		} catch(Exception ex)
		{
			//The settings file is missing or unreadable
			//Create a new file with the default settings
			if(fr != null)
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			writeCurVoiceToFile(0);
			return 0;
		}
	}
	
	public static void writeCurVoiceToFile(int index)
	{
		try
		{
			BufferedWriter bwo = new BufferedWriter(new FileWriter(TTS_CFG_FILE));
			bwo.write(index + "");
			bwo.close();
		} catch(Exception ex)
		{
			//If something went wrong here, we can't proceed
			System.err.println("Error: could not write to file");
			// A write failure ends the whole process, including when called from setCurVoiceIndex.
			System.exit(-1);
		}
	}
}
