// Stand-in for JSR-120 javax.wireless.messaging.Message (SMS); the app only needs the type.
package javax.wireless.messaging;

public interface Message {
}
