/*
 * Stand-in for the hosting platform's main entity type: the record type of a whole bill or base data.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, Map<String, Object> fields) {
        super(name, fields);
    }
}
