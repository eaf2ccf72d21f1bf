package edu.brivato.themindproject.CCPClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
 * A class for connecting to the CCP and sending/receiving messages from it is
 * defined by this class. There are more advanced capabilities defined by this
 * class, more advanced capabilities than most will use. For most uses please
 * use {@code CcpClient}.
 */
public class CcpClientPrimitive
{
	// A flag indicating whether or not the Message queue should be purged when
	// the connection to the CCP is made
	private boolean shouldPurgeQ;
	// A flag indicating if the CCP should remove the current intercept rules
	private boolean shouldRemoveRules;
	// A flag indicating that the IP address and port have been set
	private boolean IPandPortSet;
	// A flag indicating that the module ID has been set
	private boolean modIDSet;
	// A flag indicating if the client is ready
	private boolean ready;
	// The IP address of the CCP
	private InetAddress ccpIP;
	// The port number of the CCP
	private int ccpPort;
	// The ID of the module that is using this class to connect to the CCP
	private String moduleID;
	// The socket used for communication with the CCP
	private Socket ccpSocket;
	// Intercept rules
	private LinkedList<InterceptRule> iRules;
	// Socket reader
	private DataInputStream ccpDIS;
	// Socket writer
	private DataOutputStream ccpDOS;
	
	/**
	 * Creates a new <tt>CcpClientPrimitive</tt> with an empty module ID and
	 * no IP address or port. This module is not in ready state after this
	 * operation is completed.
	 */
	public CcpClientPrimitive()
	{
		// Rules are removed on connect by default in every constructor, and the queue is kept.
		// Port -1 marks it as unset here, while the one-argument constructor uses 0.
		shouldPurgeQ = false;
		shouldRemoveRules = true;
		IPandPortSet = false;
		modIDSet = false;
		ready = false;
		moduleID = "";
		// An unconnected Socket is kept until connectToCCP, so isConnected returns false instead
		// of failing on null.
		ccpSocket = new Socket();
		iRules = new LinkedList<InterceptRule>();
		ccpIP = null;
		ccpPort = -1;
	}

	/**
	 * Creates a new <tt>CcpClientPrimitive</tt> using the provided module ID.
	 * No IP address or port is set, thus the module will not be ready.
	 * @param nID
	 *            the module identifier
	 */
	public CcpClientPrimitive(String nID)
	{
		moduleID = nID;
		shouldPurgeQ = false;
		shouldRemoveRules = true;
		IPandPortSet = false;
		modIDSet = true;
		ready = false;
		ccpSocket = new Socket();
		iRules = new LinkedList<InterceptRule>();
		ccpIP = null;
		// The port stays 0 until setIPAndPort or setIPort. It is read only by connectToCCP and
		// getCcpPort.
		ccpPort = 0;
	}

	/**
	 * Creates a new <tt>CcpClientPrimitive</tt> using the provided module id, IP
	 * address, CCP_PORT.
	 * The module will be initialized as ready.
	 * @param nID the module identifier
	 * @param nIP
	 *            the IP address of the CCP
	 * @param nPort
	 *            the CCP_PORT of the CCP
	 */
	public CcpClientPrimitive(String nID, InetAddress nIP, int nPort)
	{
		moduleID = nID;
		ccpIP = nIP;
		ccpPort = nPort;
		shouldPurgeQ = false;
		shouldRemoveRules = true;
		IPandPortSet = true;
		modIDSet = true;
		// All three values are given, so both set flags and ready start true.
		ready = true;
		ccpSocket = new Socket();
		iRules = new LinkedList<InterceptRule>();
	}

	/**
	 * Adds a new intercept rule, so that matching messages are copied to
	 * this module.
	 * 
	 * @param to - the "to" field of the copy rule
	 * @param from - the "from" field of the copy rule
	 * @param type - the "type" field of the copy rule
	 * @see InterceptRule
	 */
	public void addIRule(String to, String from, String type)
	{
		// The rule's copyTo is the module ID at the time of the call. A later setModuleID does not
		// change rules already added.
		InterceptRule newRule = new InterceptRule(to, from, type, moduleID);
		iRules.add(newRule);
	}

