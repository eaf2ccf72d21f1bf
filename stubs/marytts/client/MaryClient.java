/*
 * Stand-in for the MaryTTS client and server, which are not here. It keeps
 * only the members that tts.IrisMaryClient calls and hands the real work to
 * espeak-ng: the voices are the ones "espeak-ng --voices=en" lists, and the
 * text is synthesized with "espeak-ng --stdout -v <voice name>".
 */
package marytts.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;

import marytts.util.data.audio.AudioPlayer;

public class MaryClient
{
	private static final String ESPEAK = "espeak-ng";

	/**
	 * Told when an AudioPlayer handed to streamAudio ends or fails.
	 */
	public interface AudioPlayerListener
	{
		public void playerFinished();

		public void playerException(Exception e);
	}

	/**
	 * A voice, as espeak-ng lists it.
	 */
	public static class Voice
	{
		private String name;
		private Locale locale;

		public Voice(String name, Locale locale)
		{
			this.name = name;
			this.locale = locale;
		}

		public String name()
		{
			return name;
		}

		public Locale getLocale()
		{
			return locale;
		}

		public String toString()
		{
			return name;
		}
	}

	/**
	 * Gets a client.
	 * @return a new client
	 */
	public static MaryClient getMaryClient()
	{
		return new MaryClient();
	}

	/**
	 * Lists the English voices of espeak-ng.
	 * @return the voices, in the order espeak-ng lists them
	 * @throws IOException if espeak-ng cannot be run
	 */
	public Vector<Voice> getVoices() throws IOException
	{
		Process process = new ProcessBuilder(ESPEAK, "--voices=en").start();
		Vector<Voice> voices = new Vector<Voice>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			// Columns: Pty Language Age/Gender VoiceName File Other Languages
			reader.readLine();
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] columns = line.trim().split("\\s+");
				if (columns.length >= 4)
				{
					// espeak-ng prints the spaces of a name as underscores
					voices.add(new Voice(columns[3].replace('_', ' '), Locale.forLanguageTag(columns[1])));
				}
			}
		}
		return voices;
	}

	/**
	 * Synthesizes the text with espeak-ng and plays it on the given player,
	 * without blocking the caller. The listener is told when the player ends
	 * or when something fails.
	 */
	public void streamAudio(String input, String inputType, String locale, String audioType,
			String defaultVoiceName, String defaultStyle, String defaultEffects,
			AudioPlayer player, AudioPlayerListener listener)
	{
		new Thread(() -> {
			try
			{
				Process process = new ProcessBuilder(ESPEAK, "--stdout", "-v", defaultVoiceName, input)
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				byte[] wav = process.getInputStream().readAllBytes();
				if (process.waitFor() != 0)
				{
					throw new IOException(ESPEAK + " could not speak with voice " + defaultVoiceName);
				}
				player.setAudio(AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav)));
				player.start();
				player.join();
				listener.playerFinished();
			}
			catch (Exception e)
			{
				listener.playerException(e);
			}
		}).start();
	}
}
