/*
 * A predicate on a sidecar display feature that is true unless the feature has type 1 and nonzero
 * width and height. A type-1 feature of 10×0 passes, one of 10×5 fails. j casts its argument and
 * delegates to b.
 */
package s0;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class d_2 extends Q3.h implements P3.l_2 {
    public static final d_2 b = new d_2(1);

    public d_2(int arity) {
        super(arity);
    }

    public final Boolean b(SidecarDisplayFeature feature) {
        Q3.g_2.f("$this$require", feature);
        return (feature.getType() != 1 || feature.getRect().width() == 0 || feature.getRect().height() == 0) ? true : false;
    }

    @Override
    public Object j(Object obj) {
        return b((SidecarDisplayFeature) obj);
    }
}
