/*
 * Returns a random int in [0, bound) from the current thread's ThreadLocalRandom; bound must be
 * positive.
 */
package kd.bos.permission.cache.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机数工具类
 */
public class NumberUtil {
	
	public static int getRandomNum(int bound) {
    	ThreadLocalRandom random=ThreadLocalRandom.current();
    	return random.nextInt(bound);
	}

}
