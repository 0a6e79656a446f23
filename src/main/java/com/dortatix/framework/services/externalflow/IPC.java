/*
 * Constants for the external flow service: request codes, method names and the one parameter name
 * that ExternalFlow uses when registering its callable methods.
 */
package com.dortatix.framework.services.externalflow;

public class IPC {


  public static class request {
    public static final Integer RUN_EXTERNAL_FLOW = 0;
    public static final Integer REGISTER_EXTERNAL_FLOW = 1;
  }

  public static class MethodNames {
    public static final String runExternalFlow = "runExternalFlow";
    public static final String registerExternalFlow = "registerExternalFlow";
  }

  public static class ParameterNames {
    public static final String flowParams = "flowParams";
  }
}
