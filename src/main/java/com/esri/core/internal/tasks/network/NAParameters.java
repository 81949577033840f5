package com.esri.core.internal.tasks.network;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.UTurnRestriction;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class NAParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	protected NAFeatures barriers = null;
	protected NAFeatures polylineBarriers = null;
	protected NAFeatures polygonBarriers = null;
	
	protected AttributeParameterValue[] attributeParameterValues = null;
	
	protected boolean returnBarriers = false;
	protected boolean returnPolylineBarriers = false;
	protected boolean returnPolygonBarriers = false;

	protected SpatialReference outSpatialReference = null;
	
	protected NAOutputLine outputLineType = null;
	
	protected String[] accumulateAttributeNames = null;
	protected String impedanceAttributeName = null;

	protected String[] restrictionAttributeNames = null;
	protected UTurnRestriction restrictUTurns = null;
    protected Boolean useHierarchy = null;
    
    protected Double outputGeometryPrecision = null;
    
    protected Unit.EsriUnit outputGeometryPrecisionUnits = Unit.EsriUnit.UNKNOWN;
    
    protected boolean returnZ = false;

	public NAParameters() {
	}

    /**
	 * The barriers parameter defines point barriers for the analysis.
	 */
	public NAFeatures getBarriers() {
		return barriers;
	}

	/**
	 * The barriers parameter defines point barriers for the analysis.
     */
	public void setBarriers(NAFeatures barriers) {
		this.barriers = barriers;
	}

	/**
	 * The polylineBarriers parameter defines polyline barriers for the analysis.
     */
	public NAFeatures getPolylineBarriers() {
		return polylineBarriers;
	}

	/**
	 * The polylineBarriers parameter defines polyline barriers for the analysis.
     */
	public void setPolylineBarriers(NAFeatures lineBarriers) {
		this.polylineBarriers = lineBarriers;
	}

	/**
	 * The polygonBarriers parameter defines polygon barriers for the analysis.
     */
	public NAFeatures getPolygonBarriers() {
		return polygonBarriers;
	}

	/**
	 * The polygonBarriers parameter defines polygon barriers for the analysis.
    */
	public void setPolygonBarriers(NAFeatures polygonBarriersValue) {
		this.polygonBarriers = polygonBarriersValue;
	}

	/**
	 * The attributeParameterValues parameter is an array of AttributeParameterValues, which provides additional values 
	 * that control which portions of the network cannot be traversed, and under what conditions. 
	 */
	public AttributeParameterValue[] getAttributeParameterValues() {
		return attributeParameterValues;
	}
	
	/**
	 * The attributeParameterValues parameter is an array of AttributeParameterValues, which provides additional values 
	 * that control which portions of the network cannot be traversed, and under what conditions. 
	 */
	public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
		this.attributeParameterValues = attributeParameterValues;
	}

	/**
	 * If returnBarriers is true the barriers used in the analysis will be returned in the result set. 
	 * If false, then the barriers will not be returned. Default value is false.
     */
	public boolean isReturnBarriers() {
		return returnBarriers;
	}

	/**
	 * If returnBarriers is true the barriers used in the analysis will be returned in the result set. 
	 * If false, then the barriers will not be returned. Default value is false.
     */
	public void setReturnBarriers(boolean returnBarriers) {
		this.returnBarriers = returnBarriers;
	}

	/**
	 * If returnPolylineBarriers is true the polyline barriers used in the analysis will be returned in the result set. 
	 * If false, then the polyline barriers will not be returned. Default value is false.
	 */
	public boolean isReturnPolylineBarriers() {
		return returnPolylineBarriers;
	}

	/**
	 * If returnPolylineBarriers is true the polyline barriers used in the analysis will be returned in the result set. 
	 * If false, then the polyline barriers will not be returned. Default value is false.
	 */
	public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
		this.returnPolylineBarriers = returnPolylineBarriers;
	}

	/**
	 * If returnPolygonBarriers is true the polygon barriers used in the analysis will be returned in the result set. 
	 * If false, then the polygon barriers will not be returned. Default value is false.
	 */
	public boolean isReturnPolygonBarriers() {
		return returnPolygonBarriers;
	}

	/**
	 * If returnPolygonBarriers is true the polygon barriers used in the analysis will be returned in the result set. 
	 * If false, then the polygon barriers will not be returned. Default value is false.
	 */
	public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
		this.returnPolygonBarriers = returnPolygonBarriers;
	}

	/**
	 * This spatial reference is used for the output geometry.
	 */
	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	/**
	 * This spatial reference is used for the output geometry.
	 */
	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	/**
	 * Indicates the type of linear features that will be returned.
     */
	public NAOutputLine getOutputLineType() {
		return outputLineType;
	}

	/**
	 * Indicates the type of linear features that will be returned.
     */
	public void setOutputLineType(NAOutputLine outlineType) {
		this.outputLineType = outlineType;
	}

	/**
	 * Specifies the attributes that should be added up and returned with each traversed edge of the route. 
	 * The accumulateAttributeNames parameter value is a string array of attribute names. 
	 * The default is no accumulated attributes.
     */
	public String[] getAccumulateAttributeNames() {
		return accumulateAttributeNames;
	}

	/**
	 * Specifies the attributes that should be added up and returned with each traversed edge of the route. 
	 * The accumulateAttributeNames parameter value is a string array of attribute names. 
	 * The default is no accumulated attributes.
     */
	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		this.accumulateAttributeNames = accumulateAttributeNames;
	}

	/**
	 * The parameter determines what network attribute value is used when evaluating costs.
	 */
	public String getImpedanceAttributeName() {
		return impedanceAttributeName;
	}

	/**
	 * The parameter determines what network attribute value is used when evaluating costs.
	 */
	public void setImpedanceAttributeName(String impedanceAttributeName) {
		this.impedanceAttributeName = impedanceAttributeName;
	}

	/**
	 * restrictionAttributeNames specifies which restrictions (represented by Boolean network attributes) to honor when finding the routes. 
	 */
	public String[] getRestrictionAttributeNames() {
		return restrictionAttributeNames;
	}

	/**
	 * restrictionAttributeNames specifies which restrictions (represented by Boolean network attributes) to honor when finding the routes. 
	 */
	public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
		this.restrictionAttributeNames = restrictionAttributeNames;
	}

	/**
	 * Specifies what type of U-turn is allowed at both junctions and dead ends.
	 */
	public UTurnRestriction getRestrictUTurns() {
		return restrictUTurns;
	}

	/**
	 * Specifies what type of U-turn is allowed at both junctions and dead ends.
	 */
	public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
		this.restrictUTurns = restrictUTurns;
	}

    /**
     * The parameter determines whether traversal of the network is confined by roads of the same hierarchy. 
     */
	public Boolean getUseHierarchy() {
		return useHierarchy;
	}

	/**
	 * The parameter determines whether traversal of the network is confined by roads of the same hierarchy. 
     */
	public void setUseHierarchy(Boolean useHierarchy) {
		this.useHierarchy = useHierarchy;
	}

	/**
	 * Use outputGeometryPrecision option to simplify the output geometry. The value indicates the number that output geometry 
	 * coordinates will be rounded to.  
	 */
	public Double getOutputGeometryPrecision() {
		return outputGeometryPrecision;
	}

	/**
	 * Use outputGeometryPrecision option to simplify the output geometry. The value indicates the number that output geometry 
	 * coordinates will be rounded to.  
	 */
	public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
		this.outputGeometryPrecision = outputGeometryPrecision;
	}

	/**
	 * Use outputGeometryPrecisionUnits to set the units that the "outputGeometryPrecision" 
	 * value is measured in. By default the value is unknown (i.e. unitless).
	 */
	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return outputGeometryPrecisionUnits;
	}

	/**
	 * Use outputGeometryPrecisionUnits to set the units that the "outputGeometryPrecision" 
	 * value is measured in. By default the value is unknown (i.e. unitless).
	 */
	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
		this.outputGeometryPrecisionUnits = outputGeometryPrecisionUnits;
	}

	/**
	 * When returnZ is set to false the Z-values are not returned in the output even if the input was specified with Z-values. 
	 * By default returnZ is false.
     */
	public boolean isReturnZ(){
	    return returnZ;
	}

	/**
	 * When returnZ is set to false the Z-values are not returned in the output even if the input was specified with Z-values. 
	 * By default returnZ is false.
	 */
	public void setReturnZ( boolean returnZ ){
		this.returnZ = returnZ;
	}

	@SuppressWarnings("nls")
	protected Map<String, String> buildBaseParams() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();

		if (barriers != null) {
			map.put("barriers", barriers.toJson());
		}
		if (polylineBarriers != null) {
			map.put("polylineBarriers", polylineBarriers.toJson());
		}
		if (polygonBarriers != null) {
			map.put("polygonBarriers", polygonBarriers.toJson());
		}
		if ( attributeParameterValues != null ) {
			StringWriter sw = new StringWriter();
			JsonGenerator generator = JsonUtil.createJsonGenerator(sw);
			
			generator.writeStartArray();
			for ( AttributeParameterValue param : attributeParameterValues ){
				if ( param == null )
					continue;
				
				generator.writeStartObject();
				
				generator.writeStringField( "attributeName", param.getAttributeName() );
				generator.writeStringField( "parameterName", param.getParameterName() );
				generator.writeStringField( "value", param.getValue() );
				
				generator.writeEndObject();
			}
			generator.writeEndArray();
			
			generator.close();
			
			map.put( "attributeParameterValues", sw.toString() );
		}

		map.put("returnBarriers", Boolean.toString(returnBarriers));
		map.put("returnPolylineBarriers", Boolean.toString(returnPolylineBarriers));
		map.put("returnPolygonBarriers", Boolean.toString(returnPolygonBarriers));

		if (outSpatialReference != null) {
			map.put("outSR", Integer.toString( outSpatialReference.getID() ));
		}
		
		if (accumulateAttributeNames != null && accumulateAttributeNames.length > 0 ) {
			map.put("accumulateAttributeNames",StringUtil.join(accumulateAttributeNames,","));
		}
		if (impedanceAttributeName != null && impedanceAttributeName.length()>0) {
			map.put("impedanceAttributeName", impedanceAttributeName);
		}
		if (restrictionAttributeNames != null && restrictionAttributeNames.length > 0 ) {
			map.put("restrictionAttributeNames", StringUtil.join(restrictionAttributeNames,","));
		}
		if (restrictUTurns != null) {
			map.put("restrictUTurns", restrictUTurns.toString());
		}
		if ( useHierarchy != null ){
			map.put("useHierarchy", useHierarchy.toString());
		}
		if ( outputGeometryPrecision != null ){
			map.put("outputGeometryPrecision", outputGeometryPrecision.toString() );
		}
		map.put("outputGeometryPrecisionUnits", outputGeometryPrecisionUnits.toString());
		map.put("returnZ", Boolean.toString( returnZ ));

		return map;

	}
	
	public static String[] parseStringArray(JsonParser parser) throws Exception{
		ArrayList<String> array = new ArrayList< String >();
		if ( parser.getCurrentToken() == JsonToken.START_ARRAY ){
			while ( parser.nextToken() != JsonToken.END_ARRAY ){
				array.add( parser.getText() );
			}				
		}
		return array.isEmpty() ? null : array.toArray( new String[ array.size() ]);
	}
	
	public static Double[] parseDoubleArray(JsonParser parser) throws Exception{
		ArrayList<Double> array = new ArrayList< Double >();
		if ( parser.getCurrentToken() == JsonToken.START_ARRAY ){
			while ( parser.nextToken() != JsonToken.END_ARRAY ){
				array.add( parser.getDoubleValue() );
			}				
		}
		return array.isEmpty() ? null : array.toArray( new Double[ array.size() ]);
	}
	
	@Override
	public
	boolean validate() {
		return true;
	}
}
