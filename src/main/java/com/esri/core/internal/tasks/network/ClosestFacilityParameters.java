package com.esri.core.internal.tasks.network;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.DirectionsOutputType;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.NATimeOfDayUsage;
import com.esri.core.tasks.na.NATravelDirection;
import com.esri.core.tasks.na.UTurnRestriction;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ClosestFacilityParameters extends NAParameters {
	private static final long serialVersionUID = 1L;

	private NAFeatures facilities = null;
	private NAFeatures incidents = null;

	private boolean returnDirections = true;
	private String directionsLanguage = null;
	private DirectionsOutputType directionsOutputType = DirectionsOutputType.STANDARD;
	private String directionsStyleName = null;
	private DirectionsLengthUnit directionsLengthUnit = null;
	private String directionsTimeAttributeName = null;

	private boolean returnCFRoutes = true;
	private boolean returnFacilities = false;
	private boolean returnIncidents = false;
	private Double defaultCutoff = null;
	private Integer defaultTargetFacilityCount = null;

	private NATravelDirection travelDirection = NATravelDirection.SERVER_DEFAULT;
	private Long timeOfDay = null;
	private NATimeOfDayUsage timeOfDayUsage = NATimeOfDayUsage.SERVER_DEFAULT;

	/**
	 * The facilities parameter defines the facilities that will be considered
	 * when finding the travel time or distance from each incident.
	 */
	public NAFeatures getFacilities() {
		return facilities;
	}

	/**
	 * The facilities parameter defines the facilities that will be considered
	 * when finding the travel time or distance from each incident.
	 */
	public void setFacilities(NAFeatures facilities) {
		this.facilities = facilities;
	}

	/**
	 * The ClosestFacility calculation calculates routes to the locations
	 * defined by the incidents parameter.
	 */
	public NAFeatures getIncidents() {
		return incidents;
	}

	/**
	 * The ClosestFacility calculation calculates routes to the locations
	 * defined by the incidents parameter.
	 */
	public void setIncidents(NAFeatures incidents) {
		this.incidents = incidents;
	}

	/**
	 * If returnDirections is true a DirectionsResult object will be included
	 * in each route result. The default is true.
	 */
	public boolean isReturnDirections() {
		return returnDirections;
	}

	/**
	 * If returnDirections is true a DirectionsResult object will be included in
	 * each route result. The default is true.
	 */
	public void setReturnDirections(boolean returnDirections) {
		this.returnDirections = returnDirections;
	}

	/**
	 * directionsLanguage identifies the language used when generating directions,
	 * given as a standard locale name. The default value is null.
	 */
	public String getDirectionsLanguage() {
		return directionsLanguage;
	}

	/**
	 * Identifies the language used when generating directions, given as a
	 * standard locale name. The default value is null.
	 */
	public void setDirectionsLanguage(String directionsLanguage) {
		this.directionsLanguage = directionsLanguage;
	}

	/**
	 * directionsOutputType sets the verbosity of the directions. The default
	 * type is standard.
	 */
	public DirectionsOutputType getDirectionsOutputType() {
		return directionsOutputType;
	}

	/**
	 * Sets the verbosity of the directions. The default type is standard.
	 */
	public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
		this.directionsOutputType = directionsOutputType;
	}

	/**
	 * directionsStyleName sets the directions style name to be used for
	 * generating directions.
	 */
	public String getDirectionsStyleName() {
		return directionsStyleName;
	}

	/**
	 * Sets the directions style name to be used for generating directions.
	 */
	public void setDirectionsStyleName(String directionsStyleName) {
		this.directionsStyleName = directionsStyleName;
	}

	/**
	 * If a length unit is specified the corresponding CalculatedLength value will be
	 * calculated in the DirectionsEvent. If no length unit is specified,
	 * no length calculations are performed.
	 *
	 */
	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return directionsLengthUnit;
	}

	/**
	 * If a length unit is specified the DirectionsEvent CalculatedLength value will be
	 * calculated. If no length unit is specified,
	 * no length calculations are performed.
	 *
	 */
	public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
		this.directionsLengthUnit = directionsLengthUnit;
	}

	/**
	 * directionsTimeAttributeName identifies the network attribute to use for
	 * the drive time.
	 */
	public String getDirectionsTimeAttributeName() {
		return directionsTimeAttributeName;
	}

	/**
	 * Identifies the network attribute to use for the drive time.
	 */
	public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
		this.directionsTimeAttributeName = directionsTimeAttributeName;
	}

	/**
	 * If true routes between each incident and its closest facilities will be
	 * returned in the result. Otherwise, no routes will be returned.
	 * Default value is true.
	 */
	public boolean isReturnCFRoutes() {
		return returnCFRoutes;
	}

	/**
	 * If true routes between each incident and its closest facilities will be
	 * returned in the result. Otherwise, no routes will be returned.
	 * Default value is true.
	 */
	public void setReturnCFRoutes(boolean returnRoutes) {
		this.returnCFRoutes = returnRoutes;
	}

	/**
	 * If true the facility results are output as part of the result set. If false, then no facilities are returned. Default is false.
	 */
	public boolean isReturnFacilities() {
		return returnFacilities;
	}

	/**
	 * If true the facility results are output as part of the result set. If false, then no facilities are returned. Default is false.
	 */
	public void setReturnFacilities(boolean returnFacilities) {
		this.returnFacilities = returnFacilities;
	}

	/**
	 * If true the incident results are output as part of the result set. If false, then no incidents are returned. Default is false.
	 */
	public boolean isReturnIncidents() {
		return returnIncidents;
	}

	/**
	 * If true the incident results are output as part of the result set. If false, then no incidents are returned. Default is false.
	 */
	public void setReturnIncidents(boolean returnIncidents) {
		this.returnIncidents = returnIncidents;
	}

	public Double getDefaultCutoff() {
		return defaultCutoff;
	}

	public void setDefaultCutoff(Double defaultCutoff) {
		this.defaultCutoff = defaultCutoff;
	}

	public Integer getDefaultTargetFacilityCount() {
		return defaultTargetFacilityCount;
	}

	public void setDefaultTargetFacilityCount(Integer defaultTargetFacilityCount) {
		this.defaultTargetFacilityCount = defaultTargetFacilityCount;
	}

    public NATravelDirection getTravelDirection() {
		return travelDirection;
	}

	public void setTravelDirection(NATravelDirection travelDirection) {
		this.travelDirection = travelDirection;
	}

	public Long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(Long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public NATimeOfDayUsage getTimeOfDayUsage() {
		return timeOfDayUsage;
	}

	public void setTimeOfDayUsage(NATimeOfDayUsage timeOfDayUsage) {
		this.timeOfDayUsage = timeOfDayUsage;
	}

	@SuppressWarnings("nls")
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> map = this.buildBaseParams();
		if (facilities != null) {
			map.put("facilities", facilities.toJson());
		}

		if (incidents != null) {
			map.put("incidents", incidents.toJson());
		}

		map.put("returnDirections", Boolean.toString(returnDirections));
		if (directionsLanguage != null && directionsLanguage.length() > 0) {
			map.put("directionsLanguage", directionsLanguage);
		}

		map.put("directionsOutputType", directionsOutputType.toString());
		if (directionsStyleName != null && directionsStyleName.length() > 0) {
			map.put("directionsStyleName", directionsStyleName);
		}

		if (directionsLengthUnit != null) {
			map.put("directionsLengthUnit", directionsLengthUnit.toString());
		}
		if (directionsTimeAttributeName != null && directionsTimeAttributeName.length() > 0) {
			map.put("directionsTimeAttributeName", directionsTimeAttributeName);
		}

		map.put("returnCFRoutes", Boolean.toString(returnCFRoutes));
		map.put("returnFacilities", Boolean.toString(returnFacilities));
		map.put("returnIncidents", Boolean.toString(returnIncidents));
		if (defaultCutoff != null) {
			map.put("defaultCutoff", defaultCutoff.toString());
		}

		if (defaultTargetFacilityCount != null) {
			map.put("defaultTargetFacilityCount", defaultTargetFacilityCount.toString());
		}

		if (travelDirection != null && travelDirection != NATravelDirection.SERVER_DEFAULT) {
			map.put("travelDirection", travelDirection.toString());
		}
		if (timeOfDay != null) {
			map.put("timeOfDay", timeOfDay.toString());
		}
		if (timeOfDayUsage != null && timeOfDayUsage != NATimeOfDayUsage.SERVER_DEFAULT) {
			map.put("timeOfDayUsage", timeOfDayUsage.toString());
		}


		return map;
	}

	public static ClosestFacilityParameters fromJson(JsonParser parser) throws Exception {
		if (!JsonUtil.isObjectStart(parser))
			return null;
		ClosestFacilityParameters params = new ClosestFacilityParameters();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();

			if ("impedance".equals(name)) {
				params.impedanceAttributeName = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
			} else if ("restrictions".equals(name)) {
				params.restrictionAttributeNames = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parseStringArray(parser);
			} else if ("restrictUTurns".equals(name)) {
				params.restrictUTurns = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : UTurnRestriction.get(parser.getText());
			} else if ("accumulateAttributeNames".equals(name)) {
				params.accumulateAttributeNames = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parseStringArray(parser);
			} else if ("attributeParameterValues".equals(name)) {
				if ( parser.getCurrentToken() == JsonToken.VALUE_NULL ){
					params.attributeParameterValues = null;
				}else{
					ArrayList<AttributeParameterValue> values = new ArrayList<AttributeParameterValue>();
					if ( parser.getCurrentToken() == JsonToken.START_ARRAY ){
						while ( parser.nextToken() != JsonToken.END_ARRAY ){
							AttributeParameterValue value = AttributeParameterValue.fromJson( parser );
							values.add( value );
						}
					}
					
					AttributeParameterValue[] valueArray = new AttributeParameterValue[values.size()];
					params.attributeParameterValues = values.isEmpty() ? null : values.toArray( valueArray );
				}
			} else if ("outputSpatialReference".equals(name)) {
				params.outSpatialReference = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : SpatialReference.fromJson( parser );
			} else if ("defaultCutoffValue".equals(name)) {
				params.defaultCutoff = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getDoubleValue();
			} else if ("facilityCount".equals(name)) {
				params.defaultTargetFacilityCount = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getIntValue();
			} else if ("travelDirection".equals(name)) {
				params.travelDirection = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : NATravelDirection.get(parser.getText());
			} else if ("useHierarchy".equals(name)) {
				params.useHierarchy = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
			} else if ("outputLineType".equals(name)) {
				params.outputLineType = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : NAOutputLine.get(parser.getText());
			} else if ("directionsLanguage".equals(name)) {
				params.directionsLanguage = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
			} else if ("directionsLengthUnits".equals(name)) {
				params.directionsLengthUnit = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : DirectionsLengthUnit.get(parser.getText());
			} else if ("directionsTimeAttribute".equals(name)) {
				params.directionsTimeAttributeName = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
			} else if ("timeOfDay".equals(name)) {
				params.timeOfDay = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getLongValue();
			} else if ("timeOfDayUsage".equals(name)) {
				params.timeOfDayUsage = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : NATimeOfDayUsage.get(parser.getText());
			} else {
				parser.skipChildren();
			}
		}
		return params;
	}
}
