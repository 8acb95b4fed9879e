/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no registry
 * serves. Only the members GameCanvas.sendSms calls are declared; the phone supplies the real ones.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
