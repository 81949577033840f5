/*
 * Holds the inputs of an identify request and turns them into a map of string request parameters.
 * These inputs are a geometry, a map extent, the image width, height and DPI, a layer selection, a
 * tolerance, layer definitions and return flags. Callers fill the fields through the constructor
 * or the setters. validate() requires a geometry, an extent and positive width, height and DPI,
 * and generateRequestParams then reads every field into an insertion-ordered map. geometry must be
 * non-null before generateRequestParams runs, because its type is read without a check.
 */
package com.esri.core.internal.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class IdentifyParameters extends TaskParameters{
	private static final String RETURN_Z_KEY = "returnZ";
	private static final String RETURN_M_KEY = "returnM";
	/**
	 * Allowed values of layerOption; generateRequestParams turns 0, 1 and 2 into "all", "visible"
	 * and "top", and any other value falls back to "all".
	 */
	public static final int ALL = 0;
	public static final int VISIBLE = 1;
	public static final int TOP = 2;
	private static final long serialVersionUID = 1L;
	private static final String TOLERANCE_KEY = "tolerance";
	private static final String MAP_EXTENT_KEY = "mapExtent";
	private static final String EMPTY_KEY = "";
	private static final String GEOMETRY_KEY = "geometry";
	private static final String GEOMETRY_TYPE_KEY = "geometryType";
	private static final String RETURN_GEOMETRY_KEY = "returnGeometry";
	private static final String LAYER_DEFS_KEY = "layerDefs";
	Geometry geometry;
	Envelope mapExtent;
	String format = "json";
	int[] layerIds;
	int layerOption = 0;
	int width = 0;
	int height = 0;
	int dpi = 0;
	/**
	 * Sent as an integer string under the tolerance key; the default is 5.
	 */
	int tolerance = 5;
	boolean returnGeometry = true;
	/**
	 * Only sent when greater than zero, so the default 0 leaves it out of the request.
	 */
	double maxAllowableOffset=0;
	boolean returnZ=false;
	boolean returnM=false;
	/**
	 * Can be replaced with null through the setter; null or empty both leave out the layerDefs
	 * entry.
	 */
	HashMap<String,String> layerDefinitions = new HashMap<>();
	SpatialReference spatialReference;
	String gdbVersion;

	public IdentifyParameters(){
		super();
	}
	/**
	 * Keeps the caller's layerIds array reference; layerOption, tolerance and the return flags
	 * keep their field defaults.
	 */
	public IdentifyParameters(Geometry geometry, Envelope mapExtent, SpatialReference sr,
			int[] layerIds, int width, int height, int dpi) {
		super();
		this.geometry = geometry;
		this.mapExtent = mapExtent;
		this.layerIds = layerIds;
		this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.spatialReference=sr;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Envelope getMapExtent() {
		return mapExtent;
	}

	public int[] getLayerIds() {
		return layerIds;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDpi() {
		return dpi;
	}

	public int getLayerOption() {
		return layerOption;
	}

	public int getTolerance() {
		return tolerance;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}
	
	public HashMap<String, String> getLayerDefinitions() {
		return layerDefinitions;
	}
	public void setLayerDefinitions(HashMap<String, String> layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setLayerOption(int layerOption) {
		this.layerOption = layerOption;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public void setLayerIds(int[] layerIds) {
		this.layerIds = layerIds;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	@Override
	public boolean validate() {
		if (getGeometry() == null) {
			throw new EsriServiceException(
					"A geometry must be provided to the identify task.");
		}
		if (getMapExtent() == null) {
			throw new EsriServiceException(
					"An extent must be provided to the identify task.");
		}
		if (getHeight() <= 0 || getWidth() <= 0 || getDpi() <= 0) {
			throw new EsriServiceException(
					"Height, width and Dot-per-inch (DPI) values must be greater than 0.");
		}
		return true;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public boolean isReturnZ() {
		return returnZ;
	}
	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}
	public boolean isReturnM() {
		return returnM;
	}
	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}
	
	public String getGdbVersion() {
		return gdbVersion;
	}
	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}
	@Override
	public Map<String, String> generateRequestParams(){
		// Insertion order is kept, and a later put on an existing key replaces the value without
		// moving its position.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(EMPTY_KEY, format);
		String option = "all";
		// With no default branch, an unknown option keeps the "all" value set above.
		switch (getLayerOption()) {
		case ALL:
			option = "all";
			break;
		case VISIBLE:
			option = "visible";
			break;
		case TOP:
			option = "top";
		}
		int[] layerIds = getLayerIds();
		// A null or empty layerIds array sends only the option word under "layers".
		if (layerIds != null && layerIds.length > 0) {
			// For {0, 3}, Arrays.toString gives "[0, 3]", removing spaces gives "[0,3]", and the
			// substring below strips the brackets to "0,3".
			String temp = Arrays.toString(layerIds).replaceAll(" ", "");
			String val = String.format("", option,
					temp.substring(1, temp.length() - 1));
			map.put("layers", val);
		} else {
			map.put("layers", option);
		}
		// This line sits outside the try, so a null geometry throws NullPointerException here.
		map.put(GEOMETRY_TYPE_KEY, JsonUtil.geometryTypeToString(geometry.getType()));
		// A conversion failure is printed and swallowed. If the geometry conversion throws, the
		// mapExtent entry is skipped too, and the map is returned without them.
		try {
			map.put(GEOMETRY_KEY, GeometryEngine.geometryToJson(spatialReference, geometry));
			map.put(MAP_EXTENT_KEY, GeometryEngine.geometryToJson(spatialReference, getMapExtent()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The spatial reference ID is only written when the reference exists and its ID is
		// positive.
		if (spatialReference!=null && spatialReference.getID()>0)
			map.put(EMPTY_KEY, Integer.toString(spatialReference.getID()));
		map.put(TOLERANCE_KEY, Integer.toString(getTolerance()));
		map.put("imageDisplay", String.format("", getWidth(), getHeight(), getDpi()));

		// Each entry becomes one string field of a JSON object, in HashMap iteration order. The
		// generator is closed before the writer is read so that all output is flushed.
		if (layerDefinitions!=null && layerDefinitions.size()>0){
			StringWriter string = new StringWriter();
			try {
				JsonGenerator generator = JsonUtil.createJsonGenerator(string);
				generator.writeStartObject();
				for (String s : layerDefinitions.keySet()){
					generator.writeStringField(s, layerDefinitions.get(s));
				}
				generator.writeEndObject();
				generator.close();
				map.put(LAYER_DEFS_KEY, string.toString());
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		map.put(RETURN_GEOMETRY_KEY, Boolean.toString(isReturnGeometry()));

		if (maxAllowableOffset>0)
			map.put("maxAllowableOffset", Double.toString(maxAllowableOffset));

		map.put(RETURN_GEOMETRY_KEY, Boolean.toString(returnGeometry));
		map.put(RETURN_Z_KEY, Boolean.toString(returnZ));
		map.put(RETURN_M_KEY, Boolean.toString(returnM));
		// A null or empty gdbVersion is left out of the request.
		if (gdbVersion != null && gdbVersion.length()>0)
			map.put("gdbVersion", gdbVersion);
		return map;
	}

}
