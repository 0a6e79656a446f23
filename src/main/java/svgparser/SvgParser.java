package svgparser;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

import svg.SvgResource;

public final class SvgParser {
    public static SvgResource parse(InputStream stream) throws SVGParseException {
        return new SvgResource(SVG.getFromInputStream(stream));
    }
}
