package com.esri.core.io;

/**
 * Stand-in for ArcGIS Runtime's EsriServiceException: a failed or refused service request.
 */
public class EsriServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EsriServiceException(String message) {
        super(message);
    }
}
