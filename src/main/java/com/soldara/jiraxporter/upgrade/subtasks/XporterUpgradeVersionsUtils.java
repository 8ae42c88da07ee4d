package com.soldara.jiraxporter.upgrade.subtasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Upgrade steps keyed by installed version as a digit string. Each array lists the target versions
 * to run, in that order.
 */
public final class XporterUpgradeVersionsUtils {


    /**
     * Private constructor
     */
    private XporterUpgradeVersionsUtils() {
    }


    /**
     * Constant that contains only the versions we need to upgrade mapped in the order of upgrade.
     */
    public static final Map<String, String[]> VMAP = new HashMap<>();

    static{
        //Added for initial setup.
        VMAP.put("null", new String[]{"300","310","400"});
        //3.0.0
        VMAP.put("300", new String[]{"310","400"});
        // "301" and "302" run the same steps as "300", first "310" and then "400".
        VMAP.put("301", new String[]{"310","400"});
        VMAP.put("302", new String[]{"310","400"});
        //3.1.0
        VMAP.put("310", new String[]{"400"});
        VMAP.put("311", new String[]{"400"});
        VMAP.put("312", new String[]{"400"});
        VMAP.put("313", new String[]{"400"});
        //3.2.0
        VMAP.put("320", new String[]{"400"});
        VMAP.put("321", new String[]{"400"});
        VMAP.put("322", new String[]{"400"});
        VMAP.put("323", new String[]{"400"});
        VMAP.put("324", new String[]{"400"});
        //3.3.0
        VMAP.put("330", new String[]{"400"});
        VMAP.put("331", new String[]{"400"});
        VMAP.put("3311", new String[]{"400"});
        VMAP.put("332", new String[]{"400"});
        VMAP.put("3321", new String[]{"400"});
        VMAP.put("3322", new String[]{"400"});
        //3.4.0
        VMAP.put("340", new String[]{"400"});
    }

    /**
     * Gets the mapping for the version needed to upgrade to.
     * @return version mapping
     */
    public static Map<String,String[]> getVersionMapping(){
        // Returns the shared map itself, so a change made by one caller is seen by every other
        // caller.
        return VMAP;
    }
    
}
