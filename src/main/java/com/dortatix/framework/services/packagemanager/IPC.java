/*
 * Defines the package-manager protocol vocabulary as public static fields in nested classes:
 * string keys for request parameters, string names of remote methods, and Integer request codes.
 * The fields only hold values, and the file has no methods.
 */
package com.dortatix.framework.services.packagemanager;

public class IPC {

  public static class protocol {
    /**
     * Each parameter key's value is identical to its field name, so the field and the string it
     * holds can be used interchangeably.
     */
    public static class ParameterNames {
      public static String packageDescriptor = "packageDescriptor";
      public static String appPath = "appPath";
      public static String updatePath = "updatePath";
      public static String applicationName = "applicationName";
      public static String packageName = "packageName";
      public static String appName = "appName";
      public static String deleteList = "deleteList";
      public static String packageNames = "packageNames";
    }

    /**
     * Sixteen method names, each spelled the same as its field; the first fifteen line up, in
     * order, with the request codes below.
     */
    public static class MethodNames {
      public static String checkServerUpdates = "checkServerUpdates";
      public static String getInstalledApplications = "getInstalledApplications";
      public static String installApp = "installApp";
      public static String getPackageInfo = "getPackageInfo";
      public static String applyChanges = "applyChanges";
      public static String getDescriptor = "getDescriptor";
      public static String isAdminEnabled = "isAdminEnabled";
      public static String isDeviceSecured = "isDeviceSecured";
      public static String deleteApp = "deleteApp";
      public static String getPackageName = "getPackageName";
      public static String isSystemApp = "isSystemApp";
      public static String forceCloseApp = "forceCloseApp";
      public static String getRunningServices = "getRunningServices";
      public static String getAppIcon = "getAppIcon";
      public static String getAccountByPackageName = "getAccountByPackageName";
      public static String getApplicationPath = "getApplicationPath";
    }

    /**
     * Codes run from 0 to 14 in the same order as MethodNames: for example, INSTALL_APP is 2 and
     * pairs with installApp. getApplicationPath, the last method name, has no code here.
     * Power.setServiceMethodsMap shows the same kind of code-to-name pairing for its own service.
     */
    public static class request {
      public static Integer CHECK_FOR_UPDATES = 0;
      public static Integer LIST_APPS = 1;
      public static Integer INSTALL_APP = 2;
      public static Integer GET_PACKAGE_INFO = 3;
      public static Integer APPLY_CHANGES = 4;
      public static Integer GET_DESCRIPTOR = 5;
      public static Integer IS_ADMIN_ENABLED = 6;
      public static Integer IS_DEVICE_SECURED = 7;
      public static Integer DELETE_APP = 8;
      public static Integer GET_PACKAGE_NAME = 9;
      public static Integer IS_SYSTEM_APP = 10;
      public static Integer FORCE_CLOSE_APP = 11;
      public static Integer GET_RUNNING_SERVICES = 12;
      public static Integer GET_APP_ICON = 13;
      public static Integer GET_ACCOUNT_BY_PACKAGE_NAME = 14;
    }
  }
}
