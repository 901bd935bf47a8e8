/*
 * Contract for any object that exposes a long id through getId.
 */
package com.dorbevel.tools.db;

public interface IEntity {

  long getId();
}
