/*
 * A one-argument predicate on a sidecar display feature that is true when the feature's type is 1
 * or 2; j casts its untyped argument and delegates to b.
 */
package s0;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class b_2 extends Q3.h implements P3.l_2 {
    public static final b_2 b = new b_2(1);

    public b_2(int arity) {
        super(arity);
    }

    public final Boolean b(SidecarDisplayFeature feature) {
        Q3.g_2.f("$this$require", feature);
        return feature.getType() == 1 || feature.getType() == 2;
    }

    @Override
    public Object j(Object obj) {
        return b((SidecarDisplayFeature) obj);
    }
}
