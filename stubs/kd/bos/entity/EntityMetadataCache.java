// Stand-in for the host platform (kd.bos): entity metadata, read from classpath JSON metadata/<name>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;

/**
 * The JSON shape: {"type": "bill" | "basedata" | other, "caption", "app", "table", "dbroute",
 * "pk": type of the implicit "id" (long by default), "fields": {name: caption | {"type", "caption",
 * "ref"}}, "entries": {name: {"caption", "fields"}}}.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = load(name);
            TYPES.put(name, type);
        }
        return type;
    }

    private static MainEntityType load(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + name);
            }
            JsonNode json = new ObjectMapper().readTree(in);
            String kind = json.path("type").asText();
            String caption = json.path("caption").asText(name);
            String appId = json.path("app").asText(null);
            String table = json.path("table").asText(null);
            String dbRoute = json.path("dbroute").asText(null);
            MainEntityType type = "bill".equals(kind) ? new BillEntityType(name, caption, appId, table, dbRoute)
                    : "basedata".equals(kind) ? new BasedataEntityType(name, caption, appId, table, dbRoute)
                    : new MainEntityType(name, caption, appId, table, dbRoute);
            type.getProperties().put("id", new FieldProp("id", "ID", json.path("pk").asText("long"), type));
            addFields(type, json.path("fields"));
            json.path("entries").fields().forEachRemaining(entry -> {
                EntityType entryType = new EntityType(entry.getKey(), entry.getValue().path("caption").asText(), type);
                addFields(entryType, entry.getValue().path("fields"));
                type.getProperties().put(entry.getKey(), new EntryProp(entryType, type));
            });
            return type;
        } catch (IOException e) {
            throw new KDBizException("Bad metadata for entity " + name + ": " + e.getMessage());
        }
    }

    private static void addFields(EntityType owner, JsonNode fields) {
        fields.fields().forEachRemaining(field -> {
            String key = field.getKey();
            JsonNode spec = field.getValue();
            String caption = spec.isTextual() ? spec.asText() : spec.path("caption").asText(key);
            String kind = spec.path("type").asText("text");
            FieldProp prop = "price".equals(kind) ? new PriceProp(key, caption, owner)
                    : "amount".equals(kind) ? new AmountProp(key, caption, owner)
                    : "basedata".equals(kind) ? new BasedataProp(key, caption, spec.path("ref").asText(), owner)
                    : new FieldProp(key, caption, kind, owner);
            owner.getProperties().put(key, prop);
        });
    }
}
