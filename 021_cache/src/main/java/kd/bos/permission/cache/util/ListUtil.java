/*
 * Static list helpers that return new lists and leave their inputs unchanged: one splits a list
 * into n slices in order, the other drops the elements that appear in a second list.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具：平均分组、差集。
 */
public class ListUtil {

	private ListUtil() {
	}

	/**
	 * 把列表平均分成 n 组（保持顺序），余数从前往后每组多分一个；元素比组数少时后面的组为空。
	 */
	public static <T> List<List<T>> averageAssign(List<T> source, int n) {
		List<List<T>> result = new ArrayList<>(Math.max(n, 0));
		if (source == null || n <= 0) {
			return result;
		}
		// Example: 7 items into 3 groups gives number 2 and remainder 1. Group 0 takes 0..3,
		// offset becomes 1, group 1 takes 3..5 and group 2 takes 5..7.
		int remainder = source.size() % n;
		int number = source.size() / n;
		int offset = 0;
		for (int i = 0; i < n; i++) {
			int from = i * number + offset;
			int to = from + number;
			if (remainder > 0) {
				to++;
				remainder--;
				offset++;
			}
			// Each slice is copied into a new list instead of staying a view of source.
			result.add(new ArrayList<>(source.subList(from, to)));
		}
		return result;
	}

	/**
	 * source 中不在 remove 里的元素（按 equals 比较），新列表，两个入参不变。
	 */
	public static <T> List<T> removeAll(List<T> source, List<T> remove) {
		List<T> result = new ArrayList<>(source == null ? 0 : source.size());
		if (source == null) {
			return result;
		}
		for (T t : source) {
			// A null remove list keeps every element; otherwise each element is looked up in
			// remove with contains.
			if (remove == null || !remove.contains(t)) {
				result.add(t);
			}
		}
		return result;
	}
}
