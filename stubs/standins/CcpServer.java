/*
 * Stand-in for the CCP, the message server of the MIND Project, which is not
 * here. Written from CcpClientPrimitive: it accepts MODULE_CONNECT with its
 * flags and intercept rules, routes every other message to the module named in
 * its "to" field (holding it until that module connects), copies it by the
 * intercept rules, and answers KILL_SELF with CCP_CMD_KILL. It prints a line
 * for each message it routes.
 */
package standins;

import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.InterceptRule;
import edu.brivato.themindproject.CCPClient.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CcpServer
{
	public static final String CCP_CFG_FILE = "config/ccpinfo.properties";
	private static final int RULE_LEN = 4 * CcpHelpers.MSG_FIELD_LEN;

	private Map<String, DataOutputStream> modules = new HashMap<String, DataOutputStream>();
	private Map<String, List<Message>> held = new HashMap<String, List<Message>>();
	private List<InterceptRule> rules = new ArrayList<InterceptRule>();
	private Set<String> killing = new HashSet<String>();

	/**
	 * Listens on the port of the CCP settings file.
	 */
	public static void main(String[] args) throws IOException
	{
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(CCP_CFG_FILE))
		{
			prop.load(in);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(prop.getProperty("port")));
		System.out.println("CCP stand-in listening on port " + server.getLocalPort());
		new CcpServer().serve(server);
	}

	/**
	 * Serves each connection of the server socket in a thread of its own.
	 * @param server the socket to accept connections on
	 */
	public void serve(ServerSocket server) throws IOException
	{
		while (!server.isClosed())
		{
			Socket socket = server.accept();
			new Thread(() -> handle(socket)).start();
		}
	}

	private void handle(Socket socket)
	{
		String id = null;
		DataOutputStream out = null;
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			Message connect = read(in);
			if (!"MODULE_CONNECT".equals(connect.getType()))
			{
				return;
			}
			id = connect.getFrom();
			connect(id, connect, out);
			while (true)
			{
				Message m = read(in);
				if ("KILL_SELF".equals(m.getType()))
				{
					synchronized (this)
					{
						killing.add(id);
						write(out, new Message(id, "CCP", "CCP_CMD_KILL", "NONE", null));
					}
				}
				else if ("KILL_ACK".equals(m.getType()))
				{
					synchronized (this)
					{
						if (killing.remove(id))
						{
							System.out.println(id + " disconnected");
							return;
						}
					}
				}
				else
				{
					route(m);
				}
			}
		}
		catch (Exception ex)
		{
			// the module has gone
		}
		finally
		{
			synchronized (this)
			{
				if (id != null && modules.get(id) == out)
				{
					modules.remove(id);
				}
			}
		}
	}

	private synchronized void connect(String id, Message connect, DataOutputStream out) throws Exception
	{
		String flags = connect.getFlags();
		if (flags.equals("REMOVE_RULES") || flags.equals("BOTH"))
		{
			rules.removeIf(r -> r.getCopyTo().equals(id));
		}
		if (flags.equals("PURGEQ") || flags.equals("BOTH"))
		{
			held.remove(id);
		}
		byte[] data = connect.hasAttachment() ? connect.getMarAttachment() : new byte[0];
		for (int k = 0; k + RULE_LEN <= data.length; k += RULE_LEN)
		{
			rules.add(new InterceptRule(field(data, k, 0), field(data, k, 1), field(data, k, 2), field(data, k, 3)));
		}
		modules.put(id, out);
		System.out.println(id + " connected (" + flags + ")");
		write(out, new Message(id, "CCP", "CCP_CONN_ACCEPTED", "NONE", null));
		List<Message> waiting = held.remove(id);
		if (waiting != null)
		{
			for (Message m : waiting)
			{
				write(out, m);
			}
		}
	}

	private synchronized void route(Message m) throws Exception
	{
		System.out.println(m.getFrom() + " -> " + m.getTo() + ": " + m.getType() + " [" + m.getFlags() + "]");
		deliver(m.getTo(), m);
		for (InterceptRule r : rules)
		{
			if (matches(r.getTo(), m.getTo()) && matches(r.getFrom(), m.getFrom()) && matches(r.getType(), m.getType()))
			{
				deliver(r.getCopyTo(), m);
			}
		}
	}

	private void deliver(String id, Message m)
	{
		DataOutputStream out = modules.get(id);
		try
		{
			if (out != null)
			{
				write(out, m);
				return;
			}
		}
		catch (IOException ex)
		{
			modules.remove(id);
		}
		held.computeIfAbsent(id, k -> new LinkedList<Message>()).add(m);
	}

	private static boolean matches(String rule, String value)
	{
		return rule.isEmpty() || rule.equals(value);
	}

	private static String field(byte[] data, int rule, int index)
	{
		int start = rule + index * CcpHelpers.MSG_FIELD_LEN;
		return CcpHelpers.convertByteArraytoString(Arrays.copyOfRange(data, start, start + CcpHelpers.MSG_FIELD_LEN));
	}

	private static Message read(DataInputStream in) throws Exception
	{
		String[] fields = new String[4];
		byte[] field = new byte[CcpHelpers.MSG_FIELD_LEN];
		for (int i = 0; i < fields.length; i++)
		{
			in.readFully(field);
			fields[i] = CcpHelpers.convertByteArraytoString(field);
		}
		byte[] attachment = new byte[in.readInt()];
		in.readFully(attachment);
		return new Message(fields[0], fields[1], fields[2], fields[3], attachment);
	}

	private static void write(DataOutputStream out, Message m) throws IOException
	{
		out.write(CcpHelpers.convertFieldToByteArray(m.getTo()));
		out.write(CcpHelpers.convertFieldToByteArray(m.getFrom()));
		out.write(CcpHelpers.convertFieldToByteArray(m.getType()));
		out.write(CcpHelpers.convertFieldToByteArray(m.getFlags()));
		out.writeInt(m.getAttachmentSize());
		if (m.getAttachmentSize() > 0)
		{
			out.write(m.getMarAttachment());
		}
		out.flush();
	}
}
