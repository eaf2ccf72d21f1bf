package edu.brivato.themindproject.arduino.scripting;

import edu.brivato.themindproject.CCPClient.CcpClient;
import edu.brivato.themindproject.CCPClient.CcpHelpers;
import edu.brivato.themindproject.CCPClient.Message;
import edu.brivato.themindproject.CCPClient.MessageFieldLengthException;
import edu.brivato.themindproject.arduino.connection.ArduinoConnection;

/**
 * Passes on messages from the digital inputs on an Arduino board
 * reached through an {@link ArduinoConnection}.
 */
public class DigitalInputAlerter {
    private CcpClient mCcpClient;
    private String mModuleId;
    private ArduinoConnection mArduinoConnection;
    private String mClientToSend;

    public DigitalInputAlerter(CcpClient ccpClient, String ccpClientModuleId, ArduinoConnection arduinoConnection, String clientToSend) {
        mCcpClient = ccpClient;
        mClientToSend = clientToSend;
        mModuleId = ccpClientModuleId;
        mArduinoConnection = arduinoConnection;
    }

    /**
     * Send on an on or off message for an input.
     * @param pin The pin the message was received on. Used to determine the alias to send it out under.
     * @param value The state to pass on.
     */
    public void alertClient(Integer pin, Boolean value) {
        // A MessageFieldLengthException drops only this alert, and no error reaches the caller.
        try {
            // Pins with no alias are ignored, so only aliased inputs are passed on to the client.
            if (mArduinoConnection.getDigitalInputAlias(pin) != null) {
                // The state is sent as the text "true" or "false". A null value would be sent as
                // "null".
                mCcpClient.sendMessage(new Message(mClientToSend, mModuleId, "ALERT",
                        mArduinoConnection.getDigitalInputAlias(pin),
                        CcpHelpers.convertStringToByteArray("" + value)));
            }
        } catch (MessageFieldLengthException e) {}
    }

}