	/**
	 * Opens a socket to the CCP, sends the MODULE_CONNECT message along with
	 * the intercept rules and waits for the reply.
	 * 
	 * @return the CCP_CONN_ACCEPTED reply on success, <tt>null</tt> on failure
	 */
	public Message connectToCCP() throws IOException, MessageFieldLengthException, ConnectException
	{
		// Each call replaces the socket and both streams, so later sends and receives go through
		// the newest connection.
		ccpSocket = new Socket(this.ccpIP, this.ccpPort);
		this.ccpDIS = new DataInputStream(this.ccpSocket.getInputStream());
		this.ccpDOS = new DataOutputStream(this.ccpSocket.getOutputStream());

		String parameters;

		// The two flags map to one of four values in the flags field: BOTH, PURGEQ, REMOVE_RULES
		// or NONE.
		if (shouldPurgeQ && shouldRemoveRules)
		{
			parameters = "BOTH";
		}
		else if (shouldPurgeQ)
		{
			parameters = "PURGEQ";
		}
		else if (shouldRemoveRules)
		{
			parameters = "REMOVE_RULES";
		}
		else
		{
			parameters = "NONE";
		}

		// Rules travel as the attachment, with 4 fields of MSG_FIELD_LEN bytes each. Two rules
		// make 2*4*51 = 408 bytes. A moduleID longer than 50 characters throws
		// MessageFieldLengthException here.
		Message connectionMessage = new Message("CCP", moduleID,
				"MODULE_CONNECT", parameters,
				InterceptRule.convertRulestoArray(iRules));

		if (!sendMessageViaCCP(connectionMessage))
		{
			ccpSocket.close();
			return null;
		}

		Message reply = receiveMessageFromCCP();

		if (reply == null)
		{
			ccpSocket.close();
			return null;
		}
		
		// Any reply type other than CCP_CONN_ACCEPTED is treated as a refusal: the socket is
		// closed and null is returned.
		if (reply.getType().equals("CCP_CONN_ACCEPTED"))
		{
			return reply;
		}
		ccpSocket.close();
		return null;

	}

