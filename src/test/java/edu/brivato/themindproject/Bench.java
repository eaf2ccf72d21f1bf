package edu.brivato.themindproject;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;
import edu.brivato.themindproject.arduino.ArduinoInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import standins.ArduinoBoard;
import standins.CcpServer;

/**
 * What the tests of the programs run against: the CCP stand-in on the port of
 * config/ccpinfo.properties, and socat pseudo-terminal pairs for the device
 * stand-ins. Each test class runs in a JVM of its own.
 */
public class Bench
{
	/**
	 * Starts the CCP stand-in where the programs look for the CCP.
	 */
	public static void startCcp() throws Exception
	{
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(CcpServer.CCP_CFG_FILE))
		{
			prop.load(in);
		}
		// Listens on the port from the same properties file the programs read.
		ServerSocket server = new ServerSocket(Integer.parseInt(prop.getProperty("port")));
		daemon(() -> {
			new CcpServer().serve(server);
			return null;
		});
	}

	/**
	 * Starts the Arduino board stand-in on a socat pair, the CCP stand-in and
	 * ARDUINO INTERFACE, whose output goes to out, and waits until it listens.
	 * A port with nothing on it comes first in the port list.
	 */
	public static void startArduinoInterface(File inputs, Log board, Log out) throws Exception
	{
		File device = ptyPair();
		String boardPort = System.getProperty("gnu.io.rxtx.SerialPorts");
		// A second pair with nothing on its device end. Its host end is the one listed first
		// below.
		ptyPair();
		// This makes a list of two ports, empty port first and then the board's port.
		System.setProperty("gnu.io.rxtx.SerialPorts", System.getProperty("gnu.io.rxtx.SerialPorts") + File.pathSeparator + boardPort);
		daemon(() -> {
			new ArduinoBoard(new FileInputStream(device), new FileOutputStream(device), inputs, board).run();
			return null;
		});
		startCcp();
		// Redirects System.out for the whole JVM. Every later print in this test class lands in
		// out.
		System.setOut(out);
		daemon(() -> {
			new ArduinoInterface().start();
			return null;
		});
		// Log.waitFor gives up after thirty seconds.
		if (!out.waitFor("Listening..."))
		{
			throw new IllegalStateException("ARDUINO INTERFACE did not start");
		}
	}

	/**
	 * Starts a socat pseudo-terminal pair and names its host end to gnu.io.
	 * @return the device end, for a stand-in
	 */
	public static File ptyPair() throws Exception
	{
		File dir = Files.createTempDirectory("pty").toFile();
		File device = new File(dir, "device");
		// gnu.io locks a port under its file name: one name a run
		File host = new File(dir, dir.getName());
		// raw and echo=0 pass bytes through unchanged and send nothing back to the writer.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + host)
				.inheritIO().start();
		// Stops socat when the JVM exits, since nothing else ends it.
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		// Polls every 50 ms, with no time limit, until socat has created both links.
		while (!device.exists() || !host.exists())
		{
			Thread.sleep(50);
		}
		// Replaces any earlier value, so only this pair's host end is listed.
		System.setProperty("gnu.io.rxtx.SerialPorts", host.getPath());
		return device;
	}

	/**
	 * Runs a task in a daemon thread.
	 */
	public static void daemon(java.util.concurrent.Callable<?> task)
	{
		Thread thread = new Thread(() -> {
			try
			{
				task.call();
			}
			catch (Exception ex)
			{
				// A failing task is printed, never rethrown. Tests notice it only through what
				// they wait for.
				ex.printStackTrace();
			}
		});
		// A daemon thread does not keep the JVM alive once the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Starts a program as a user does, from the README, its output going to
	 * the log, and the sound card stand-in in place.
	 */
	public static Process startProgram(String mainClass, Log log) throws Exception
	{
		// Both paths are relative to the working directory, and ':' is the Unix classpath
		// separator.
		ProcessBuilder builder = new ProcessBuilder("java", "-cp", "target/classes:target/lib/*", mainClass)
				.redirectErrorStream(true);
		builder.environment().put("ALSA_CONFIG_PATH", "/usr/share/alsa/alsa.conf:stubs/asound.conf");
		Process process = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Copies the process output into the log until that output ends.
		daemon(() -> process.getInputStream().transferTo(log));
		return process;
	}

	/**
	 * A connected CCP client.
	 */
	public static CcpClient client(String id) throws Exception
	{
		CcpClient client = new CcpClient(id, CcpServer.CCP_CFG_FILE);
		while (!client.connect())
		{
			Thread.sleep(100);
		}
		return client;
	}

	public static void send(CcpClient client, String from, String to, String type, String flags, String attachment) throws Exception
	{
		client.sendMessage(new Message(to, from, type, flags, CcpHelpers.convertStringToByteArray(attachment)));
	}

	public static String text(Message m)
	{
		return CcpHelpers.convertByteArraytoString(m.getMarAttachment());
	}

	/**
	 * Lines printed to it, which a test waits for.
	 */
	public static class Log extends PrintStream
	{
		private ByteArrayOutputStream bytes;

		public Log()
		{
			this(new ByteArrayOutputStream());
		}

		private Log(ByteArrayOutputStream bytes)
		{
			// Autoflush is on, so printed lines reach bytes as they are written.
			super(bytes, true);
			this.bytes = bytes;
		}

		/**
		 * Waits up to thirty seconds for the texts, printed in this order
		 * (other lines may come between them).
		 * @return whether they were printed
		 */
		public boolean waitFor(String... texts) throws InterruptedException
		{
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
			{
				String printed = bytes.toString();
				int at = 0;
				for (int i = 0; i < texts.length && at >= 0; i++)
				{
					// Each search starts where the previous match ended, so the texts must occur
					// in order and without overlap. For example, texts "a","b" in "ba": "a" is
					// found at 1, the search for "b" starts at 2 and fails.
					at = printed.indexOf(texts[i], at);
					// Once a text is missing, at stays -1 and the inner loop stops.
					at = at < 0 ? at : at + texts[i].length();
				}
				// With no texts given, at stays 0 and this returns true at once.
				if (at >= 0)
				{
					return true;
				}
			}
			return false;
		}

		public String text()
		{
			return bytes.toString();
		}

		/**
		 * Forgets what was printed so far.
		 */
		public void clear()
		{
			// Later waits see only what is printed after this call.
			bytes.reset();
		}
	}
}
