package edu.brivato.themindproject.CCPClient;

/**
 * The base unit of communication between modules of
 * the MIND Project in the implementation of
 * The MIND Project frameworks design.
 */
public class Message
{
	private String to;              // Field indicating the receiver of this message
	private String from;            // Field indicating the sender of this message
	private String type;            // Field indicating message type
	private String flags;           // Field indicating flags for this message
	private byte[] marAttachment;   // Array containing MAR generated attachment
	
	/**
	 * Creates a new Message, fields user-supplied
	 * @param nTo destination
	 * @param nFrom origination
	 * @param nType type of Message being sent
	 * @param nFlags miscellaneous message flags
	 * @param nMarAttachment array containing MAR generated attachment
	 * @throws MessageFieldLengthException
	 */
	public Message(String nTo, String nFrom,
		String nType, String nFlags, byte[] nMarAttachment) throws MessageFieldLengthException
	{
		// Each field may hold at most MSG_FIELD_LEN - 1 = 50 characters, so the 51-byte wire field
		// keeps a null terminator. Fields are checked in the order to, from, type, flags, and only
		// the first one that is too long is reported. A null field throws NullPointerException.
		if(nTo.length() > CcpHelpers.MSG_FIELD_LEN - 1)
			throw new MessageFieldLengthException(MessageFieldLengthException.TO_FIELD);
		else
			to = nTo;
		if(nFrom.length() > CcpHelpers.MSG_FIELD_LEN - 1)
			throw new MessageFieldLengthException(MessageFieldLengthException.FROM_FIELD);
		else
			from = nFrom;
		if(nType.length() > CcpHelpers.MSG_FIELD_LEN - 1)
			throw new MessageFieldLengthException(MessageFieldLengthException.TYPE_FIELD);
		else
			type = nType;
		if(nFlags.length() > CcpHelpers.MSG_FIELD_LEN - 1)
			throw new MessageFieldLengthException(MessageFieldLengthException.FLAGS_FIELD);
		else
			flags = nFlags;
		// A null attachment leaves marAttachment null, so hasAttachment is false and
		// getAttachmentSize is 0.
		if(nMarAttachment != null)
			marAttachment = nMarAttachment;
	}
	
	/**
	 * Creates an empty Message with no fields set
	 */
	public Message()
	{
		// All string fields stay null, and equals throws NullPointerException until flags, from,
		// to and type are set.
		marAttachment = null;
	}
	
	/**
	 * Creates a copy of the Message; the attachment array is shared
	 * @param m the Message to be copied
	 */
	public Message(Message m)
	{
		to = m.getTo();
		from = m.getFrom();
		type = m.getType();
		flags = m.getFlags();
		// The array is shared, so changes to its bytes show through both messages.
		marAttachment = m.getMarAttachment();
	}
	
	/**
	 * Equals operator for messages
	 * @param o	the second Message to test for equality
	 * @return true if messages have equal to, from, type and flags fields and the same attachment; false otherwise
	 */
	public boolean equals(Object o)
	{
		Message m;
		if(o instanceof Message)
			m = (Message)o;
		else
			return false;
		if(!flags.equals(m.getFlags()))
			return false;
		if(!from.equals(m.getFrom()))
			return false;
		// Attachments are compared by reference. Two messages holding equal bytes in separate
		// arrays are not equal.
		if(marAttachment != m.getMarAttachment())
			return false;
		if(!to.equals(m.getTo()))
			return false;
		if(!type.equals(m.getType()))
			return false;
		return true;
		
	}
	
	/**
	 * Returns a string representation of the entire message
	 * @return the message as a String
	 */
	public String toString()
	{
		String messageDisplay = new String();
		
		messageDisplay += "Message...";
		messageDisplay += "\nTo: " + getTo();
		messageDisplay += "\nFrom: " + getFrom();
		messageDisplay += "\nType: " + getType();
		messageDisplay += "\nFlags: " + getFlags();
		
		if(hasAttachment())
		{
			messageDisplay +=
				"\nAttachment Size = " + marAttachment.length;
			// The attachment is shown as text only up to its first zero byte.
			messageDisplay +=
				"\nAttachment: " + CcpHelpers.convertByteArraytoString(marAttachment);
		}
			
		return messageDisplay;
	}
	/**
	 * Returns size of attached data if present
	 * @return size if present, 0 otherwise
	 */
	public int getAttachmentSize()
	{
		if(marAttachment == null)
			return 0;
		else
			return marAttachment.length;
	}
	
	/**
	 * Gets the message flags
	 * @return The flags field
	 */
	public String getFlags()
	{ 
		return flags;
	}
	/**
	 * Gets the originator of the message
	 * @return the from field
	 */
	public String getFrom()
	{ 
		return from;
	}
	/**
	 * Gets the attachment of the message if present
	 * @return The data being sent by the Message if present, null otherwise
	 */
	public byte[] getMarAttachment()
	{
		return marAttachment;
	}
	/**
	 * Gets the destination of the message
	 * @return The to field
	 */
	public String getTo()
	{  
		return to;
	}
	/**
	 * Gets the type of the Message being sent
	 * @return The type field
	 */
	public String getType()
	{ 
		return type;
	}
	/**
	 * Checks to see if message has data being sent
	 * @return true if attachment present
	 */
	public boolean hasAttachment()
	{
		// An empty array counts as present, and receiveMessageFromCCP always sets one.
		if(marAttachment != null)
			return true;
		else
			return false;
	}
	/**
	 * Sets the flags of the message
	 * @param nFlags the flags field
	 */
	public void setFlags(String nFlags)
	{
		// Unlike the constructor, the setters do not check the 50-character limit. A longer field
		// fails only when convertFieldToByteArray writes it.
		flags = nFlags;
	}
	/**
	 * Sets the origin of the message
	 * @param nFrom the address of the originator of the message
	 */
	public void setFrom(String nFrom)
	{
		from = nFrom;
	}
	/**
	 * Sets attachment of the message
	 * @param nAttachment the data to be sent by the Message
	 */
	public void setMarAttachment(byte[] nAttachment)
	{
		marAttachment = nAttachment;
	}
	/**
	 * Sets the destination of the message
	 * @param nTo the destination of the message
	 */
	public void setTo(String nTo) 
	{
		to = nTo;
	}
	/**
	 * Sets the type of the Message being sent
	 * @param nType the type of Message to be sent
	 */
	public void setType(String nType)
	{
		type = nType;
	}
}
