/*
 * An empty serializable type with no fields or methods; FinishTask only checks it for null.
 */
package com.dortatix.sdk;

import java.io.Serializable;

public final class CompletionHandle implements Serializable {}
