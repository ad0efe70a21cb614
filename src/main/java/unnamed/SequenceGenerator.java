/*
 * Hands out report sequence numbers from one shared, thread-safe counter.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上报序列号
 */
final class SequenceGenerator {

	private static final SequenceGenerator instance = new SequenceGenerator();

	private final AtomicInteger seq = new AtomicInteger();

	static SequenceGenerator getInstance() {
		return instance;
	}

	/**
	 * incrementAndGet makes the first number 1, not 0.
	 */
	int next() {
		return seq.incrementAndGet();
	}
}
