package edu.brivato.themindproject.CCPClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * A collection of helper methods for working with CCP clients.
 */
public class CcpHelpers
{
    /* Length of a message field in ASCII characters */
    public static final int MSG_FIELD_LEN = 51;
    public static final char NULL_TERMINATOR = '\0';
	
	/**
	 * Converts an ASCII encoded <tt>String</tt> into a <tt>byte<tt>
	 * array
	 * Unlike {@code convertFieldToByteArray(String stringToConvert)} the
	 * returned array is sized to the string plus one null terminator.
	 *
	 * @param stringToConvert the string to be converted
	 * @return a byte array containing the converted string
	 */
	public static byte[] convertStringToByteArray(String stringToConvert)
	{
		// Length is greater length of string and one space for a \0 as
		// string terminator. This is Java! Strings are not null
		// terminated.
		byte[] fieldArray = new byte[stringToConvert.length() + 1];

		// Each char is narrowed to its low 8 bits. Characters above 0xFF do not survive.
		for (int i = 0; i < stringToConvert.length(); i++)
		{
			fieldArray[i] = (byte) stringToConvert.charAt(i);
		}

		/*
		 * Fill the rest with null characters
		 */
		for (int i = stringToConvert.length(); i < fieldArray.length; i++)
		{
			fieldArray[i] = NULL_TERMINATOR;
		}
		
		return fieldArray;

	}

	/**
	 * Converts a string into a null padded byte array of MSG_FIELD_LEN bytes
	 *
	 * @param stringToConvert the string to be converted
	 * @return a byte array containing the converted string
	 */
	public static byte[] convertFieldToByteArray(String stringToConvert)
	{
		// Length is always MSG_FIELD_LEN for our style of strings
		byte[] fieldArray = new byte[MSG_FIELD_LEN];

		// A string longer than MSG_FIELD_LEN throws ArrayIndexOutOfBoundsException. Message keeps
		// fields to 50 characters, so at least one null byte follows.
		for (int i = 0; i < stringToConvert.length(); i++)
		{
			fieldArray[i] = (byte) stringToConvert.charAt(i);
		}

		/*
		 * Fill the rest with null characters
		 */
		for (int i = stringToConvert.length(); i < fieldArray.length; i++)
		{
			fieldArray[i] = NULL_TERMINATOR;
		}
		
		return fieldArray;

	}

	/**
	 * Converts a byte array into a string
	 * 
	 * @param buffer the byte array to be converted 
	 * 
	 * @return a string containing the converted byte array contents
	 */
	public static String convertByteArraytoString(byte[] buffer)
	{
		String convertedString = new String();

		// Iterate through bytes in the field
		for (int i = 0; i < buffer.length; i++)
		{
			// The byte is sign-extended by the cast, so values 0x80 to 0xFF become chars 0xFF80 to
			// 0xFFFF.
			if ((char)buffer[i] == NULL_TERMINATOR) // Don't look at
											// anything at or
											// beyond a null
											// character
				break;
			// Build string
			convertedString += (char) buffer[i];
		}
		return convertedString;
	}

	/**
	 * Converts an int into its 4-byte representation
	 * 
	 * @param intToConvert the int to be converted
	 * 
	 * @return the int as a byte array
	 */
	public static byte[] convertIntToByteArray(int intToConvert)
	{
		// Big-endian order: 258 becomes {0, 0, 1, 2}.
		return new byte[] { (byte) (intToConvert >> 24), (byte) (intToConvert >> 16),
				(byte) (intToConvert >> 8), (byte) intToConvert }; // Big
																	// Endian!!
	}

	/**
	 * Converts a 4-byte sequence into an <tt>int</tt>, the only 4-byte
	 * integer recognized by the CCP
	 *
	 * @param buffer the byte array to be converted 
	 * 
     * @return an int corresponding to that 4-byte sequence
     */
    public static int convertByteArraytoInt(byte[] buffer)
    {
        int value = 0;

        for (int i = 0; i < 4; i++)
        {
            // Masking with 0xFF stops sign extension, so {0, 0, 1, 2} gives (1 << 8) + 2 = 258.
            // The buffer needs at least 4 bytes, and a set top bit gives a negative result.
            int shift = (4 - 1 - i) * 8;
            value += (buffer[i] & 0x000000FF) << shift;
        }

        return value;
    }

	/**
	 * Converts byte array to BufferedImage Object
	 * Method uses ImageIO helper class to accomplish goal.
	 *
	 * @param buffer the byte array to be converted
	 * @return the converted byte[] as image
	 * @throws IOException if the buffer cannot be converted
	 */
	public static BufferedImage converyByteArrayToImage(byte[] buffer) throws IOException
	{

		InputStream in = new ByteArrayInputStream(buffer);
		// ImageIO.read returns null when no registered reader recognises the data.
		return ImageIO.read(in);

	}
}
