package edu.brivato.themindproject.CCPClient;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Class representing rules of messages to
 * be intercepted.
 */
public class InterceptRule
{
	private String to; // Receiver field of the intercept rule
	private String from; // Sender field of the intercept rule
	private String type; // Type of message field of the rule
	private String copyTo; // Receiver field of copied messages
	
	/**
	 * Creates new rule with default data.
	 * This sets all field to empty strings.
	 */
	public InterceptRule()
	{
		to = "";
		from = "";
		type = "";
		copyTo = "";
	}
	
	/**
	 * Creates new rule with provided data
	 * @param nTo
	 * @param nFrom
	 * @param nType
	 * @param nCopyTo
	 */
	public InterceptRule(String nTo, String nFrom, String nType, String nCopyTo)
	{
		to = nTo;
		from = nFrom;
		type = nType;
		copyTo = nCopyTo;
	}
	
	/**
	 * Serializes the rules as consecutive fixed-length fields
	 * (to, from, type, copyTo for each rule)
	 * @param rules the rules to serialize
	 * @return the serialized rules
	 */
	public static byte[] convertRulestoArray(LinkedList<?> rules)
	{
		// Each rule takes 4 * 51 = 204 bytes, so an empty list gives an empty array.
		byte[] data = new byte[rules.size()*4*CcpHelpers.MSG_FIELD_LEN];
		
		Iterator<?> it = rules.iterator();
		InterceptRule rule = null;
		int k = 0;
		while(it.hasNext())
		{
			// The element type is unchecked; any element that is not an InterceptRule throws
			// ClassCastException.
			rule = (InterceptRule)it.next();
			// The order is to, from, type, copyTo. k advances exactly MSG_FIELD_LEN per field,
			// because convertFieldToByteArray always returns that length.
			byte[] temp = CcpHelpers.convertFieldToByteArray(rule.getTo());
			for(int i=0; i<temp.length; i++)
			{
				data[k] = temp[i];
				k++;
			}
			temp = CcpHelpers.convertFieldToByteArray(rule.getFrom());
			for(int i=0; i<temp.length; i++)
			{
				data[k] = temp[i];
				k++;
			}
			temp = CcpHelpers.convertFieldToByteArray(rule.getType());
			for(int i=0; i<temp.length; i++)
			{
				data[k] = temp[i];
				k++;
			}
			temp = CcpHelpers.convertFieldToByteArray(rule.getCopyTo());
			for(int i=0; i<temp.length; i++)
			{
				data[k] = temp[i];
				k++;
			}		
		}
		
		return data;
	}
	
	/**
	 * Tests for InterceptRule equality - true if all field sets are equivalent, false if not
	 * @param o
	 * @return true if all fields are equal; false otherwise
	 */
	public boolean equals(Object o)
	{
		// Only InterceptRule arguments are accepted; any other type throws ClassCastException.
		// removeIRule relies on this comparison.
		InterceptRule r = (InterceptRule)o;
		
		// The match is exact and case-sensitive on all four fields. A null field in the argument
		// rule throws NullPointerException.
		if(r.getTo().equals(to) && r.getFrom().equals(from)
			&& r.getType().equals(type) && r.getCopyTo().equals(copyTo))
			return true;
		
		return false;
	}
	
	
	
	/**
	 * Gets address to send duplicate messages to
	 * @return copy destination
	 */
	public String getCopyTo()
	{
		return copyTo;
	}
	
	/**
	 * Gets from address - the messages originator
	 * @return from field
	 */
	public String getFrom()
	{
		return from;
	}
	
	/**
	 * Obtains to address of rule
	 * @return to field of rule
	 */
	public String getTo()
	{
		return to;
	}
	
	/**
	 * Gets the type of packet to be duplicated
	 * @return type field
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * Sets destination for copies of messages that
	 * match this rule
	 * @param nCopyTo address of duplicate messages destination
	 */
	public void setCopyTo(String nCopyTo)
	{
		copyTo = nCopyTo;
	}
	
	/**
	 * Sets from address to be checked
	 * @param nFrom origin of copied messages
	 */
	public void setFrom(String nFrom)
	{
		from = nFrom;
	}
	
	/**
	 * Sets destination for messages to be copied
	 * @param nTo destination of copied messages
	 */
	public void setTo(String nTo)
	{
		to = nTo;
	}
	
	/**
	 * Sets what kind of packet is to be copied
	 * @param nType - The type of packet
	 */
	public void setType(String nType)
	{
		type = nType;
	}
	
	/**
	 * Returns a string of all field of the InterceptRule
	 * @return InterceptRule as string
	 */
	public String toString()
	{
		return "To: " + to + "\n"
				+ "From: " + from + "\n"
				+ "Type: " + type + "\n"
				+ "Copy To: " + copyTo + "\n";
	}
	
}
