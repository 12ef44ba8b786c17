package com.bellemex.internal.util;

import com.bellemex.AdInfo;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * add, poll and setQueueSize are synchronized on this instance. Capacity stays between MIN_ENTRIES
 * and MAX_ENTRIES.
 */
public class AdQueue
{
	private ArrayBlockingQueue<AdInfo> arrayBlockingQueue;
	private int m_currentMaxQueueLength;

	public static final int MIN_ENTRIES = 2;
	public static final int MAX_ENTRIES = 10;

	public AdQueue()
	{
		arrayBlockingQueue = new ArrayBlockingQueue<AdInfo>( MIN_ENTRIES );
		m_currentMaxQueueLength = MIN_ENTRIES;
	}

	/**
	 * Inserts the specified element at the tail of this queue if it is possible to do so immediately without violating capacity restrictions, returning true upon success and false if no space is currently available.
	 * @param value the element to add
	 * @return true if the element was added to this queue, else false
	 */
	public synchronized boolean add( AdInfo value )
	{
		return arrayBlockingQueue.offer( value );
	}

	/**
	 * Retrieves and removes the head-element of this queue, or returns null if this queue is empty.
	 * @return AdInfo object
	 */
	public synchronized AdInfo poll()
	{
		return arrayBlockingQueue.poll();
	}

	/**
	 * Changes the maximum number of AdInfo elements than can be stored in the queue
	 * @param queueSize the new queue size (MIN_ENTRIES <= queueSize <= MAX_ENTRIES)
	 * @return true if setting the queue size succeeded. false otherwise
	 */
	public synchronized boolean setQueueSize( int queueSize )
	{
		// Besides out-of-range sizes, also returns false when the requested size is the current
		// maximum, which is left as it is.
		if ( queueSize == m_currentMaxQueueLength || queueSize < MIN_ENTRIES || queueSize > MAX_ENTRIES )
			return false;
		if( queueSize < size() )
		{
			// Shrinking drops entries from the head, the oldest, until they fit. Example: 5 queued
			// and size 3 means the two oldest are removed.
			while ( queueSize < size() )
			{
				arrayBlockingQueue.remove();
			}
		}
		// An ArrayBlockingQueue has a fixed capacity, so resizing needs a new instance. drainTo
		// keeps the order.
		arrayBlockingQueue = moveToNewQueue( arrayBlockingQueue, queueSize );
		m_currentMaxQueueLength = queueSize;
		return true;
	}

	/**
	 * Retrieves the maximum queue length
	 * @return the maximum queue length 
	 */
	public int getMaxQueueSize()
	{
		return m_currentMaxQueueLength;
	}

	/**
	 * Moves the content of the current queue into a new queue with a different size
	 * @param queue the queue to move the values from
	 * @param newCapacity the new queues capacity
	 * @return the new queue
	 */
	private ArrayBlockingQueue<AdInfo> moveToNewQueue(
			ArrayBlockingQueue<AdInfo> queue, int newCapacity )
	{
		ArrayBlockingQueue<AdInfo> newArrayBlockingQueue = new ArrayBlockingQueue<AdInfo>( newCapacity );
		arrayBlockingQueue.drainTo( newArrayBlockingQueue );
		return newArrayBlockingQueue;
	}

	/**
	 * Deletes all items from the queue. This queue will be empty after this method returns.
	 */
	public void clear()
	{
		arrayBlockingQueue.clear();
	}

	/**
	 * Returns the current queue length
	 * @return the queue length
	 */
	public int size()
	{
		return arrayBlockingQueue.size();
	}

	/**
	 * Is this queue empty or not
	 * @return true if this list contains no elements.
	 */
	public boolean isEmpty()
	{
		return arrayBlockingQueue.isEmpty();
	}

	/**
	 * Is this queue filled to it's max. queue length
	 * @return true if this queue is currently filled to its maximum queue length
	 */
	public boolean isFull()
	{
		// Compares against the tracked maximum, which always equals the current queue's capacity.
		return (arrayBlockingQueue.size()==m_currentMaxQueueLength);
	}

	/**
	 * Retrieves, but does not remove, the head of this queue.
	 * @return the head of the queue; throws if the queue is empty
	 */
	public AdInfo element()
	{
		return arrayBlockingQueue.element();
	}

	/**
	 * Returns an array containing all of the elements in this queue. 
	 * @return an AdInfo[] with the elements of this queue
	 */
	public AdInfo[] getAdQueue(){
		// Returns a snapshot in head-to-tail order. Later queue changes do not affect it.
		return arrayBlockingQueue.toArray(new AdInfo[0]);
	}
}
