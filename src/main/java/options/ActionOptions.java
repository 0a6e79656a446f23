package options;

/**
 * Options handed to services.ServiceConnector.startAction.
 */
public class ActionOptions {
}
