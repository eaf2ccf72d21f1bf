/*
 * Tests ARDUINO INTERFACE end to end. Setup uses Bench to start the ArduinoBoard on a
 * pseudo-terminal pair, a CcpServer and the interface, then connects a client as ARDUINO TESTER.
 * Tests change the board's input values by rewriting a temporary properties file of analog.N and
 * digital.N keys. They send REQUEST, OUTPUT and SUBSCRIBE messages and check either the reply or
 * the pin reads and writes that the board logs. The interface and board are shared by every test,
 * so a servo position or a subscription carries over from one test to the next.
 */
package edu.brivato.themindproject.arduino;

import static edu.brivato.themindproject.Bench.send;
import static edu.brivato.themindproject.Bench.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.brivato.themindproject.Bench;
import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ARDUINO INTERFACE, driven through the CCP stand-in, against the Arduino
 * board stand-in.
 */
public class ArduinoInterfaceTest
{
	private static final String ME = "ARDUINO TESTER";
	private static final String ARDUINO = "ARDUINO INTERFACE";
	/**
	 * board collects the pin reads and writes that the ArduinoBoard logs; out collects what the
	 * interface prints, because Bench points System.out at it.
	 */
	private static Bench.Log board = new Bench.Log();
	private static Bench.Log out = new Bench.Log();
	private static File inputs;
	private static CcpClient client;

	@BeforeClass
	public static void start() throws Exception
	{
		inputs = File.createTempFile("inputs", ".properties");
		Bench.startArduinoInterface(inputs, board, out);
		client = Bench.client(ME);
	}

	/**
	 * Returns the next message that arrives after the send. The tests send OUTPUT through send
	 * rather than ask, because they expect no reply from it.
	 */
	private static Message ask(String type, String flags, String attachment) throws Exception
	{
		send(client, ME, ARDUINO, type, flags, attachment);
		return client.receiveMessage();
	}

	private static void setInputs(String text) throws Exception
	{
		Files.write(inputs.toPath(), text.getBytes());
	}

	@Test(timeout = 20000)
	public void requestAnswersTheValuesTheBoardHolds() throws Exception
	{
		// Only analog pins 0 and 3 are set, so the four range keys come back as 512,0,0,1023, with
		// unset pins reading 0. RANGE_FRONT therefore reads pin 0 and RANGE_RIGHT pin 3. BUMPER_FR
		// is true from digital 23.
		setInputs("analog.0=512\nanalog.3=1023\ndigital.23=1\n");
		Message analog = ask("REQUEST", "ANALOG", "RANGE_FRONT,RANGE_BACK,RANGE_LEFT,RANGE_RIGHT");
		assertEquals("RESPONSE", analog.getType());
		assertEquals("RANGE_FRONT,RANGE_BACK,RANGE_LEFT,RANGE_RIGHT", analog.getFlags());
		assertEquals("512,0,0,1023", text(analog));
		assertEquals("false,true", text(ask("REQUEST", "DIGITAL", "BUMPER_FL,BUMPER_FR")));
		// The SERVO request that follows is expected to answer -45, the TILT value just sent.
		send(client, ME, ARDUINO, "OUTPUT", "TILT", "-45");
		assertEquals("-45", text(ask("REQUEST", "SERVO", "TILT")));
	}

	@Test(timeout = 20000)
	public void requestForAKeyNotInTheConfigLeavesItListening() throws Exception
	{
		setInputs("analog.1=300\n");
		// RANGE_UP gets no reply, so the next message received is the answer for RANGE_BACK. The
		// value 300 shows that the interface kept listening and that RANGE_BACK reads analog pin
		// 1.
		send(client, ME, ARDUINO, "REQUEST", "ANALOG", "RANGE_UP");
		assertEquals("300", text(ask("REQUEST", "ANALOG", "RANGE_BACK")));
	}

	@Test(timeout = 30000)
	public void outputReachesTheBoard() throws Exception
	{
		send(client, ME, ARDUINO, "OUTPUT", "LIGHT", "true");
		assertTrue(board.waitFor("digitalWrite pin 40 = 1"));
		send(client, ME, ARDUINO, "OUTPUT", "LAMP", "200");
		assertTrue(board.waitFor("analogWrite pin 6 = 200"));
		send(client, ME, ARDUINO, "OUTPUT", "PAN", "30");
		// PAN 30 is expected on pin 9 as 120, and later TILT -20 on pin 10 as 70, so both are
		// offset by 90.
		assertTrue(board.waitFor("servoWrite pin 9 = 120"));
		send(client, ME, ARDUINO, "OUTPUT", "WHEEL_LEFT", "-100");
		// Each wheel command is expected as two direction pins followed by a PWM pin. Left at -100
		// sets 26 high, 27 low and 100 on pin 4; 0 drops both pins and writes 0. Right at 300 is
		// written as 255 on pin 5 with pin 29 high.
		assertTrue(board.waitFor("digitalWrite pin 26 = 1", "digitalWrite pin 27 = 0", "analogWrite pin 4 = 100"));
		send(client, ME, ARDUINO, "OUTPUT", "WHEEL_LEFT", "0");
		assertTrue(board.waitFor("digitalWrite pin 26 = 0", "digitalWrite pin 27 = 0", "analogWrite pin 4 = 0"));
		send(client, ME, ARDUINO, "OUTPUT", "WHEEL_RIGHT", "300");
		assertTrue(board.waitFor("digitalWrite pin 28 = 0", "digitalWrite pin 29 = 1", "analogWrite pin 5 = 255"));
		send(client, ME, ARDUINO, "OUTPUT", "SERVO SET", "PAN=10;TILT=-20");
		assertTrue(board.waitFor("servoWrite pin 9 = 100", "servoWrite pin 10 = 70"));
	}

	@Test(timeout = 20000)
	public void valueThatDoesNotParseIsNotSent() throws Exception
	{
		send(client, ME, ARDUINO, "OUTPUT", "LAMP", "bright");
		assertTrue(out.waitFor("Setting analog pin 6 to bright...Failed (Parsing Exception)."));
		// Besides the Failed line, there must be no write of 0 to pin 6, which rules out the
		// unparsable value having gone out as zero.
		assertFalse(board.text().contains("analogWrite pin 6 = 0"));
	}

	@Test(timeout = 30000)
	public void subscriberHearsDigitalInputsGoHighUntilItUnsubscribes() throws Exception
	{
		// Inputs are emptied first so that no pin is already high when the subscription starts.
		// The ALERT then comes from digital 22 going high, reported as BUMPER_FL with true.
		setInputs("");
		send(client, ME, ARDUINO, "SUBSCRIBE", "DIGITAL", "");
		assertTrue(out.waitFor(ME + " subscribed"));
		setInputs("digital.22=1\n");
		Message alert = client.receiveMessage();
		assertEquals("ALERT", alert.getType());
		assertEquals("BUMPER_FL", alert.getFlags());
		assertEquals("true", text(alert));

		send(client, ME, ARDUINO, "UNSUBSCRIBE", "DIGITAL", "");
		assertTrue(out.waitFor(ME + " unsubscribed"));
		setInputs("digital.24=1\n");
		// Digital 24 goes high after unsubscribing and the board shows it was read. After half a
		// second, a MARK sent to itself must be the next message, which shows no ALERT arrived in
		// between.
		assertTrue(board.waitFor("digitalRead pin 24 -> 1"));
		Thread.sleep(500);
		send(client, ME, ME, "MARK", "NONE", "");
		assertEquals("MARK", client.receiveMessage().getType());
	}
}
