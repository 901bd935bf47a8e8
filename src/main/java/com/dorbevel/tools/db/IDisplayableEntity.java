/*
 * Joins IEntity's long id with the IDisplayable contract in one type.
 */
package com.dorbevel.tools.db;

import com.dorbevel.tools.lang.IDisplayable;

public interface IDisplayableEntity extends IEntity, IDisplayable {

}
