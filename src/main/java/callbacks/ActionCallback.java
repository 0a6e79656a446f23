package callbacks;

/**
 * Callback handed to services.ServiceConnector's startAction and invokeAction.
 */
public interface ActionCallback {
}
