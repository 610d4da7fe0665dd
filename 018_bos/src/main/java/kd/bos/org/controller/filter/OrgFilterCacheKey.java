/*
 * Builds the page-cache key under which the organization filter set for one org view number is
 * stored.
 */
package kd.bos.org.controller.filter;

/**
 * 组织过滤所提供的过滤条件获取缓存key
 */
public class OrgFilterCacheKey {

	private static final String PREFIX = "key_org_filter";

	private String orgViewNumber;

	/**
	 * 缓存Key构造器 <br>
	 * 获取key时无参数传入，构造时需要传入组织方案编码
	 *
	 * @param orgViewNumber
	 *            组织方案编码
	 */
	public OrgFilterCacheKey(String orgViewNumber) {
		this.orgViewNumber = orgViewNumber;
	}

	/**
	 * 按照一定规则组装缓存key
	 *
	 * @return 缓存key
	 */
	public String getKey() {
		// For view "X" the key is "key_org_filter_X"; a null view yields "key_org_filter_null".
		StringBuilder key = new StringBuilder(PREFIX);
		key.append("_");
		key.append(orgViewNumber);
		return key.toString();
	}
}
