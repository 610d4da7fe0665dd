/*
 * Singleton that hands out and recycles RabbitMQ channels for the BD log region. createConnection
 * obtains a new region connection on every call and wraps it. The wrapper's createChannel calls
 * getChannel, which takes an open channel from a shared cache or opens a new one on the delegate.
 * closeChannel consults BDRabbitmqUtils: it either closes the channel physically or returns it to
 * the cache. The cache is bounded by channelCacheSize and guarded by synchronizing on the list
 * itself.
 */
package kd.bos.bd.log.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.threads.ThreadPools;

public class BDCachingConnectionFactory {

	private static final Log logger = LogFactory.getLog(BDCachingConnectionFactory.class);

	/**
	 * Shared across every connection wrapper this factory creates, so a reused channel can come
	 * from an earlier connection. Every access synchronizes on this list.
	 */
	private final LinkedList<BDPublisherCallbackChannel> cachedChannels = new LinkedList<BDPublisherCallbackChannel>();
	private final Object connectionMonitor = new Object();
	/**
	 * Created lazily on first use and then reused. volatile makes the double-checked creation in
	 * getChannelsExecutor see a fully built executor.
	 */
	private volatile ExecutorService channelsExecutor;
	/**
	 * Maximum number of channels kept for reuse. returnToCache closes any channel beyond it.
	 */
	private int channelCacheSize = 10;

	private static final BDCachingConnectionFactory instance= new BDCachingConnectionFactory();

	private BDCachingConnectionFactory() {
	}

	public static BDCachingConnectionFactory getInstance() {
		return instance;
	}

	public BDConnection createConnection() {
		return new BDChannelCachingConnection(
				RabbitmqFactory.getConnection(ChannelFactory.getRegionServerKey(EnumBDLogType.BD.getRegion())));

	}

	public BDPublisherCallbackChannel getChannel(BDChannelCachingConnection connection) throws IOException {
		BDPublisherCallbackChannel channel = null;
		// The cache is searched only while the passed connection is open. Otherwise a new channel
		// is created on its delegate.
		if (connection.isOpen()) {
			channel = findOpenChannel(cachedChannels);
			logger.info(Thread.currentThread().getName() + ":获取缓存中的channel");
		}
		if (channel == null) {
			channel = new BDPublisherCallbackChannel(connection.getDelegate().createChannel(), getChannelsExecutor());
			// A new channel, like one reused from the cache, enters the cache only when returned.
			logger.info(Thread.currentThread().getName() + ":创建新的channel");
		}
		return channel;

	}

	protected ExecutorService getChannelsExecutor() {
		if (this.channelsExecutor == null) {
			synchronized (this.connectionMonitor) {
				if (this.channelsExecutor == null) {
					this.channelsExecutor = ThreadPools.newCachedExecutorService(EnumBDLogType.BD.getPoolName());
				}
			}
		}
		return this.channelsExecutor;
	}

	/**
	 * Removes channels from the head until one is open. Closed ones are closed and discarded along
	 * the way. For example, cache [closed A, open B, C] closes A, returns B and leaves [C]. An
	 * empty cache, or one holding only closed channels, returns null.
	 */
	private BDPublisherCallbackChannel findOpenChannel(LinkedList<BDPublisherCallbackChannel> channelList) {
		BDPublisherCallbackChannel channel = null;
		synchronized (channelList) {
			while (!channelList.isEmpty()) {
				channel = channelList.removeFirst();
				if (channel.isOpen()) {
					break;
				}
				cleanUpClosedChannel(channel);
				channel = null;
			}
			return channel;
		}
	}

	/**
	 * Close errors are logged and swallowed, so cleaning up one bad channel does not stop the
	 * search.
	 */
	private void cleanUpClosedChannel(BDPublisherCallbackChannel channel) {
		try {
			Channel target = channel.getTargetChannel();
			if (target != null) {
				target.close();
			}
		} catch (Exception e) {
			logger.info("BDCachingConnectionFactory.cleanUpClosedChannel error", e.getMessage());
		}
	}

	public void closeChannel(BDPublisherCallbackChannel channel) throws IOException, TimeoutException {
		boolean physicalClose = BDRabbitmqUtils.isPhysicalCloseRequired();
		if (!physicalClose) {
			logicalClose(channel);
		} else {
			physicalClose(channel);
		}
	}

	/**
	 * A channel whose target is already closed is closed again under its target monitor and
	 * dropped from the cache. Only then is it handed to returnToCache.
	 */
	private void logicalClose(BDPublisherCallbackChannel channel) throws IOException, TimeoutException {
		if (channel != null) {
			if (channel.getTargetChannel() != null && !channel.getTargetChannel().isOpen()) {
				synchronized (channel.getTargetMonitor()) {
					channel.getTargetChannel().close();
					synchronized (cachedChannels) {
						if (cachedChannels.contains(channel)) {
							cachedChannels.remove(channel);
						}
					}
				}
			}
			returnToCache(channel);
		}
	}

	private void returnToCache(BDPublisherCallbackChannel channel) {
		if (channel != null) {
			synchronized (cachedChannels) {
				boolean alreadyCached = cachedChannels.contains(channel);
				// With 10 channels cached, a new channel is closed instead of added. A channel
				// already in the list is left as is, so it never appears twice.
				if (cachedChannels.size() >= channelCacheSize && !alreadyCached) {
					physicalClose(channel);
				} else {
					if (!alreadyCached) {
						cachedChannels.addLast(channel);
					}
				}
			}
		}
	}

	/**
	 * Closes only the underlying channel. Failures are logged, not thrown.
	 */
	private void physicalClose(BDPublisherCallbackChannel channel) {
		if (channel != null && channel.getTargetChannel() != null) {
			try {
				channel.getTargetChannel().close();
			} catch (Exception e) {
				logger.info("BDCachingConnectionFactory.physicalClose error", e.getMessage());
			}
		}

	}

	/**
	 * Non-static inner class, so createChannel uses this factory's shared cache and executor.
	 */
	private class BDChannelCachingConnection implements BDConnection {

		private volatile Connection target;

		public BDChannelCachingConnection(Connection target) {
			this.target = target;
		}

		@Override
		public BDPublisherCallbackChannel createChannel() throws IOException {
			return getChannel(this);
		}

		@Override
		public void close() {
			if (target != null) {
				try {
					target.close();
				} catch (Exception e) {
					logger.info("BDPublisherCallbackChannel.close error", e.getMessage());
				}
			}
		}

		@Override
		public boolean isOpen() {
			// A wrapper around a null connection reports closed, which makes getChannel skip the
			// cache.
			return this.target != null && this.target.isOpen();
		}

		public Connection getDelegate() {
			return this.target;
		}

	}

}
