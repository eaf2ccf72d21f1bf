/*
 * Tests PARALLAX INTERFACE by running its main in a daemon thread beside a CcpServer. It sends
 * CMD_RUN_MACRO and CMD_RUN_QUICK_COMMAND messages and checks the channel commands that the
 * ServoController logs. Setup first gives gnu.io a port with nothing behind it, waits, then names
 * a second pair where the controller listens. Setup is finished when the channel 8 centering
 * command shows that the interface has found the controller.
 */
package edu.brivato.themindproject.parallax.ccpinterface;

import static edu.brivato.themindproject.Bench.send;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.brivato.themindproject.Bench;
import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.parallax.controller.ScriptExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import standins.ServoController;

/**
 * PARALLAX INTERFACE, driven through the CCP stand-in, against the servo
 * controller stand-in.
 */
public class ParallaxInterfaceTest
{
	private static final String ME = "PARALLAX TESTER";
	private static final String PARALLAX = "PARALLAX INTERFACE";
	private static Bench.Log controller = new Bench.Log();
	private static CcpClient client;

	/**
	 * The controller is plugged in only after the first attempt to find it
	 * has failed on the port there was then.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		// Nothing reads the device end of this first pair, so the interface's first search fails.
		// The later ptyPair call replaces the port list with the second pair's host end.
		Bench.ptyPair();
		Bench.startCcp();
		Bench.daemon(() -> {
			ParallaxInterface.main(new String[0]);
			return null;
		});
		client = Bench.client(ME);
		// Ten seconds lets the first search fail before the controller's port exists; the
		// interface is expected to search again and find it.
		Thread.sleep(10000);
		File device = Bench.ptyPair();
		Bench.daemon(() -> {
			new ServoController(new FileInputStream(device), new FileOutputStream(device), controller).run();
			return null;
		});
		assertTrue(controller.waitFor("channel 8 -> 750 ramp 10"));
	}

	@Test(timeout = 90000)
	public void runMacroMovesTheServosInOrderThroughTheCalledMacro() throws Exception
	{
		controller.clear();
		// The flags are comma-separated: here pod 2, script sample and macro wave. The second send
		// below gives only the script and the macro.
		send(client, ME, PARALLAX, "CMD_RUN_MACRO", "2,sample,wave", "");
		assertTrue(controller.waitFor("channel 15 on", "channel 9 on",
				"channel 15 -> 928 ramp 10", "channel 15 -> 572 ramp 10", "channel 14 -> 857 ramp 10",
				"channel 15 -> 750", "channel 9 -> 750", "channel 14 off"));

		controller.clear();
		send(client, ME, PARALLAX, "CMD_RUN_MACRO", "sample,center", "");
		assertTrue(controller.waitFor("channel 0 -> 750 ramp 10", "channel 1 -> 750"));
	}

	@Test(timeout = 30000)
	public void quickCommandRunsOneLineAndThePodIsIdleAfterIt() throws Exception
	{
		send(client, ME, PARALLAX, "CMD_RUN_QUICK_COMMAND", "1,move 2 to -300", "");
		assertTrue(controller.waitFor("channel 1 -> 643 ramp 10"));
		// Polls until pod 1 is idle and fails after ten seconds, so the next quick commands do not
		// meet a busy pod.
		for (long end = System.currentTimeMillis() + 10000; ScriptExecutor.isPod1Running(); Thread.sleep(100))
		{
			assertTrue("pod 1 is still running", System.currentTimeMillis() < end);
		}
		// move 1to500 lacks a space. The test only requires that the power all off sent after it
		// still runs.
		send(client, ME, PARALLAX, "CMD_RUN_QUICK_COMMAND", "1,move 1to500", "");
		send(client, ME, PARALLAX, "CMD_RUN_QUICK_COMMAND", "2,power all off", "");
		assertTrue(controller.waitFor("channel 15 off", "channel 14 off", "channel 13 off", "channel 12 off", "channel 11 off", "channel 10 off", "channel 9 off"));
		// Leading spaces and a trailing semicolon are still expected to run. Servo 3 maps to
		// channel 2, just as servo 2 mapped to channel 1 at 643 for -300.
		send(client, ME, PARALLAX, "CMD_RUN_QUICK_COMMAND", "1,  move 3 to 500;", "");
		assertTrue(controller.waitFor("channel 2 -> 928 ramp 10"));
	}

	@Test(timeout = 30000)
	public void scriptOutsideTheScriptsFolderIsNotRun() throws Exception
	{
		// The script sits in config/parallax, and the flags reach it as ../outside from the
		// scripts folder.
		File outside = new File("config/parallax/outside.script");
		outside.deleteOnExit();
		Files.write(outside.toPath(), "macro m\nmove 4 to 500\nendmacro\n".getBytes());
		controller.clear();
		send(client, ME, PARALLAX, "CMD_RUN_MACRO", "1,../outside,m", "");
		send(client, ME, PARALLAX, "CMD_RUN_QUICK_COMMAND", "1,move 5 to 100", "");
		// Waiting for the quick command sent after the macro gives the macro its turn. No channel
		// 3 command means the outside script's move 4 never reached the controller.
		assertTrue(controller.waitFor("channel 4 -> 785 ramp 10"));
		assertFalse(controller.text().contains("channel 3 ->"));
		outside.delete();
	}
}
