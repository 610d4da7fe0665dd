/*
 * Wraps a page cache and keeps a JSON list, stored under KEYLIST, of the keys written through it,
 * so that those entries can later be removed all at once or by substring. put and remove update
 * the list after each cache change, and removeAllCustomCache and removeSpecCache delete matching
 * entries and rewrite the list. The constructor seeds the list with fixed filter keys when it is
 * empty or absent.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

public class PermPageCacheUtil {
	private IPageCache pageCache;

	/** KEY用于维护所有对PageCache操作的键列表 */
	public static final String KEYLIST = "PermPageCache_KeyList";

	public PermPageCacheUtil(IPageCache pPageCache) {
		this.pageCache = pPageCache;
		this.addExtraKey();
	}

	public IPageCache getPageCache() {
		return this.pageCache;
	}

	/** 在key列表中增加额外部分的key */
	private void addExtraKey() {
		List<String> keyList = this.getKeyList();
		// getKeyList returns a new empty list when nothing is cached, so the seed keys are written
		// whenever the list is missing or empty, including after removeAllCustomCache clears it.
		if (keyList != null && keyList.size() == 0) {
			keyList.add("CustomFilter_OrgIds");
			keyList.add("CustomFilter_DimObjIds");
			keyList.add("CustomFilter_UserIds");
			keyList.add("CustomFilter_RoleIds");
			// 增加新维护的查询条件缓存
			keyList.add("CustomQFilter_DimObjIds");
			keyList.add("CustomQFilter_UserIds");
			keyList.add("CustomQFilter_RoleIds");
			this.pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(keyList));
		}
	}

	/**
	 * 获取缓存值
	 * 
	 * @param key
	 * @return
	 */
	public String get(String key) {
		return this.pageCache.get(key);
	}

	/**
	 * 获取keylist
	 */
	public List<String> getKeyList() {
		List<String> keyList = null;
		// The list is deserialized again on every call, so callers edit a copy and must put it
		// back to persist changes.
		String keyListValue = this.pageCache.get(PermPageCacheUtil.KEYLIST);
		if (StringUtils.isNotEmpty(keyListValue)) {
			keyList = SerializationUtils.fromJsonString(keyListValue, List.class);
		} else {
			// 如果key列表不存在，新建list
			keyList = new ArrayList<String>();
		}
		return keyList;
	}

	/** 新增缓存，并将对应的key维护到key列表中 */
	public void put(String key, String value) {
		this.pageCache.put(key, value);

		// 同步维护cache的key到列表中
		List<String> keyList = getKeyList();
		// Keys are listed once, however often they are put.
		if (!keyList.contains(key)) {
			keyList.add(key);
		}
		this.pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(keyList));
	}

	/** 每次删除缓存时，同步维护key到key列表中 */
	public void remove(String key) {
		// The cache entry is removed even when the key was never listed.
		this.pageCache.remove(key);

		// 同步删除keylist中的key
		List<String> keyList = this.getKeyList();
		keyList.remove(key);
		this.pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(keyList));
	}

	/** 删除所有自定义的缓存 */
	public void removeAllCustomCache() {
		List<String> allCustomKeyList = this.getKeyList();
		// Removes every listed entry, seed keys included, and then stores an empty list.
		for (String key : allCustomKeyList) {
			this.pageCache.remove(key);
		}
		allCustomKeyList = new ArrayList<String>();
		this.pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(allCustomKeyList));
	}

	/** 删除key中特定部分的缓存 */
	public void removeSpecCache(String keyPart) {
		List<String> allCustomKeyList = this.getKeyList();
		Iterator<String> iterator = allCustomKeyList.iterator();
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			// Matching is by substring: keyPart "UserIds" removes both "CustomFilter_UserIds" and
			// "CustomQFilter_UserIds". Removing through the iterator keeps the loop valid while
			// the list shrinks.
			if (key.contains(keyPart)) {
				this.pageCache.remove(key);
				iterator.remove();
			}
		}
		this.pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(allCustomKeyList));
	}

}
