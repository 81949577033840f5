package com.esri.core.io;

/**
 * Stand-in for ArcGIS Runtime's UserCredentials: a type only.
 */
public class UserCredentials implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
}
