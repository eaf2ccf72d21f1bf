/*
 * Exercises the CCP client library against a CcpServer that serves an OS-chosen port in a daemon
 * thread. Class setup binds the port once. Most tests connect clients under their own module IDs
 * and check messages field by field as they come back through the server. One test reads an
 * intercept copy through the lower-level CcpClientPrimitive. The last test checks the field length
 * limit of Message without any connection.
 */
package edu.brivato.themindproject.CCPClient;

import static edu.brivato.themindproject.Bench.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.brivato.themindproject.Bench;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import standins.CcpServer;

/**
 * The CCP client library, through the CCP stand-in.
 */
public class CcpClientTest
{
	private static int port;

	@BeforeClass
	public static void startCcp() throws Exception
	{
		// Port 0 lets the OS pick a free port, so this class does not use the port in
		// config/ccpinfo.properties. The socket is bound before the serving thread starts, so
		// clients that connect right after setup find it listening.
		ServerSocket server = new ServerSocket(0);
		port = server.getLocalPort();
		Bench.daemon(() -> {
			new CcpServer().serve(server);
			return null;
		});
	}

	private static CcpClient connected(String id) throws Exception
	{
		// Connects by host and port rather than through the config file, because the port is only
		// known at run time.
		CcpClient client = new CcpClient(id, "localhost", port);
		assertTrue(client.connect());
		return client;
	}

	/**
	 * The timeout fails the test rather than letting a receive that never returns hold up the run.
	 */
	@Test(timeout = 10000)
	public void messageAndItsReply() throws Exception
	{
		CcpClient asker = connected("ASKER");
		CcpClient answerer = connected("ANSWERER");
		asker.sendMessage(new Message("ANSWERER", "ASKER", "REQUEST", "TIME", CcpHelpers.convertStringToByteArray("now")));

		Message request = answerer.receiveMessage();
		assertEquals("ASKER", request.getFrom());
		assertEquals("REQUEST", request.getType());
		assertEquals("TIME", request.getFlags());
		assertEquals("now", text(request));
		answerer.sendMessage(new Message(request.getFrom(), "ANSWERER", "RESPONSE", "TIME", CcpHelpers.convertStringToByteArray("noon")));

		Message reply = asker.receiveMessage();
		assertEquals("ANSWERER", reply.getFrom());
		assertEquals("RESPONSE", reply.getType());
		assertEquals("noon", text(reply));
	}

	@Test(timeout = 10000)
	public void messageIsHeldUntilTheModuleConnects() throws Exception
	{
		connected("EARLY").sendMessage(new Message("LATE", "EARLY", "NOTE", "NONE", CcpHelpers.convertStringToByteArray("kept")));
		// The pause gives the server time to take in the note before LATE exists; the test expects
		// the server to keep it and hand it over on LATE's first receive.
		Thread.sleep(200);
		Message held = connected("LATE").receiveMessage();
		assertEquals("EARLY", held.getFrom());
		assertEquals("kept", text(held));
	}

	@Test(timeout = 10000)
	public void interceptRuleCopiesMatchingMessages() throws Exception
	{
		CcpClientPrimitive spy = new CcpClientPrimitive("SPY", InetAddress.getByName("localhost"), port);
		// The rule is registered before connectToCCP is called. The test then expects the first
		// message SPY receives to be a copy of the ALERT, not of the OTHER sent just before it,
		// while WATCHED still gets both.
		spy.addIRule("WATCHED", "", "ALERT");
		assertEquals("CCP_CONN_ACCEPTED", spy.connectToCCP().getType());
		CcpClient watched = connected("WATCHED");
		CcpClient sender = connected("SENDER");

		sender.sendMessage(new Message("WATCHED", "SENDER", "OTHER", "NONE", null));
		sender.sendMessage(new Message("WATCHED", "SENDER", "ALERT", "BUMPER", null));
		assertEquals("OTHER", watched.receiveMessage().getType());
		assertEquals("ALERT", watched.receiveMessage().getType());
		Message copy = spy.receiveMessageFromCCP();
		assertEquals("ALERT", copy.getType());
		assertEquals("WATCHED", copy.getTo());
		assertEquals("SENDER", copy.getFrom());
	}

	@Test(timeout = 10000)
	public void disconnect() throws Exception
	{
		assertTrue(connected("LEAVER").disconnect());
	}

	@Test
	public void messageFieldsHoldAtMostFiftyCharacters() throws Exception
	{
		// Replacing the fifty NUL characters gives a string of exactly fifty x's, the longest
		// value the test expects Message to accept. One more character in Flags must throw
		// MessageFieldLengthException naming the field as Flags.
		String fifty = new String(new char[50]).replace('\0', 'x');
		assertEquals(fifty, new Message(fifty, fifty, fifty, fifty, null).getTo());
		try
		{
			new Message("TO", "FROM", "TYPE", fifty + "x", null);
			fail("a 51-character field was accepted");
		}
		catch (MessageFieldLengthException ex)
		{
			assertEquals("Flags", ex.getProblemFieldString());
		}
	}
}
