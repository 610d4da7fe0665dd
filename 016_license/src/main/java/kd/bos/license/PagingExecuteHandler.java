package kd.bos.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.bean.CloudUserInfo;

/**
 * Sends a list of users in pages: each page goes to {@link #execute(List)}, and the answers are
 * gathered into one result with "count" (the users of the pages the other side accepted, errcode 0)
 * and "result" (every page's answer, in order).
 */
public abstract class PagingExecuteHandler {

    /** Users sent in one request. */
    protected static final int PAGE_SIZE = 500;

    /**
     * Sends pages of at most 500, e.g. 1,201 users go as 500, 500 and 201. An empty list sends
     * nothing and returns count 0 with an empty result.
     */
    public Map<String, Object> exec(List<CloudUserInfo> data) {
        int count = 0;
        List<String> answers = new ArrayList<>();
        for (int from = 0; from < data.size(); from += PAGE_SIZE) {
            // subList is a view of data, so data must not change size while exec runs.
            List<CloudUserInfo> page = data.subList(from, Math.min(from + PAGE_SIZE, data.size()));
            String answer = execute(page);
            answers.add(answer);
            // A null answer, one that does not parse, or a non-zero errcode adds nothing to count.
            // The answer is still kept in result, null included.
            if (answer != null && SynUserToCloudUtils.paraseExecResult(answer) != null
                    && SynUserToCloudUtils.getErrorCode(answer) == 0) {
                count += page.size();
            }
            // afterPage runs for every page, whether or not it was accepted.
            afterPage(page.size());
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("count", count);
        result.put("result", answers);
        return result;
    }

    /** Sends one page; returns the other side's answer, or null when it could not be reached. */
    protected abstract String execute(List<CloudUserInfo> page);

    /** Called after each page with the number of users it held. */
    protected void afterPage(int pageSize) {
    }
}
