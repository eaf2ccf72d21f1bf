/*
 * Tests WheelScriptExecuter over an ArduinoConnection to the ArduinoBoard on a pseudo-terminal
 * pair. Each script is written to a temporary file and passed to the executer by path. The board
 * is given the file name none for its inputs, because only pin writes are checked.
 */
package edu.brivato.themindproject.arduino.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.brivato.themindproject.Bench;
import edu.brivato.themindproject.arduino.connection.ArduinoConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import standins.ArduinoBoard;

/**
 * Wheel scripts, over an ArduinoConnection to the Arduino board stand-in.
 */
public class WheelScriptExecuterTest
{
	private static Bench.Log board = new Bench.Log();
	private static WheelScriptExecuter executer;

	@BeforeClass
	public static void connect() throws Exception
	{
		File device = Bench.ptyPair();
		Bench.daemon(() -> {
			new ArduinoBoard(new FileInputStream(device), new FileOutputStream(device), new File("none"), board).run();
			return null;
		});
		ArduinoConnection connection = new ArduinoConnection();
		// ptyPair has named the pair's host end to gnu.io, so connect finds the board there.
		assertTrue(connection.connect());
		executer = new WheelScriptExecuter(connection);
	}

	private static String script(String text) throws Exception
	{
		File file = File.createTempFile("wheels", ".script");
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	@Test(timeout = 20000)
	public void runScriptSetsTheWheels() throws Exception
	{
		// An empty string from runScript means the script ran. WHEEL_LEFT 100 is expected as pin
		// 26 low, pin 27 high and 100 on pin 4. WHEEL_RIGHT -100 is the reverse on pins 28, 29 and
		// 5. After the two-second wait the left wheel drops to 0.
		String error = executer.runScript(script("set WHEEL_LEFT to 100, WHEEL_RIGHT to -100\nwait 2\nset WHEEL_LEFT to 0\n"));
		assertEquals("", error);
		assertTrue(board.waitFor("digitalWrite pin 26 = 0", "digitalWrite pin 27 = 1", "analogWrite pin 4 = 100",
				"digitalWrite pin 28 = 1", "digitalWrite pin 29 = 0", "analogWrite pin 5 = 100",
				"digitalWrite pin 26 = 0", "digitalWrite pin 27 = 0", "analogWrite pin 4 = 0"));
	}

	@Test
	public void syntaxErrorNamesTheBadLine() throws Exception
	{
		assertEquals("Syntax Error at Line Number 2 [\"set WHEEL_LEFT 100\"]",
				executer.getSyntaxError(script("wait 1\nset WHEEL_LEFT 100\n")));
		assertEquals("Unrecognized Command at Line Number 1 [\"drive\"]", executer.getSyntaxError(script("drive\n")));
	}
}
