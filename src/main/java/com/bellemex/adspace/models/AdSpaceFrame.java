/*
 * Mutable frame: the position is fixed at construction, while setSize can change width and height
 * later.
 */
package com.bellemex.adspace.models;

import java.util.HashMap;

/**
 * Position and size of the ad space, in pixels.
 */
public class AdSpaceFrame
{
	private int left;
	private int top;
	private int width;
	private int height;

	public AdSpaceFrame(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getLeft()
	{
		return left;
	}

	public int getTop()
	{
		return top;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Resizes only; left and top keep their values.
	 */
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * The frame under the keys the RPC views use for theirs: x, y, width and height.
	 */
	public HashMap<String, Number> asHashMap()
	{
		// left and top are sent as x and y. All four values are boxed Integers, and a new map is
		// built on every call.
		HashMap<String, Number> frame = new HashMap<String, Number>();
		frame.put("x", left);
		frame.put("y", top);
		frame.put("width", width);
		frame.put("height", height);
		return frame;
	}
}
