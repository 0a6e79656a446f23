package config;

/**
 * Boot names (ServiceManager.ServiceName) that no service class stands for: the boot passes over them.
 */
public final class ServiceBlocklist {
    public static final String[] names = {"Keystore", "Diagnostics", "Location", "Update", "Camera"};
}
