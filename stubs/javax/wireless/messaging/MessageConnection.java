/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no registry
 * serves. Only the members GameCanvas.sendSms calls are declared. No handler for "sms://" exists
 * under the emulator, so Connector.open fails there and a purchase answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
