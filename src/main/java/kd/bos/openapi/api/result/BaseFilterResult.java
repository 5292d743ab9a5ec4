/*
 * Per-bill results of a filter-based operation. The counts are recomputed from the list on each
 * call.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 按条件处理单据的结果
 */
public class BaseFilterResult {
    private final List<BaseFilterItemData> result = new ArrayList<>();

    public List<BaseFilterItemData> getResult() {
        return result;
    }

    /**
     * Counts the items whose billStatus is true.
     */
    public long getSuccessCount() {
        return result.stream().filter(BaseFilterItemData::isBillStatus).count();
    }

    public long getFailCount() {
        // Everything not successful counts as a failure, e.g. 5 items with 3 successes gives 2.
        return result.size() - getSuccessCount();
    }
}
