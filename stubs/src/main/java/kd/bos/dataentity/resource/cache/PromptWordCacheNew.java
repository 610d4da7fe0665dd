// Stand-in for the platform: the shared cache of translated prompt words, kept per project.
package kd.bos.dataentity.resource.cache;

import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class PromptWordCacheNew {
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("promptword");

    /** Drops every cached word. */
    public boolean removeAll() {
        cache.clear();
        return true;
    }

    /** Drops the cached words of these projects. */
    public void removeProjectKey(Set<String> projectNumbers) {
        for (String p : projectNumbers) {
            cache.removeType(p);
        }
    }
}
