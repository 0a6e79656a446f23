package promise;

public interface Trigger {
    void onTrigger(Object result);
}
