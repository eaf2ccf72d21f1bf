package edu.brivato.themindproject.CCPClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * High-level Class for making new CCP client connections.
 * For more advanced uses see {@code CcpClientPrimitive}.
 */
public class CcpClient
{
    private CcpClientPrimitive ccpClient;
	private Lock ccpSendLock;
	private Lock ccpReceiveLock;
	
	/**
	 * Creates new CcpClient with all needed information.
	 * @param moduleId id of the client for the connection
	 * @param filepath properties file in which "ipAddress" and "port" are set
	 * @throws FileNotFoundException if the file is not found
	 * @throws IOException if there is an error reading the file contents
	 * @throws UnknownHostException if the IP address is not a valid format
	 */
	public CcpClient(String moduleId, String filepath) throws FileNotFoundException, IOException, UnknownHostException 
	{
		Properties prop = new Properties();
		// try-with-resources closes the file before init resolves the host, even when load throws.
		try (FileInputStream in = new FileInputStream(filepath))
		{
			prop.load(in);
		}
		// Both keys must be present. A missing "port" reaches Integer.parseInt as null, which
		// throws NumberFormatException.
		init(moduleId, prop.getProperty("ipAddress"), Integer.parseInt(prop.getProperty("port")));	
	}
	
	/**
	 * Creates new CcpClient with provided moduleId, ip, and port.
	 * @param moduleId
	 * @param ipAddress
	 * @param port
	 * @throws UnknownHostException
	 */
	public CcpClient(String moduleId, String ipAddress, int port) throws UnknownHostException
	{
		init(moduleId, ipAddress, port);
	}
	
	/**
	 * Starts the connection between the client and the CCP.
	 * @return <tt>true</tt> if connection is successful; <tt>false</tt> otherwise.
	 */
	public boolean connect()
	{
        try
        {
        	if (ccpClient == null)
        	{
        		return false;
        	}
            // Any exception from opening the socket or building the connect message ends in a
            // false return through the catch below.
            Message connMsg = ccpClient.connectToCCP();

            // Only an accepted reply counts. connectToCCP has already closed the socket on any
            // other reply.
            if (connMsg != null && connMsg.getType().equals("CCP_CONN_ACCEPTED"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
	}
	
	/**
	 * Disconnects the client from the CCP.
	 * @return <tt>true</tt> if successful; <tt>false</tt> otherwise.
	 */
	public boolean disconnect()
	{
		return ccpClient.disconnectFromCCP();
	}
	
	/**
	 * Sends a message via CCP.
	 *
	 * @param msg
	 *            the message to be sent
	 * @return <tt>true</tt> if message is successfully sent; <tt>false
	 *         </tt> otherwise.
	 */
	public boolean sendMessage(Message msg)
	{
		if (ccpClient == null)
		{
			return false;
		}
		// Sends and receives use separate locks, so one thread can block in receiveMessage while
		// another sends. Each lock keeps whole messages from interleaving on its stream.
		ccpSendLock.lock();
		boolean returnValue = ccpClient.sendMessageViaCCP(msg);
		ccpSendLock.unlock();
		return returnValue;
	}
	
	/**
     * Listens for a Message from CCP. If there is no Message immediately available method will block.
     * @return message, <tt>null</tt> on failure
     */
	public Message receiveMessage()
	{
		if (ccpClient == null)
		{
			return null;
		}
		ccpReceiveLock.lock();
		Message msg = ccpClient.receiveMessageFromCCP();
		ccpReceiveLock.unlock();
		return msg;
	}
    
	/**
	 * Gets if client is connected.
	 * @return <tt>true</tt> if it is connected; <tt>false</tt> otherwise.
	 */
	public boolean isConnected()
	{
	    return ccpClient.isConnected();
	}
	
    /**
     * Initializes needed objects.
     * @param moduleId
     * @param ipAddress
     * @param port
     * @throws UnknownHostException
     */
	private void init(String moduleId, String ipAddress, int port) throws UnknownHostException
	{
	    // getByName takes host names as well as literal addresses. An unresolvable name throws
	    // before the locks are created.
	    ccpClient = new CcpClientPrimitive(moduleId, InetAddress.getByName(ipAddress), port);
        ccpSendLock = new ReentrantLock();
        ccpReceiveLock = new ReentrantLock();
	}
}
