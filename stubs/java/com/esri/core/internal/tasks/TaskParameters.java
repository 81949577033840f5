package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for ArcGIS Runtime's TaskParameters: the parameters a task sends to a service.
 */
public abstract class TaskParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean validate();

    public abstract Map<String, String> generateRequestParams() throws Exception;
}
