/*
 * Checks how two task parameter types turn their settings into request parameter maps.
 * IdentifyParameters is built from explicit arguments, validated, and then serialized.
 * ClosestFacilityParameters is read from a service JSON description and then serialized. Each test
 * both sets values and checks the defaults that fill in anything left unset.
 */
package com.esri.core.internal.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.identify.IdentifyParameters;
import com.esri.core.internal.tasks.network.ClosestFacilityParameters;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.na.NAFeatures;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.junit.Test;

public class TaskParametersTest {
    /**
     * Every identify request uses wkid 4547, which is why 4547 appears inside the expected
     * geometry JSON.
     */
    private static final SpatialReference SR = SpatialReference.create(4547);

    /**
     * Layer ids 0 and 2 and the 400 between width and dpi are fixed; width and dpi are parameters
     * so the refusal test can zero each one.
     */
    private static IdentifyParameters identify(Point point, Envelope extent, int width, int dpi) {
        return new IdentifyParameters(point, extent, SR, new int[] { 0, 2 }, width, 400, dpi);
    }

    @Test
    public void identifyParametersDescribeTheRequest() {
        // The point lies at the centre of a 1000 × 1000 extent, which keeps the inputs valid.
        IdentifyParameters params = identify(new Point(528500, 3386500), new Envelope(528000, 3386000, 529000, 3387000), 300, 96);
        HashMap<String, String> definitions = new HashMap<String, String>();
        // A definition for layer 0 only; it is expected back as the JSON object {"0":"WGBM='1'"}
        // under layerDefs.
        definitions.put("0", "WGBM='1'");
        params.setLayerDefinitions(definitions);
        assertTrue(params.validate());

        Map<String, String> map = params.generateRequestParams();
        assertEquals("esriGeometryPoint", map.get("geometryType"));
        // Whole-number coordinates are expected without a decimal part, as 528500 rather than
        // 528500.0.
        assertEquals("{\"x\":528500,\"y\":3386500,\"spatialReference\":{\"wkid\":4547}}", map.get("geometry"));
        // Only the prefix is checked, so any fields the extent JSON carries after ymax do not
        // affect the test.
        assertTrue(map.get("mapExtent").startsWith("{\"xmin\":528000,\"ymin\":3386000,\"xmax\":529000,\"ymax\":3387000"));
        assertEquals("4547", map.get(""));
        // Tolerance was never set, so 5 is the value filled in by default.
        assertEquals("5", map.get("tolerance"));
        assertEquals("{\"0\":\"WGBM='1'\"}", map.get("layerDefs"));
        assertEquals("true", map.get("returnGeometry"));
        assertEquals("false", map.get("returnZ"));

        // Once the explicit layer ids are cleared, the layer option alone decides the layers
        // entry, here "top".
        params.setLayerIds(null);
        params.setLayerOption(IdentifyParameters.TOP);
        assertEquals("top", params.generateRequestParams().get("layers"));
    }

    @Test
    public void identifyParametersRefuseMissingOrEmptyInputs() {
        // Each case lacks exactly one input: a null point, a null extent, width 0 or dpi 0.
        IdentifyParameters[] refused = { identify(null, new Envelope(0, 0, 1, 1), 300, 96), identify(new Point(0, 0), null, 300, 96),
                identify(new Point(0, 0), new Envelope(0, 0, 1, 1), 0, 96), identify(new Point(0, 0), new Envelope(0, 0, 1, 1), 300, 0) };
        for (IdentifyParameters params : refused) {
            try {
                params.validate();
                // This line is reached only if validate returns normally, even with false; each
                // refusal must therefore be an EsriServiceException.
                fail("validated");
            } catch (EsriServiceException expected) {
            }
        }
    }

    @Test
    public void closestFacilityParametersReadServiceDefaultsAndSendThem() throws Exception {
        // The nested unknown "other" object sits before directionsLanguage, so that value is read
        // only if the parser skips the whole unknown structure.
        String json = "{\"impedance\":\"Minutes\",\"restrictions\":[\"Oneway\",\"HeightLimit\"],"
                + "\"accumulateAttributeNames\":[\"Minutes\",\"Meters\"],\"restrictUTurns\":\"esriNFSBAtDeadEndsOnly\","
                + "\"attributeParameterValues\":[{\"attributeName\":\"Oneway\",\"parameterName\":\"Usage\",\"value\":\"-1\"}],"
                + "\"outputSpatialReference\":{\"wkid\":4547},\"defaultCutoffValue\":10.5,\"facilityCount\":2,"
                + "\"travelDirection\":\"esriNATravelDirectionToFacility\",\"useHierarchy\":true,\"directionsLengthUnits\":\"esriNAUKilometers\","
                + "\"timeOfDayUsage\":\"esriNATimeOfDayUseAsStartTime\",\"other\":{\"a\":[1]},\"directionsLanguage\":\"zh-CN\"}";
        // Service field names differ from request names, for example impedance becomes
        // impedanceAttributeName, defaultCutoffValue becomes defaultCutoff and facilityCount
        // becomes defaultTargetFacilityCount; list values are joined with commas.
        ClosestFacilityParameters params = ClosestFacilityParameters.fromJson(new JsonFactory().createJsonParser(json));
        // One facility with null attributes, expected to serialize with an empty attributes
        // object.
        params.setFacilities(new NAFeatures(new Graphic(new Point(1, 2), null)));

        Map<String, String> map = params.generateRequestParams();
        assertEquals("Minutes", map.get("impedanceAttributeName"));
        assertEquals("Oneway,HeightLimit", map.get("restrictionAttributeNames"));
        assertEquals("Minutes,Meters", map.get("accumulateAttributeNames"));
        assertEquals("esriNFSBAtDeadEndsOnly", map.get("restrictUTurns"));
        assertEquals("[{\"attributeName\":\"Oneway\",\"parameterName\":\"Usage\",\"value\":\"-1\"}]", map.get("attributeParameterValues"));
        assertEquals("4547", map.get("outSR"));
        assertEquals("10.5", map.get("defaultCutoff"));
        assertEquals("2", map.get("defaultTargetFacilityCount"));
        assertEquals("esriNATravelDirectionToFacility", map.get("travelDirection"));
        assertEquals("true", map.get("useHierarchy"));
        assertEquals("esriNAUKilometers", map.get("directionsLengthUnit"));
        assertEquals("esriNATimeOfDayUseAsStartTime", map.get("timeOfDayUsage"));
        assertEquals("zh-CN", map.get("directionsLanguage"));
        // Neither of these two fields appears in the JSON, so both values are defaults.
        assertEquals("esriDOTStandard", map.get("directionsOutputType"));
        assertEquals("esriUnknownUnits", map.get("outputGeometryPrecisionUnits"));
        assertEquals("{\"features\":[{\"geometry\":{\"x\":1,\"y\":2},\"attributes\":{}}]}", map.get("facilities"));

        // A top-level JSON array is not an object, so no parameters are produced.
        assertNull(ClosestFacilityParameters.fromJson(new JsonFactory().createJsonParser("[]")));
        // A fresh instance with nothing set leaves travelDirection out of the map entirely.
        assertNull(new ClosestFacilityParameters().generateRequestParams().get("travelDirection"));
    }
}
