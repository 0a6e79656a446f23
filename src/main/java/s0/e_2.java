/*
 * A one-argument predicate on a sidecar display feature that is true when its bounds start at left
 * 0 or top 0; a rect at (0, 50) passes, one at (5, 50) fails.
 */
package s0;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class e_2 extends Q3.h implements P3.l_2 {
    public static final e_2 b = new e_2(1);

    public e_2(int arity) {
        super(arity);
    }

    public final Boolean b(SidecarDisplayFeature feature) {
        Q3.g_2.f("$this$require", feature);
        return (feature.getRect().left == 0 || feature.getRect().top == 0) ? true : false;
    }

    @Override
    public Object j(Object obj) {
        return b((SidecarDisplayFeature) obj);
    }
}
