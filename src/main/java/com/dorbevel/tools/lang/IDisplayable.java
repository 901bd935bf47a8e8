package com.dorbevel.tools.lang;

/**
 * Marker interface for objects that can be displayed to a user.
 */
public interface IDisplayable {

}
