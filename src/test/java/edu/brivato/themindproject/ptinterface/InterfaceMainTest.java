/*
 * Tests PT INTERFACE running in a daemon thread, with TTS INTERFACE started as a separate java
 * process whose output goes to tts, both over a CcpServer. Spoken text is checked through the
 * Speak lines that the TTS process prints. ptActionResponse.dat in the working directory is read
 * into memory before the tests and written back after them, because one test rewrites it.
 */
package edu.brivato.themindproject.ptinterface;

import static edu.brivato.themindproject.Bench.send;
import static edu.brivato.themindproject.Bench.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.brivato.themindproject.Bench;
import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PT INTERFACE with TTS INTERFACE, driven through the CCP stand-in, with the
 * actions of ./ptActionResponse.dat.
 */
public class InterfaceMainTest
{
	private static final String ME = "PT TESTER";
	private static final String PT = "PT INTERFACE";
	private static final File ACTIONS = new File("ptActionResponse.dat");
	private static byte[] savedActions;
	private static Bench.Log out = new Bench.Log();
	private static Bench.Log tts = new Bench.Log();
	private static CcpClient client;

	@BeforeClass
	public static void start() throws Exception
	{
		savedActions = Files.readAllBytes(ACTIONS.toPath());
		// System.out is redirected before InterfaceMain starts, so its messages, such as an
		// unrecognized action, land in out.
		System.setOut(out);
		Bench.startCcp();
		Bench.startProgram("edu.brivato.themindproject.tts.Startup", tts);
		Bench.daemon(() -> {
			InterfaceMain.main(new String[0]);
			return null;
		});
		client = Bench.client(ME);
		// The greeting shows TTS INTERFACE is connected and speaking before any test sends to it.
		assertTrue(tts.waitFor("Speak: Hello.  My name is Iris."));
	}

	@AfterClass
	public static void restoreActions() throws Exception
	{
		Files.write(ACTIONS.toPath(), savedActions);
	}

	@Test(timeout = 30000)
	public void speakIsRelayedToTts() throws Exception
	{
		send(client, ME, PT, "CMD_SPEAK", "NONE", "Relayed words");
		assertTrue(tts.waitFor("Speak: Relayed words"));
	}

	@Test(timeout = 30000)
	public void actionWordSendsItsMessage() throws Exception
	{
		send(client, ME, PT, "CMD_ACTION", "NONE", "hello");
		assertTrue(tts.waitFor("Speak: Hello. Nice to meet you."));

		// Connecting under the name ARDUINO INTERFACE lets this client receive the OUTPUT message
		// that the LIGHTS action sends.
		CcpClient arduino = Bench.client("ARDUINO INTERFACE");
		// a blank line, as at the end of a file
		Files.write(ACTIONS.toPath(), (new String(savedActions) + "\n").getBytes());
		// LIGHTS must still be found with the extra newline in the file, and it is expected to
		// send OUTPUT LIGHT true.
		send(client, ME, PT, "CMD_ACTION", "NONE", "LIGHTS");
		Message m = arduino.receiveMessage();
		// The file is restored before the assertions so that a failing check cannot leave the
		// extra line behind; @AfterClass writes it back again.
		Files.write(ACTIONS.toPath(), savedActions);
		assertEquals(PT, m.getFrom());
		assertEquals("OUTPUT", m.getType());
		assertEquals("LIGHT", m.getFlags());
		assertEquals("true", text(m));
	}

	@Test(timeout = 20000)
	public void unknownActionIsNotRecognized() throws Exception
	{
		send(client, ME, PT, "CMD_ACTION", "NONE", "dance");
		assertTrue(out.waitFor("Action message not recognized."));
	}
}
