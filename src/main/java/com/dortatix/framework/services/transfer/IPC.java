package com.dortatix.framework.services.transfer;

/**
 * Request codes of the transfer service, numbered in the order of Transfer's method map.
 */
public class IPC {

  public static class request {
    public static Integer GET_CONTENT_LIST = 0;
    public static Integer START_LINK_SERVER = 1;
    public static Integer GET_LINK_DETAILS = 2;
    public static Integer LINK_DEVICE = 3;
  }
}
