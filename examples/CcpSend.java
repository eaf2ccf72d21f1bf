import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;

/**
 * Example of the CCP client library: connects as CCP EXAMPLE, sends one
 * message, prints each message that comes back for a few seconds, and
 * disconnects.
 *
 * Usage: CcpSend TO TYPE FLAGS [ATTACHMENT [SECONDS]]
 */
public class CcpSend
{
	private static final String MOD_ID = "CCP EXAMPLE";
	private static final String CCP_CFG_FILE = "config/ccpinfo.properties";
	private static final String DONE = "EXAMPLE_DONE";

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.out.println("Usage: CcpSend TO TYPE FLAGS [ATTACHMENT [SECONDS]]");
			return;
		}
		// The wait before the closing message defaults to five seconds when no fifth argument is
		// given.
		long seconds = args.length > 4 ? Long.parseLong(args[4]) : 5;
		CcpClient client = new CcpClient(MOD_ID, CCP_CFG_FILE);
		if (!client.connect())
		{
			System.out.println("Could not connect to the CCP.");
			return;
		}
		try
		{
			// With no fourth argument the message goes out with a null attachment.
			byte[] attachment = args.length > 3 ? CcpHelpers.convertStringToByteArray(args[3]) : null;
			client.sendMessage(new Message(args[0], MOD_ID, args[1], args[2], attachment));

			// After the wait, a message to ourselves ends the receive loop
			new Thread(() -> {
				try
				{
					Thread.sleep(seconds * 1000);
					// This message goes from MOD_ID to MOD_ID, so it comes back to this same
					// client and ends the loop below.
					client.sendMessage(new Message(MOD_ID, MOD_ID, DONE, "NONE", null));
				}
				catch (Exception ex) {}
			}).start();

			Message msg;
			// The loop stops on a null from receiveMessage or on the first message of type DONE,
			// whichever comes first.
			while ((msg = client.receiveMessage()) != null && !DONE.equals(msg.getType()))
			{
				System.out.println(msg.getFrom() + " / " + msg.getType() + " / " + msg.getFlags() + " / "
						+ (msg.hasAttachment() ? CcpHelpers.convertByteArraytoString(msg.getMarAttachment()) : ""));
			}
		}
		finally
		{
			// Runs even when sending throws, so the client always disconnects after a successful
			// connect.
			client.disconnect();
		}
	}
}