	/**
	 * Disconnects from CCP.
	 * Does nothing if the module is not ready.
	 * Otherwise this method:
	 * 1. Sends a KILL_SELF message to the CCP. 2. Waits for the CCP to send a
	 * CCP_CMD_KILL. 3. After the CCP_CMD_KILL message is received it sends a
	 * KILL_ACK message to the CCP and closes the socket.
	 * @return <tt>true</tt> on success, <tt>false</tt> on failure
	 */
	public boolean disconnectFromCCP()
	{
		// If ready == false we should not attempt to disconnect
		if (!ready)
			return false;
		// Every failure path closes the socket, so isConnected reports false afterwards.
		try
		{

			Message disconnectionMessage = new Message("CCP",
					moduleID, "KILL_SELF", "NONE",
					null);

			if (!sendMessageViaCCP(disconnectionMessage))
			{
				ccpSocket.close();
				return false;
			}

			String type = "";

			// Waits for signal from CCP that the module is ready to be
			// disconnected
			Message response = receiveMessageFromCCP();

			if (response == null)
			{
				ccpSocket.close();
				return false;
			}

			type = response.getType();

			// Any message that is not CCP_CMD_KILL is read and dropped while waiting.
			while (!type.equals("CCP_CMD_KILL"))
			{
				response = receiveMessageFromCCP();
				if (response == null)
				{
					ccpSocket.close();
					return false;
				}
				type = response.getType();
			}

			// KILL_ACK is sent only after CCP_CMD_KILL has arrived.
			if (!sendMessageViaCCP(new Message("CCP", moduleID,
					"KILL_ACK", "NONE", null)))
			{
				ccpSocket.close();
				return false;
			}

			ccpSocket.close();
			return true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Obtains IP address of CCP
	 * @return the <tt>CCP_IP</tt> field of this module
	 */
	public InetAddress getCcpIP()
	{
		return ccpIP;
	}

	/**
	 * Obtains port of CCP
	 * @return the CCP_PORT field of this module.
	 */
	public int getCcpPort()
	{
		return ccpPort;
	}

	/**
	 * Returns Intercept Rules for the module
	 * @return the <tt>iRules</tt> copy rules
	 * @see InterceptRule
	 */
	public LinkedList<InterceptRule> getIRules()
	{
		return iRules;
	}

	/**
	 * Gets the module identifier
	 * @return id of the module
	 */
	public String getModuleID()
	{
		return moduleID;
	}

	/**
	 * Gets whether IP address and port are set
	 * @return <tt>true</tt> if they are set; <tt>false</tt> otherwise
	 */
	public boolean isIPandPortSet()
	{
		return IPandPortSet;
	}

	/**
	 * Gets whether module ID is set
	 * @return <tt>true</tt> if it is set; <tt>false</tt> otherwise
	 */
	public boolean isModIDSet()
	{
		return modIDSet;
	}

	/**
	 * Gets whether the module is ready or not
	 * @return <tt>true</tt> if it is ready; <tt>false</tt> otherwise
	 */
	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Gets whether the CCP should purge the module queue upon connection or not
	 * @return <tt>true</tt> if it should be purged; <tt>false</tt> otherwise
	 */
	public boolean isShouldPurgeQ()
	{
		return shouldPurgeQ;
	}
	
	/**
	 * Gets whether the CCP should remove the module rules upon connection or not
	 * @return <tt>true</tt> if they should be removed; <tt>false</tt> otherwise
	 */
	public boolean isShouldRemoveRules()
	{
		return shouldRemoveRules;
	}

	/**
	 * Receives an attachment from Connection Multiplexor and converts to
	 * byte[]
	 * The buffer grows dynamically as data arrives, up to the size given by
	 * the <tt>dataSize</tt> field.
	 * @param dataSize
	 *            the size of the attachment that needs to be received
	 * @return the attachment that was received from the CCP
	 */
	private byte[] receiveAttachment(int dataSize) throws IOException
	{
		// A negative size would make the array allocation below throw NegativeArraySizeException.
		// It is reported as an IOException instead.
		if (dataSize < 0)
		{
			throw new IOException("Invalid attachment size: " + dataSize);
		}
		// Reading uses chunks of at most 8192 bytes, so a large declared size does not allocate
		// its full length before data arrives. For example, 20000 bytes take at least three reads:
		// 8192, 8192 and 3616.
		byte[] chunk = new byte[Math.min(dataSize, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int bytesReceived = 0;
	    
		/*
		 * Keep reading from the CCP until the entire message has been received
		 */
		while (bytesReceived < dataSize)
		{
			
			// The length is capped at the bytes still owed, so no bytes of the next message are
			// consumed. A read may also return fewer bytes than asked.
			int read = ccpDIS.read(chunk, 0, Math.min(chunk.length, dataSize - bytesReceived));
			// -1 means the stream ended partway through the attachment.
			if (read < 0)
			{
				throw new EOFException();
			}
			buffer.write(chunk, 0, read);
			bytesReceived += read;

		}

		return buffer.toByteArray();
	}
	
	/**
	 * Receives MessageDataSize field from Connection Multiplexor and
	 * determines what it is
	 * @return MessageDataSize of the Message that was received from the CCP
	 */
	private int receiveDataSize() throws IOException
	{

		int dataSize = 0;
		int bytesReceived = 0;

		byte[] buffer = new byte[4];

		try
		{
			// A single read may return fewer than 4 bytes, hence the loop.
			while (bytesReceived < 4)
			{
				bytesReceived += ccpDIS.read(buffer, bytesReceived, 4 - bytesReceived);
			}

			// The size is 4 bytes big-endian, matching convertIntToByteArray on the sending side.
			dataSize = CcpHelpers.convertByteArraytoInt(buffer);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

		return dataSize;
	}

	/**
	 * Receives a field from Connection Multiplexor and determines what it
	 * is.
	 * @return Field that was received from the CCP
	 */
	private String receiveField() throws IOException
	{

		// The extra byte is never written, so the string always ends at a null even when all 51
		// bytes carry text.
		byte[] buffer = new byte[CcpHelpers.MSG_FIELD_LEN + 1];

		int bytesReceived = 0;

		// Every field is exactly MSG_FIELD_LEN bytes on the wire, whatever the length of its text.
		while (bytesReceived < CcpHelpers.MSG_FIELD_LEN)
		{
			bytesReceived += ccpDIS.read(buffer, bytesReceived, CcpHelpers.MSG_FIELD_LEN - bytesReceived);
		}

		return CcpHelpers.convertByteArraytoString(buffer);
	}

	/**
	 * Listens for a Message from CCP. Blocking in nature, method only
	 * returns when it has read a complete Message from CCP.
	 * Method will return <tt>null</tt> if a <tt>Message</tt> cannot be
	 * received.
	 * @return the Message sent by CCP
	 */
	public Message receiveMessageFromCCP()
	{

		String to;
		String from;
		String type;
		String flags;
		int dataSize = 0;
		byte[] marAttachment;

		try
		{
			// The read order must match sendMessageViaCCP: to, from, type, flags, size,
			// attachment.
			to = receiveField();

			from = receiveField();

			type = receiveField();

			flags = receiveField();

			dataSize = receiveDataSize();

			if (dataSize < 0)
			{
				throw new IOException("Invalid attachment size: " + dataSize);
			}

			// A zero size gives an empty array, not null, so a received message always reports
			// hasAttachment true.
			marAttachment = new byte[0];

			if (dataSize > 0)
			{
				marAttachment = receiveAttachment(dataSize);
			}

			return new Message(to, from, type, flags, marAttachment);

		}
		catch (Exception e)
		{
			// Any failure, including MessageFieldLengthException, is printed and becomes a null
			// return. How much of the message was consumed is then not known.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes an intercept rule
	 *
	 * @param to - the "to" field of the rule
	 * @param from - the "from" field of the rule
	 * @param type - the "type" field of the rule
	 * @return <tt>true</tt> if successfully removed; <tt>false</tt>otherwise
	 */
	public boolean removeIRule(String to, String from, String type)
	{
		// Removal depends on InterceptRule.equals matching all four fields, so copyTo must equal
		// the current module ID.
		InterceptRule ruleToDelete = new InterceptRule(to, from, type, moduleID);
		return iRules.remove(ruleToDelete);
	}
	
	/**
	 * Send a message to Connection Multiplexor.
	 *
	 * @param m the message instance
	 * @return <tt>true</tt> if operation is successful; <tt>false</tt>otherwise
	 */
	public boolean sendMessageViaCCP(Message m)
	{
		try
		{
			
			// Write "to" field
			ccpDOS.write(CcpHelpers.convertFieldToByteArray(m.getTo()));

			// Write "from" field
			ccpDOS.write(CcpHelpers.convertFieldToByteArray(m.getFrom()));

			// Write "Type" field
			ccpDOS.write(CcpHelpers.convertFieldToByteArray(m.getType()));

			// Write flags
			ccpDOS.write(CcpHelpers.convertFieldToByteArray(m.getFlags()));

			// Write dataSize
			ccpDOS.write(CcpHelpers.convertIntToByteArray(m.getAttachmentSize()));

			// Write Buffer to socket
			if (m.getAttachmentSize() > 0)
			{
				// A null or empty attachment sends only the header, ending with four zero size
				// bytes.
				ccpDOS.write(m.getMarAttachment());
			}

			// We made it this far, so success
			return true;

		}
		catch (Exception e)
		{
			// Any exception, including calling this before connectToCCP has created the stream, is
			// reported only as false.
			return false;
		}

	}
	
	/**
	 * Sets the IP address of the CCP.
	 * @param ip the IP address that is to be set.
	 */
	public void setCcpIP(InetAddress ip)
	{
		ccpIP = ip;
	}

	/**
	 * Sets the IP address and port of the CCP.
	 * @param IP the IP address of the CCP
	 * @param port the port of the CCP
	 */
	public void setIPAndPort(InetAddress IP, int port)
	{
		// The module becomes ready only once a module ID is also set. setModuleID applies the same
		// rule the other way round.
		ccpPort = port;
		ccpIP = IP;
		IPandPortSet = true;
		if (modIDSet)
		{
			ready = true; // Both the IP / port and Module ID are
							// set, the module is ready
		}
	}

	/**
	 * Sets the IP address and port of the CCP.
	 * 
	 * @param ip the IP address of the CCP
	 * @param port the port of the CCP
	 * @throws UnknownHostException
	 */
	public void setIPAndPort(String ip, int port) throws UnknownHostException
	{
		ccpPort = port;
		// The port is assigned before resolving, so an UnknownHostException leaves the new port in
		// place but the IP and flags unchanged.
		ccpIP = InetAddress.getByName(ip);
		IPandPortSet = true;
		if (modIDSet)
		{
			ready = true; // Both the IP / port and Module ID are
							// set, the module is ready
		}
	}

	/**
	 * Sets the CCP_PORT of the CCP.
	 * @param port the port of the CCP
	 */
	public void setIPort(int port)
	{
		// Only the port changes; IPandPortSet and ready are left as they were.
		this.ccpPort = port;
	}

	/**
	 * Sets the module ID of the module.
	 * @param id the ID of the module
	 */
	public void setModuleID(String id)
	{
		moduleID = id;
		modIDSet = true;
		if (IPandPortSet)
		{
			// Both the IP / port and Module ID are set, the module is ready
			ready = true;
		}
	}

	/**
	 * Sets the ready flag of the module.
	 * @param b the boolean to set
	 */
	public void setReady(boolean b)
	{
		// This overrides the derived flag directly. disconnectFromCCP returns false at once when
		// it is false.
		ready = b;
	}

	/**
	 * Sets the purge queue flag of the module.
	 * The value of this flag determines if the CCP will purge the module Queue upon connection from this module.
	 * @param b the boolean to set
	 */
	public void setShouldPurgeQ(boolean b)
	{
		shouldPurgeQ = b;
	}

	/**
	 * Sets the remove rules flag of the module.
	 * The value of this flag determines if the CCP will remove the module rules upon connection from this module. 
	 * @param b the boolean to set
	 */
	public void setShouldRemoveRules(boolean b)
	{
		shouldRemoveRules = b;
	}

	/**
	 * Checks if the socket to the CCP is connected, and not closed since
	 * @return true if connected; false if not
	 */
	public boolean isConnected()
	{
		// Both checks are needed: a fresh Socket is unconnected, and a closed socket still reports
		// isConnected true.
		return ccpSocket.isConnected() && !ccpSocket.isClosed();
	}

}
