package com.esri.core.tasks.na;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Stand-in for ArcGIS Runtime's AttributeParameterValue: one network attribute parameter.
 */
public class AttributeParameterValue {
    private String attributeName;
    private String parameterName;
    private String value;

    public String getAttributeName() {
        return attributeName;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getValue() {
        return value;
    }

    /** Reads one {"attributeName", "parameterName", "value"} object at the parser's position. */
    public static AttributeParameterValue fromJson(JsonParser parser) throws Exception {
        AttributeParameterValue result = new AttributeParameterValue();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();
            String text = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
            if ("attributeName".equals(name)) {
                result.attributeName = text;
            } else if ("parameterName".equals(name)) {
                result.parameterName = text;
            } else if ("value".equals(name)) {
                result.value = text;
            } else {
                parser.skipChildren();
            }
        }
        return result;
    }
}
