/*
 * Stand-in for the Parallax servo controller, which is not here: a plain
 * device written from the commands of parallax/controller/structures/
 * SerialInterface. It runs on one end of a pseudo-terminal pair (socat), keeps
 * each channel's position, ramp and on/off state, and prints each command it
 * carries out. Its channels make the pods of ParallaxController: pod 1 on
 * channels 0-6, pod 3 on 7-8, pod 2 on 9-15. A move takes a fixed time, and
 * PTUI answers the tenths of a second left of the last move on a pod.
 */
package standins;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class ServoController
{
	private static final String HEADER = "!!SC";
	private static final String[] COMMANDS = { "PING", "VER?", "SBR", "PSE", "PSD", "ASP", "RSP", "PTUI" };
	private static final String VERSION = "1.4";
	private static final int END = '\r';
	private static final int ASP_END = 0x10;
	private static final long MOVE_MS = 1000;

	private InputStream in;
	private OutputStream out;
	private PrintStream log;
	private int[] positions = new int[16];
	private int[] ramps = new int[16];
	private boolean[] on = new boolean[16];
	private long[] podIdleTimes = new long[4];

	/**
	 * Usage: ServoController DEVICE
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("Parallax servo controller stand-in on " + args[0]);
		new ServoController(new FileInputStream(args[0]), new FileOutputStream(args[0]), System.out).run();
	}

	public ServoController(InputStream in, OutputStream out, PrintStream log)
	{
		this.in = in;
		this.out = out;
		this.log = log;
		for (int channel = 0; channel < 16; channel++)
		{
			positions[channel] = 750;
			on[channel] = true;
		}
	}

	/**
	 * Carries out the host's commands, one after another.
	 */
	public void run() throws IOException
	{
		while (true)
		{
			for (int matched = 0; matched < HEADER.length();)
			{
				int b = next();
				if (b == HEADER.charAt(matched))
					matched++;
				else
					matched = (b == HEADER.charAt(0)) ? 1 : 0;
			}
			String command = "";
			while (command.length() < 4 && !Arrays.asList(COMMANDS).contains(command))
			{
				command += (char)next();
			}
			execute(command);
		}
	}

	private void execute(String command) throws IOException
	{
		int arg;
		switch (command)
		{
		case "PING":
			end(command);
			answer(1);
			break;
		case "VER?":
			end(command);
			out.write(VERSION.getBytes());
			out.flush();
			break;
		case "SBR":
			arg = next();
			end(command);
			log.println("baud rate " + (arg == 1 ? 38400 : 2400));
			break;
		case "PSE":
		case "PSD":
			arg = next();
			end(command);
			on[arg] = command.equals("PSE");
			log.println("channel " + arg + (on[arg] ? " on" : " off"));
			break;
		case "ASP":
			for (int channel = next(); channel != ASP_END; channel = next())
			{
				ramps[channel] = next();
				positions[channel] = next() | next() << 8;
				podIdleTimes[pod(channel)] = System.currentTimeMillis() + MOVE_MS;
				log.println("channel " + channel + " -> " + positions[channel] + " ramp " + ramps[channel]);
			}
			break;
		case "RSP":
			arg = next();
			end(command);
			answer(arg, positions[arg] >> 8, positions[arg] & 0xFF);
			break;
		case "PTUI":
			arg = next();
			end(command);
			long left = arg >= 1 && arg <= 3 ? podIdleTimes[arg] - System.currentTimeMillis() : 0;
			answer((int)Math.max(0, (left + 99) / 100));
			break;
		default:
			log.println("unknown command " + command);
		}
	}

	private static int pod(int channel)
	{
		return channel <= 6 ? 1 : channel <= 8 ? 3 : 2;
	}

	private void end(String command) throws IOException
	{
		if (next() != END)
		{
			log.println(command + " did not end with a carriage return");
		}
	}

	private void answer(int... bytes) throws IOException
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			data[i] = (byte)bytes[i];
		}
		out.write(data);
		out.flush();
	}

	private int next() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new IOException("the host end is gone");
		return b;
	}
}
