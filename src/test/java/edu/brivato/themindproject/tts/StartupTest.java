/*
 * Tests TTS INTERFACE run as a separate java process through Bench.startProgram, with its output
 * in tts and the CcpServer's prints in ccp. Speech is checked in that output and in tts-out.wav,
 * written through the sound configuration that Bench sets. Methods run in name order, so
 * whenKilled, which ends the shared process, comes last. The voice test rewrites the settings
 * file, which is saved in setup and written back after the class.
 */
package edu.brivato.themindproject.tts;

import static edu.brivato.themindproject.Bench.send;
import static edu.brivato.themindproject.Bench.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.brivato.themindproject.Bench;
import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * TTS INTERFACE, started as its README command does, driven through the CCP
 * stand-in; it speaks into the sound card stand-in's WAV file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest
{
	private static final String ME = "TTS TESTER";
	private static final String TTS = "TTS INTERFACE";
	private static final File WAV = new File("tts-out.wav");
	private static final File SETTINGS = new File(IrisMaryClient.TTS_CFG_FILE);
	private static byte[] savedSettings;
	private static Bench.Log ccp = new Bench.Log();
	private static Bench.Log tts = new Bench.Log();
	private static Process process;
	private static CcpClient client;

	@BeforeClass
	public static void start() throws Exception
	{
		savedSettings = Files.readAllBytes(SETTINGS.toPath());
		System.setOut(ccp);
		Bench.startCcp();
		process = Bench.startProgram("edu.brivato.themindproject.tts.Startup", tts);
		client = Bench.client(ME);
		// The greeting shows the process is connected before the tests send to it.
		assertTrue(tts.waitFor("Speak: Hello.  My name is Iris."));
	}

	@AfterClass
	public static void restoreSettings() throws Exception
	{
		Files.write(SETTINGS.toPath(), savedSettings);
	}

	private static Message ask(String type, String flags, String attachment) throws Exception
	{
		send(client, ME, TTS, type, flags, attachment);
		return client.receiveMessage();
	}

	private static float spokenSeconds() throws Exception
	{
		AudioFileFormat format = AudioSystem.getAudioFileFormat(WAV);
		// The frame count divided by frames per second gives the audio length: for example, 8000
		// frames at 16000 per second is 0.5 seconds.
		return format.getFrameLength() / format.getFormat().getFrameRate();
	}

	@Test(timeout = 30000)
	public void speakIsSpokenIntoTheWavFileInTurn() throws Exception
	{
		// After the pause and delete, a WAV file that appears belongs to these two sentences.
		Thread.sleep(1500);
		WAV.delete();
		send(client, ME, TTS, "CMD_SPEAK", "NONE", "Hello there");
		send(client, ME, TTS, "CMD_SPEAK", "NONE", "and again");
		assertTrue(tts.waitFor("Speak: Hello there", "Speak: and again"));
		// A standard WAV header is 44 bytes, so a longer file holds audio. The half-second wait
		// that follows lets writing go on before the length is read.
		while (!WAV.exists() || WAV.length() <= 44)
		{
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertTrue(spokenSeconds() > 0.3);
	}

	@Test(timeout = 30000)
	public void forceSpeakCutsIn() throws Exception
	{
		send(client, ME, TTS, "CMD_SPEAK", "NONE", "A long sentence that is queued and spoken in its turn");
		send(client, ME, TTS, "CMD_FORCE_SPEAK", "NONE", "Now");
		// Force Speak is expected to be printed for Now while the long sentence is still queued.
		assertTrue(tts.waitFor("Force Speak: Now"));
	}

	@Test(timeout = 20000)
	public void voicesAreAnsweredAndSet() throws Exception
	{
		int voices = Integer.parseInt(text(ask("REQUEST", "NUM_VOICES", "x")));
		assertTrue(voices > 2);
		// Voice 0 is expected to be current here, because this is the first test, by name order,
		// that sets a voice.
		assertEquals("0", text(ask("REQUEST", "CUR_VOICE", "x")));
		String name = text(ask("REQUEST", "VOICE_NAME", "2"));
		assertTrue(name.length() > 0);

		send(client, ME, TTS, "COMMAND", "SET_CURVOICE", "2");
		assertTrue(tts.waitFor("Voice set to: " + name));
		assertEquals("2", text(ask("REQUEST", "CUR_VOICE", "x")));
		// Setting a voice is expected to leave its index as the only content of the settings file.
		assertEquals("2", new String(Files.readAllBytes(SETTINGS.toPath())));

		// Bad input is answered with flags ERROR and a text naming the problem: not an unsigned
		// integer, out of range for 999, or for VOICE_NAME not a valid integer.
		Message error = ask("COMMAND", "SET_CURVOICE", "x");
		assertEquals("ERROR", error.getFlags());
		assertEquals("Voice index requires an unsigned integer", text(error));
		assertEquals("Voice index out of range", text(ask("COMMAND", "SET_CURVOICE", "999")));
		assertEquals("Voice index out of range", text(ask("REQUEST", "VOICE_NAME", "999")));
		assertEquals("Attachment must be a valid integer", text(ask("REQUEST", "VOICE_NAME", "x")));
	}

	@Test(timeout = 40000)
	public void missingCcpSettingsAreRetried() throws Exception
	{
		// The second process runs in an empty temporary directory that has config/tts but no CCP
		// settings, so its setup fails. The absolute class path lets it start from there. It is
		// expected to print the failure and restart, and the finally block kills it either way.
		File dir = Files.createTempDirectory("tts").toFile();
		new File(dir, "config/tts").mkdirs();
		String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
		Process other = new ProcessBuilder("java", "-cp", classpath, Startup.class.getName()).directory(dir).redirectErrorStream(true).start();
		Bench.Log log = new Bench.Log();
		Bench.daemon(() -> other.getInputStream().transferTo(log));
		try
		{
			assertTrue(log.waitFor("Failed setup.  Restarting."));
		}
		finally
		{
			other.destroyForcibly();
		}
	}

	@Test(timeout = 20000)
	public void whenKilledItAcknowledgesDisconnectsAndExits() throws Exception
	{
		// CCP_CMD_KILL is expected to make the process exit within ten seconds, and the server to
		// report TTS INTERFACE disconnected.
		send(client, ME, TTS, "CCP_CMD_KILL", "NONE", "");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertTrue(ccp.waitFor(TTS + " disconnected"));
	}
}
