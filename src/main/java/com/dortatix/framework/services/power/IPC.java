/*
 * Integer codes 0 to 4 that Power.setServiceMethodsMap pairs with the names of the methods serving
 * them.
 */
package com.dortatix.framework.services.power;

/**
 * Request codes of the power service.
 */
public class IPC {

  public static class request {
    public static Integer GET_CHARGING_STATE = 0;
    public static Integer IS_POWER_SAVE_MODE_ENABLED = 1;
    public static Integer LISTEN_TO_POWER_SAVE_MODE_STATE = 2;
    public static Integer SET_BATTERY_SAVE_MODE_STATE = 3;
    public static Integer LISTEN_TO_CHARGING_STATE = 4;
  }
}
