/*
 * Stand-in for the hosting platform's metadata cache: the type of an entity by its name.
 */
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
