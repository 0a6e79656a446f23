/*
 * A one-argument predicate on a sidecar display feature that is false only when its bounds have
 * zero width and zero height; a 0×40 rect passes. j casts its argument and delegates to b.
 */
package s0;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class c_2 extends Q3.h implements P3.l_2 {
    public static final c_2 b = new c_2(1);

    public c_2(int arity) {
        super(arity);
    }

    public final Boolean b(SidecarDisplayFeature feature) {
        Q3.g_2.f("$this$require", feature);
        return (feature.getRect().width() == 0 && feature.getRect().height() == 0) ? false : true;
    }

    @Override
    public Object j(Object obj) {
        return b((SidecarDisplayFeature) obj);
    }
}
