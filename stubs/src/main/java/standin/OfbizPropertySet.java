package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/**
 * Stands in for Jira's OFBiz property store ("ofbiz" in propertyset.xml): an in-memory property set per entity name
 * and entity id, kept for the life of the JVM, so what is put there before the host starts is found by the plug-in.
 */
public class OfbizPropertySet extends MemoryPropertySet {

    /**
     * Kept in memory only, unlike Jira's OFBiz store, which writes to the database.
     */
    private static final Map<String, HashMap> ENTITIES = new ConcurrentHashMap<>();

    private HashMap map;

    @Override
    public void init(Map config, Map args) {
        super.init(config, args);
        map = ENTITIES.computeIfAbsent(args.get("entityName") + "/" + args.get("entityId"), key -> new HashMap());
    }

    @Override
    protected HashMap getMap() {
        return map;
    }
}
