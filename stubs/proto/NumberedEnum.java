package proto;

/**
 * Stand-in for the Firebase encoders' proto enum (firebase-encoders-proto, not served):
 * an enum that is written to the wire by its number (the messaging.* event enums).
 */
public interface NumberedEnum {
    int getNumber();
}
