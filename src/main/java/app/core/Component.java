package app.core;

/**
 * Marks a splash part (app.splash.SplashUtils); it declares no members of its own.
 */
public interface Component {
}
