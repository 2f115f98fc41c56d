// Stand-in for the host platform (kd.bos): field trees and field captions of an entity.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

    /** The entity, its head fields, and each entry with its fields. */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        return buildNode(null, parameter.getEntityType());
    }

    private static TreeNode buildNode(String parentId, EntityType type) {
        TreeNode node = new TreeNode(parentId, type.getName(), type.getDisplayName());
        for (IDataEntityProperty prop : type.getProperties().values()) {
            node.getChildren().add(prop instanceof EntryProp ? buildNode(type.getName(), ((EntryProp) prop).getItemType())
                    : new TreeNode(type.getName(), prop.getName(), ((FieldProp) prop).getDisplayName()));
        }
        return node;
    }

    /**
     * The captions along a field path joined with ".", an entry field's entry caption first, e.g.
     * "entryentity.material.name" or "material.name" give "Details.Material.Name".
     */
    public static String buildPropFullCaption(EntityType entityType, String fieldPath) {
        List<String> captions = new ArrayList<>();
        EntityType type = entityType;
        String previous = null;
        for (String name : fieldPath.split("\\.")) {
            IDataEntityProperty prop = type == null ? null : type.findProperty(name);
            if (prop == null) {
                captions.add(name);
                type = null;
                continue;
            }
            EntityType owner = prop.getParent();
            if (!(prop instanceof EntryProp) && owner.getParent() != null && !owner.getName().equals(previous)) {
                captions.add(owner.getDisplayName());
            }
            captions.add(((FieldProp) prop).getDisplayName());
            previous = name;
            if (prop instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getRefEntity());
            }
        }
        return String.join(".", captions);
    }
}
