/*
 * Checked exception carrying an int code for which message field was too long; Message's
 * constructor throws it with one of the four codes below.
 */
package edu.brivato.themindproject.CCPClient;

public class MessageFieldLengthException extends Exception
{
	private static final long serialVersionUID = 1L;
	private int problemField;
	public static int FROM_FIELD = 0;
	public static int TO_FIELD = 1;
	public static int TYPE_FIELD = 2;
	public static int FLAGS_FIELD = 3;
	
	public MessageFieldLengthException(int pField)
	{
		problemField = pField;
	}
	public int getProblemField()
	{
		return problemField;
	}
	public String getProblemFieldString()
	{
		// Any code not matching From, To or Type, including an unknown value, falls through to
		// Flags.
		if(problemField == FROM_FIELD)
			return "From";
		else if(problemField == TO_FIELD)
			return "To";
		else if(problemField == TYPE_FIELD)
			return "Type";
		else
			return "Flags";
	}
	
}
