package edu.brivato.themindproject.serialport;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class SerialPortConnection
{
  // boolean variable to keep track if there is an open connection.
  private boolean connected = false;

  // InputStream and OutputStream objects for communication.
  private InputStream inputStream;
  private OutputStream outputStream;

  // SerialPort object for the open connection.
  private SerialPort serialPort;

  // The name of the connected port.
  private String portName;

  // Parameters of the serial connection, applied when the port is opened.
  private int baud;
  private int parity;
  private int databits;
  private int stopbits;
  
  /**
   * Constructor that takes the port name and serial port parameters as parameters.  This constructor also requires an open method call to connect the serial port.
   * @param name   the com port name
   * @param baud   the baud rate
   * @param parity   the parity mode
   * @param databits   the number of data bits
   * @param stopbits   the number of stop bits
   */
  public SerialPortConnection(String name, int baud, int parity, int databits, int stopbits)
  {
    portName = name;
    this.baud = baud;
    this.parity = parity;
    this.databits = databits;
    this.stopbits = stopbits;
  }

  /**
   * Constructor that takes the port name and baud rate, using no parity,
   * 8 data bits and 1 stop bit.  Requires an open method call to connect the serial port.
   * @param name   the com port name
   * @param baud   the baud rate
   */
  public SerialPortConnection(String name, int baud)
  {
    // Zero parity, 8 data bits and 1 stop bit. Note that setSerialPortParams takes parity last,
    // unlike this constructor.
    this(name, baud, 0, 8, 1);
  }

  /**
   * Get a list of connected serial ports on the current computer to which a
   * connection can be made. Note that there may be com ports listed here
   * that cannot actually be connected to.
   *
   * @return A list of the ports to which a connection can be made.
   */
  public static Vector<String> getPortList()
  {
    Vector<String> portVect = new Vector<String>();

    // Ports of every type are enumerated, and only PORT_SERIAL entries are kept.
    Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
    CommPortIdentifier portId;

    while (portList.hasMoreElements())
    {
      portId = (CommPortIdentifier) portList.nextElement();
      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
      {
        portVect.add(portId.getName());
      }
    }
    return portVect;
  }

  /**
   * Open the port if it is not owned by another application.
   * @return Whether the port was opened
   */
  public boolean open()
  {
    boolean conn = false;

    try
    {
      CommPortIdentifier portIdentifier = CommPortIdentifier
          .getPortIdentifier(portName);
      // A port already owned elsewhere makes open() return false right away, without an exception.
      if (!portIdentifier.isCurrentlyOwned())
      {
        // The string is the owner name this application registers for the port. The call waits up
        // to 2000 ms for it.
        serialPort = (SerialPort) portIdentifier.open("RTBug_network", 2000);
        
        //Set the port parameters
        serialPort.setSerialPortParams(baud, databits, stopbits, parity);
        
        // get a reference to the ports input and output streams.
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();
        
        connected = true;
        conn = true;
      }
    }
    catch (Exception E)
    {
      // A port that opened but could not be set up is let go
      if (serialPort != null)
      {
        serialPort.close();
        serialPort = null;
      }
    }

    return conn;
  }

  /**
   * Only valid after a successful open(). Before that the streams and port are null. A failure
   * closing a stream is printed, and the port is still closed afterwards.
   */
  public void close()
  {
    try
    {
      outputStream.close();
      inputStream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    serialPort.close();
    connected = false;
  }

  public boolean isOpen()
  {
    return connected;
  }

  /**
   * @return the name of the port this connection is for
   */
  public String getPortName()
  {
    return portName;
  }

  public boolean write(String message)
  {
    try
    {
      // getBytes() encodes with the platform default charset.
      outputStream.write(message.getBytes());
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Write the values of an integer array.
   * @param buffer   the integer buffer to write
   * @param offset   the starting offset to write
   * @param bytesToWrite   the number of values to write
   * @return Whether the write was successful
   */
  public boolean write(int[] buffer, int offset, int bytesToWrite)
  {
    try
    {
      // The whole array is converted, but only offset to offset+bytesToWrite-1 is sent. For
      // example, 300 becomes byte 44 and 255 becomes byte -1.
      byte[] buff = new byte[buffer.length];

      // Convert integers to bytes by simply taking the lower 8 bits of each.
      for (int i = 0; i < buff.length; i++)
      {
        buff[i] = unsignedToSignedByte(buffer[i]);
      }

      outputStream.write(buff, offset, bytesToWrite);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Returns a value from 0 to 255, or -1 on end of stream or an IOException.
   */
  public int read()
  {
    try
    {
      return inputStream.read();
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  /**
   * Read the next values from the serial port and place them in the integer
   * array.
   *
   * @param b
   *            the integer buffer to place values in.
   * @return
   *            The number of values read from the port. -1 if an error
   *            occured.
   */
  public int read(int[] b)
  {
    try
    {
      byte[] read = new byte[b.length];
      // numVals may be less than b.length. Entries past numVals keep their old values.
      int numVals = inputStream.read(read);

      // Convert from signed bytes to unsigned integers.
      for (int i = 0; i < numVals; i++)
      {
        b[i] = signedToUnsignedByte(read[i]);
      }
      return numVals;
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  /**
   * Read the next values from the serial port and place them in the integer
   * array starting at the offset index. A specific number of values to read
   * can be specified as well.
   *
   * @param b
   *            the integer buffer to place values in.
   * @param off
   *            the starting point to place values in
   * @param length
   *            the number of values to read from the serial port
   * @return The number of values read from the port. -1 if an error occurred.
   */
  public int read(int[] b, int off, int length)
  {
    try
    {
      byte[] read = new byte[b.length];
      // The temporary array mirrors b, so bytes land at the same indices off to off+numVals-1 in
      // both. A -1 from the stream skips the loop and is returned as is.
      int numVals = inputStream.read(read, off, length);

      // Convert from signed bytes to unsigned integers.
      for (int i = off; i < (off + numVals); i++)
      {
        b[i] = signedToUnsignedByte(read[i]);
      }
      return numVals;
    }
    catch (IOException e)
    {
      return -1;
    }
  }
  
  /**
   * Read the bytes from the serial port and place in the buffer
   * @param buffer   the char buffer to place values in
   * @return The number of values read from the port. -1 if an error occurred.
   */
  public int read(char[] buffer)
  {
    try
    {
      int bytesRead = 0;
      byte[] tmpBuffer = new byte[buffer.length];
      bytesRead = inputStream.read(tmpBuffer);
      
      for(int i = 0; i < bytesRead; i++)
        buffer[i] = (char)tmpBuffer[i];
      
      return bytesRead;
    }
    catch(IOException e)
    {
      return -1;
    }
  }
  
  /**
   * Reads the bytes from the serial port starting at the offset and place in the buffer with the given length
   * @param buffer   the char buffer to place values in
   * @param off   offset in buffer to start placing buffers
   * @param length   max number of bytes to read
   * @return The number of values read from the port. -1 if an error occurred.
   */
  public int read(char[] buffer, int off, int length)
  {
    try
    {
      int bytesRead = 0;
      byte[] tmpBuffer = new byte[buffer.length];
      // Bytes are placed at the same indices in tmpBuffer and buffer, from off up to
      // off+bytesRead-1.
      bytesRead = inputStream.read(tmpBuffer, off, length);
      
      for(int i = off; i < off + bytesRead; i++)
        buffer[i] = (char)tmpBuffer[i];
      
      return bytesRead;
    }
    catch(IOException e)
    {
      return -1;
    }
  }
  
  /**
   * Set the time out on calls to the read() methods of this class
   * 
   * @param ms
   *            The number of milliseconds to wait for a read to succeed. 0 to
   *            disable timeout.
   */
  public void setReadTimeout(int ms) throws UnsupportedCommOperationException
  {
    // Any value of zero or below turns the timeout off. This requires an open port.
    if (ms > 0)
      serialPort.enableReceiveTimeout(ms);
    else
      serialPort.disableReceiveTimeout();
  }
  
  /**
   * Converts a signed byte to an unsigned integer.
   *
   * @param b
   * The byte to be converted.
   * @return the byte 'b' as an unsigned integer.
   */
  private static int signedToUnsignedByte(byte b)
  {
    // Adding 256 maps -128..-1 onto 128..255, so -1 becomes 255 and -128 becomes 128.
    if (b < 0)
      return (b + 256);
    return b;
  }

  /**
   * Converts an unsigned integer to a signed byte.
   * @param b
   * The unsigned integer to be converted.
   * @return the integer 'b' as a signed byte.
   */
  private static byte unsignedToSignedByte(int b)
  {
    // Only the low 8 bits survive, so 256 becomes 0 and 511 becomes -1.
    return (byte)b;
  }
}
