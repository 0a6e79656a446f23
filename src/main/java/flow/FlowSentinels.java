/*
 * Holds one shared marker value that stands for a null element.
 */
package flow;

import common.TypedValue;

public abstract class FlowSentinels {
    public static final TypedValue nullElement = new TypedValue(19, "NULL");
}
