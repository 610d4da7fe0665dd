/*
 * Contract for a connection that hands out publisher callback channels. close narrows
 * AutoCloseable to throw no checked exception, and getDelegate returns null unless an
 * implementation overrides it.
 */
package kd.bos.bd.log.rabbitmq;

import com.rabbitmq.client.Connection;

import java.io.IOException;

public interface BDConnection extends AutoCloseable {

	BDPublisherCallbackChannel createChannel() throws IOException;

	@Override
	void close();

	boolean isOpen();

	default Connection getDelegate() {
		return null;
	}
}
