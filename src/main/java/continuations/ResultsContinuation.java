package continuations;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Once all the given tasks are done, gives the list of their results, in order.
 */
public final class ResultsContinuation implements Continuation<Object, List<Object>> {
    private final Collection<? extends Task<?>> tasks;

    public ResultsContinuation(Collection<? extends Task<?>> tasks) {
        this.tasks = tasks;
    }

    @Override
    public List<Object> then(Task<Object> allDone) {
        List<Object> results = new ArrayList<>();
        for (Task<?> task : this.tasks) {
            results.add(task.getResult());
        }
        return results;
    }
}
