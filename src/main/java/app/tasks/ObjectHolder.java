package app.tasks;

import java.lang.reflect.Method;

/**
 * Shared reflection helper; kind tells its users apart.
 */
public class ObjectHolder {
    public static ObjectHolder instance;
    public final int kind;

    public ObjectHolder(int kind) {
        this.kind = kind;
    }

    /** The public method name of cls, made accessible. */
    public Method findMethod(Class cls, String name) throws NoSuchMethodException {
        Method method = cls.getMethod(name);
        method.setAccessible(true);
        return method;
    }
}
