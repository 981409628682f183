/*
 * Ordered list of JSON paths, each flagged for inclusion or exclusion, that WsManager replays onto
 * its serializer. Plans start only from includePlan or excludePlan and can then be chained with
 * include and exclude.
 */
package com.telsaria.taxidroid.ws;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransformPlan {
    /**
     * WsManager reads this map directly from the same package. Naming a path again replaces its
     * flag but keeps its first position, so includePlan("a").exclude("a") leaves one entry,
     * a=false.
     */
    protected Map<String, Boolean> plan = new LinkedHashMap<String, Boolean>();

    private TransformPlan() { }

    public TransformPlan include(String... includes){
        for (String include : includes){
            plan.put(include, Boolean.TRUE);
        }
        return this;
    }

    public TransformPlan exclude(String... excludes){
        for (String exclude : excludes){
            plan.put(exclude, Boolean.FALSE);
        }
        return this;
    }

    public static TransformPlan excludePlan(String... excludes){
        TransformPlan plan = new TransformPlan();
        plan.exclude(excludes);
        return plan;
    }

    public static TransformPlan includePlan(String... includes){
        TransformPlan plan = new TransformPlan();
        plan.include(includes);
        return plan;
    }
}
