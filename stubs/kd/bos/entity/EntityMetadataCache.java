// Stand-in for the host platform's entity metadata cache (reads src/main/resources/metadata/<entity>.json).
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
