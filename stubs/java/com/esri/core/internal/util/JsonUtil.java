package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;

import java.io.IOException;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Stand-in for ArcGIS Runtime's JsonUtil.
 */
public class JsonUtil {
    private static final JsonFactory FACTORY = new JsonFactory();

    public static JsonGenerator createJsonGenerator(Writer writer) throws IOException {
        return FACTORY.createJsonGenerator(writer);
    }

    /** Moves to the parser's first token if none is current; true when it opens an object. */
    public static boolean isObjectStart(JsonParser parser) throws Exception {
        if (parser.getCurrentToken() == null) {
            parser.nextToken();
        }
        return parser.getCurrentToken() == JsonToken.START_OBJECT;
    }

    /** The REST name of a geometry type, such as esriGeometryPolygon. */
    public static String geometryTypeToString(Geometry.Type type) {
        return type == Geometry.Type.MultiPoint ? "esriGeometryMultipoint" : "esriGeometry" + type.name();
    }
}
