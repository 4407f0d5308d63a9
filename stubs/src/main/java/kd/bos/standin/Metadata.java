// Stand-in host's metadata registry: the project's form files (classpath forms/ID.json) and the types a test or the example registers for outside entities.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;

public final class Metadata {

    private static final Map<String, FormMeta> FORMS = new HashMap<>();
    private static final Map<String, FormMeta> REGISTERED = new HashMap<>();
    private static final Map<String, MainEntityType> OPEN = new HashMap<>();
    private static final Map<String, FormMeta> RULES = new HashMap<>();

    private Metadata() {
    }

    /** Registers an outside entity's type, in the form files' JSON layout (kind defaults to basedata). */
    public static FormMeta register(String json) {
        FormMeta meta = parse(JSON.parseObject(json, Feature.OrderedField));
        REGISTERED.put(meta.getId(), meta);
        OPEN.remove(meta.getId());
        return meta;
    }

    public static void reset() {
        REGISTERED.clear();
        OPEN.clear();
    }

    /** The metadata of a form, or null when neither the project nor a registration has it. */
    public static synchronized FormMeta form(String formId) {
        if (formId == null) {
            return null;
        }
        FormMeta registered = REGISTERED.get(formId);
        if (registered != null) {
            return registered;
        }
        if (!FORMS.containsKey(formId)) {
            FORMS.put(formId, load("forms/" + formId));
        }
        return FORMS.get(formId);
    }

    /** A conversion rule of the project (classpath convertrules/ID.json), or null. */
    public static synchronized FormMeta rule(String ruleId) {
        if (!RULES.containsKey(ruleId)) {
            RULES.put(ruleId, load("convertrules/" + ruleId));
        }
        return RULES.get(ruleId);
    }

    public static synchronized MainEntityType entityType(String entityNumber) {
        FormMeta meta = form(entityNumber);
        if (meta != null) {
            return meta.type();
        }
        return OPEN.computeIfAbsent(entityNumber, name -> {
            MainEntityType type = new MainEntityType(name);
            type.setOpen(true);
            return type;
        });
    }

    private static FormMeta load(String path) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path + ".json")) {
            return in == null ? null : parse(JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the metadata " + path, e);
        }
    }

    private static FormMeta parse(JSONObject json) {
        String kind = json.getString("kind") == null ? "basedata" : json.getString("kind");
        return new FormMeta(json, json.getString("id"), kind);
    }
}
