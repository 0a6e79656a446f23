/*
 * Proto enum of messaging events, each constant keeping the fixed wire number that getNumber
 * reports for encoding.
 */
package messaging;

import com.google.firebase.encoders.proto.ProtoEnum;

public enum MessagingEvent implements ProtoEnum {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);

    public final int number;

    MessagingEvent(int number) {
        this.number = number;
    }

    @Override
    public final int getNumber() {
        return this.number;
    }
}
