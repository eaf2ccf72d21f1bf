/*
 * Stand-in for the Arduino board, which is not here: a plain device written
 * from the commands of ArduinoSerialInterface. It runs on one end of a
 * pseudo-terminal pair (socat) and keeps the board's state: it stores what the
 * host writes (pin modes, digital and analog outputs, servo positions) and
 * prints each command it carries out. Input pins read from a properties file
 * (analog.PIN=0..1023, digital.PIN=0|1; a pin not listed reads 0) that is read
 * again on every read, so a user can edit it while the board runs.
 */
package standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ArduinoBoard
{
	private static final String HEADER = "!!AR";
	private static final String VERSION = "ARDSTAND01";
	private static final int END = 13;
	// A variable-length argument list ends when nothing more comes in this time
	private static final long ARGUMENT_WAIT_MS = 50;

	private InputStream in;
	private Integer pushedBack = null;
	private OutputStream out;
	private File inputs;
	private PrintStream log;

	private Map<Integer, String> modes = new HashMap<Integer, String>();
	private Map<Integer, Integer> digitalOutputs = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> analogOutputs = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> servoPositions = new HashMap<Integer, Integer>();
	private Set<Integer> stickyInputs = new HashSet<Integer>();
	private Map<String, Integer> lastReads = new HashMap<String, Integer>();

	/**
	 * Usage: ArduinoBoard DEVICE [INPUTS_FILE]
	 */
	public static void main(String[] args) throws Exception
	{
		File inputs = new File(args.length > 1 ? args[1] : "arduino-inputs.properties");
		System.out.println("Arduino board stand-in on " + args[0] + ", inputs from " + inputs.getAbsolutePath());
		new ArduinoBoard(new FileInputStream(args[0]), new FileOutputStream(args[0]), inputs, System.out).run();
	}

	public ArduinoBoard(InputStream in, OutputStream out, File inputs, PrintStream log)
	{
		this.in = in;
		this.out = out;
		this.inputs = inputs;
		this.log = log;
	}

	/**
	 * Carries out the host's commands, one after another.
	 */
	public void run() throws Exception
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
			execute(next());
		}
	}

	private void execute(int command) throws Exception
	{
		int pin;
		switch (command)
		{
		case 'V':
			answer(VERSION.getBytes());
			break;
		case 'A':
			pin = next();
			modes.put(pin, next() == 1 ? "OUTPUT" : "INPUT");
			log.println("pinMode pin " + pin + " = " + modes.get(pin));
			break;
		case 'B':
			pin = next();
			digitalOutputs.put(pin, next());
			log.println("digitalWrite pin " + pin + " = " + digitalOutputs.get(pin));
			break;
		case 'D':
			pin = next();
			analogOutputs.put(pin, next());
			log.println("analogWrite pin " + pin + " = " + analogOutputs.get(pin));
			break;
		case 'F':
		case 'G':
			pin = next();
			if (command == 'F')
				stickyInputs.add(pin);
			else
				stickyInputs.remove(pin);
			log.println("sticky digital input pin " + pin + " = " + stickyInputs.contains(pin));
			break;
		case 'H':
			pin = next();
			modes.put(pin, "SERVO");
			servoPositions.putIfAbsent(pin, 90);
			log.println("pinMode pin " + pin + " = SERVO");
			break;
		case 'I':
			pin = next();
			if ("SERVO".equals(modes.get(pin)))
			{
				modes.remove(pin);
				log.println("servo detached from pin " + pin);
			}
			break;
		case 'J':
			for (Integer p = next(); p != null && p != END; p = nextArgument())
			{
				servoPositions.put(p, next());
				log.println("servoWrite pin " + p + " = " + servoPositions.get(p));
			}
			break;
		case 'L':
			int input = next();
			int first = next();
			Integer second = nextArgument();
			if (second == null)
			{
				log.println("auto-off: input pin " + input + " turns off servo pin " + first);
			}
			else
			{
				log.println("auto-off: input pin " + input + " turns off motor controller pins " + first + "," + second + "," + next());
			}
			break;
		case 'C':
		case 'E':
		case 'K':
			read(command, next());
			break;
		case 'c':
		case 'e':
		case 'k':
			for (int p = next(); p != END; p = next())
			{
				read(Character.toUpperCase(command), p);
			}
			break;
		default:
			log.println("unknown command " + (char)command);
		}
	}

	private void read(int command, int pin) throws IOException
	{
		int value;
		String name;
		if (command == 'C')
		{
			name = "digitalRead";
			value = input("digital." + pin) == 0 ? 0 : 1;
			answer(new byte[] { (byte)value });
		}
		else if (command == 'E')
		{
			name = "analogRead";
			value = Math.max(0, Math.min(1023, input("analog." + pin)));
			answer(new byte[] { (byte)(value >> 8), (byte)value });
		}
		else
		{
			name = "servoRead";
			value = servoPositions.getOrDefault(pin, 90);
			answer(new byte[] { (byte)value });
		}
		// Reads come every second: print them only when their answer changes
		Integer last = lastReads.put(name + " pin " + pin, value);
		if (last == null || last != value)
		{
			log.println(name + " pin " + pin + " -> " + value);
		}
	}

	private int input(String key) throws IOException
	{
		Properties prop = new Properties();
		if (inputs.exists())
		{
			try (FileInputStream in = new FileInputStream(inputs))
			{
				prop.load(in);
			}
		}
		return Integer.parseInt(prop.getProperty(key, "0").trim());
	}

	private void answer(byte[] data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	private int next() throws IOException
	{
		Integer b = pushedBack;
		pushedBack = null;
		if (b == null)
			b = in.read();
		if (b < 0)
			throw new IOException("the host end is gone");
		return b;
	}

	/**
	 * The next byte of a variable-length argument list, or null where the list
	 * has ended: nothing more came, or the next command begins (so a pin 33,
	 * '!', cannot stand there).
	 */
	private Integer nextArgument() throws IOException, InterruptedException
	{
		for (int waited = 0; in.available() == 0; waited++)
		{
			if (waited == ARGUMENT_WAIT_MS)
				return null;
			Thread.sleep(1);
		}
		int b = next();
		if (b == HEADER.charAt(0))
		{
			pushedBack = b;
			return null;
		}
		return b;
	}
}
