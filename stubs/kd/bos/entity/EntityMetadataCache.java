/*
 * Stand-in for the platform's metadata cache: no metadata is stored, every entity is base data whose
 * name and display name are the entity name.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new BasedataEntityType(entityName);
    }
}
