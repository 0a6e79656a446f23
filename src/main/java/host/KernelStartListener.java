package host;

import com.dortatix.frameworkhost.FrameworkHostService;

import promise.Trigger;

/**
 * Told by the kernel once the services have booted: the framework is ready.
 */
public final class KernelStartListener implements Trigger {
    @Override
    public final void onTrigger(Object result) {
        FrameworkHostService.readyTask.resolve(result);
    }
}
