/*
 * Tests BOTTOM-UP INTERFACE running in a daemon thread on top of ARDUINO INTERFACE, the
 * ArduinoBoard and a CcpServer, all started by Bench. Range values are fed in by rewriting the
 * board's inputs file. A hierarchy of action names is set over the CCP. The resulting wheel
 * commands are checked in the board's pin log or in the speeds the engine prints to out. The
 * engine and its current hierarchy are shared by all tests, so each driving test writes its ranges
 * and then sets the hierarchy again.
 */
package edu.brivato.themindproject.bottomUpEngine;

import static edu.brivato.themindproject.Bench.send;
import static edu.brivato.themindproject.Bench.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.brivato.themindproject.Bench;
import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BOTTOM-UP INTERFACE, driving the Arduino board stand-in through ARDUINO
 * INTERFACE and the CCP stand-in.
 */
public class InterfaceTest
{
	private static final String ME = "BOTTOM-UP TESTER";
	private static final String ENGINE = "BOTTOM-UP INTERFACE";
	/**
	 * Action names separated by semicolons; a REQUEST for CURRENT HIERARCHY is expected to answer
	 * this string with a trailing semicolon.
	 */
	private static final String HIERARCHY = "Escape;AvoidSides;Avoid;Forward";
	private static Bench.Log board = new Bench.Log();
	private static Bench.Log out = new Bench.Log();
	private static File inputs;
	private static CcpClient client;

	@BeforeClass
	public static void start() throws Exception
	{
		inputs = File.createTempFile("inputs", ".properties");
		Bench.startArduinoInterface(inputs, board, out);
		Bench.daemon(() -> {
			new Interface().run();
			return null;
		});
		client = Bench.client(ME);
	}

	private static Message ask(String type, String flags, String attachment) throws Exception
	{
		send(client, ME, ENGINE, type, flags, attachment);
		return client.receiveMessage();
	}

	private static void ranges(int front, int left, int right) throws Exception
	{
		// Analog 0 is front, 2 is left and 3 is right, and analog 1 is held at 800. The whole file
		// is overwritten, so a bumper set by an earlier test is dropped.
		Files.write(inputs.toPath(), ("analog.0=" + front + "\nanalog.1=800\nanalog.2=" + left + "\nanalog.3=" + right + "\n").getBytes());
	}

	@Test(timeout = 20000)
	public void validHierarchiesNameEveryAction() throws Exception
	{
		Message reply = ask("REQUEST", "VALID HIERARCHIES", "");
		assertEquals("RESPONSE", reply.getType());
		List<String> names = Arrays.asList(text(reply).split(";"));
		// Thirteen distinct names are expected. Class.forName throws for a name with no class in
		// the actions package, and the name is the assertion message when a class is not a
		// BottomUpAction.
		assertEquals(13, new HashSet<String>(names).size());
		for (String name : names)
		{
			assertTrue(name, BottomUpAction.class.isAssignableFrom(Class.forName("edu.brivato.themindproject.bottomUpEngine.actions." + name)));
		}
	}

	@Test(timeout = 30000)
	public void setHierarchyDrivesTheWheelsAndIsReported() throws Exception
	{
		ranges(800, 800, 800);
		// Clearing means the awaited writes must be logged after this point.
		board.clear();
		Message reply = ask("SET", "CURRENT HIERARCHY", HIERARCHY);
		assertEquals("CONFIRMATION", reply.getType());
		assertEquals("SET CURRENT HIERARCHY", reply.getFlags());
		assertEquals("SUCCESS", text(reply));
		// With every range at 800, the wheels are expected at full forward: 255 on both PWM pins,
		// with pins 27 and 29 high.
		assertTrue(board.waitFor("digitalWrite pin 26 = 0", "digitalWrite pin 27 = 1", "analogWrite pin 4 = 255",
				"digitalWrite pin 28 = 0", "digitalWrite pin 29 = 1", "analogWrite pin 5 = 255"));
		assertEquals(HIERARCHY + ";", text(ask("REQUEST", "CURRENT HIERARCHY", "")));
	}

	@Test(timeout = 30000)
	public void avoidArcsTowardsTheSideWithMoreRoom() throws Exception
	{
		ranges(200, 100, 600);
		out.clear();
		assertEquals("SUCCESS", text(ask("SET", "CURRENT HIERARCHY", HIERARCHY)));
		// Front 200 with left 100 and right 600 is expected to give L=255,R=127. The left wheel
		// runs faster, turning toward the roomier right. Swapping the sides swaps the speeds.
		assertTrue(out.waitFor("Setting wheel speeds to (L=255,R=127)"));
		ranges(200, 600, 100);
		out.clear();
		assertTrue(out.waitFor("Setting wheel speeds to (L=127,R=255)"));
	}

	@Test(timeout = 30000)
	public void avoidSidesArcsAwayFromTheNearSide() throws Exception
	{
		ranges(800, 800, 30);
		out.clear();
		assertEquals("SUCCESS", text(ask("SET", "CURRENT HIERARCHY", HIERARCHY)));
		// A right range of 30 gives L=127,R=255, so the right wheel runs faster and the robot
		// turns left, away from the near side.
		assertTrue(out.waitFor("Setting wheel speeds to (L=127,R=255)"));
		ranges(800, 30, 800);
		out.clear();
		assertTrue(out.waitFor("Setting wheel speeds to (L=255,R=127)"));
	}

	@Test(timeout = 60000)
	public void escapeMovesAwayTurnsAndStopsOnABumper() throws Exception
	{
		ranges(800, 800, 800);
		assertEquals("SUCCESS", text(ask("SET", "CURRENT HIERARCHY", HIERARCHY)));
		out.clear();
		// Digital 23 high is expected to report BUMPER_FR, then back up at -255, spin with the
		// left wheel back and the right forward, and stop. Digital 24 high, BUMPER_BL, gives the
		// mirror sequence: forward, spin the other way, stop.
		Files.write(inputs.toPath(), "analog.0=800\nanalog.2=800\nanalog.3=800\ndigital.23=1\n".getBytes());
		assertTrue(out.waitFor("Digital sensor BUMPER_FR=true", "Setting wheel speeds to (L=-255,R=-255)",
				"Setting wheel speeds to (L=-255,R=255)", "Setting wheel speeds to (L=0,R=0)"));
		out.clear();
		Files.write(inputs.toPath(), "analog.0=800\nanalog.2=800\nanalog.3=800\ndigital.24=1\n".getBytes());
		assertTrue(out.waitFor("Digital sensor BUMPER_BL=true", "Setting wheel speeds to (L=255,R=255)",
				"Setting wheel speeds to (L=255,R=-255)", "Setting wheel speeds to (L=0,R=0)"));
	}

	@Test(timeout = 20000)
	public void unknownActionFails() throws Exception
	{
		assertEquals("SUCCESS", text(ask("SET", "CURRENT HIERARCHY", HIERARCHY)));
		// Fly names no action, so the SET is answered FAILED. After a pause the earlier hierarchy
		// must still be current, which shows a failed SET leaves it unchanged.
		assertEquals("FAILED", text(ask("SET", "CURRENT HIERARCHY", "Escape;Fly;Forward")));
		Thread.sleep(1500);
		assertEquals(HIERARCHY + ";", text(ask("REQUEST", "CURRENT HIERARCHY", "")));
	}
}
