package org.microemu.cldc.sms;

import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Test-only: MicroEmulator opens "sms://" through this class. Unless a test sets paid, it fails
 * as the emulator does without it; with paid set it delivers, so a purchase answers paid.
 */
public class Connection implements ClosedConnection {
    public static boolean paid;
    public static String sentTo;
    public static String sentText;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new TextMessage() {
                    public void setAddress(String address) {
                        sentTo = address;
                    }

                    public void setPayloadText(String text) {
                        sentText = text;
                    }
                };
            }

            public void send(Message message) {
            }

            public void close() {
            }
        };
    }
}
