package com.dorbevel.tools.xml.serialize;

/**
 * Marker interface for classes that can be serialized by XMLSerializer.
 */
public interface XMLSerializable {

}
