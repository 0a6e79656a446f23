package common;

/**
 * A named marker object, compared by identity (kind 19: flow.FlowSentinels.nullElement).
 */
public final class TypedValue {
    public final int kind;
    public final String name;

    public TypedValue(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }
}
