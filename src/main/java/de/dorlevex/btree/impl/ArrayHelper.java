/*
 * Static helpers that resize and copy byte and int arrays, and append one element to a typed
 * array. The incArray variants keep the old contents and grow past the requested size. The
 * ensureLength variants hand back a fresh zero-filled array and drop the old contents. Both kinds
 * allocate the requested size when given null and return the same array when it is already long
 * enough.
 */
package de.dorlevex.btree.impl;

import java.lang.reflect.Array;

public class ArrayHelper {
	public static byte[] incArray(byte[] array, int size) {
		if (array == null) return new byte[size];
		// Grows to 1.5 times the needed size, e.g. 10 needed gives a 15-slot copy, so
		// one-at-a-time growth rarely reallocates.
		if (size > array.length) return copyOf(array, size*3/2);
		return array;
	}
	
	public static byte[] ensureLength(byte[] array, int size) {
		if (array == null) return new byte[size];
		if (size > array.length) return new byte[size];
		return array;
	}
	
	public static int[] incArray(int[] array, int size) {
		if (array == null) return new int[size];
		if (size > array.length) return copyOf(array, size*3/2);
		return array;
	}
	
	public static int[] ensureLength(int[] array, int size) {
		if (array == null) return new int[size];
		if (size > array.length) return new int[size];
		return array;
	}
	
    public static byte[] copyOf(byte[] array, int len) {
        return copyOfRange(array, 0, len);
    }
    
    public static int[] copyOf(int[] array, int len) {
        return copyOfRange(array, 0, len);
    }

    public static byte[] copyOfRange(byte[] array, int pos, int len) {
        // Copies only what the source holds from pos onward, so a len past its end leaves the tail
        // zero-filled.
        int minLen = Math.min(len, array.length - pos);
        byte[] newArray = new byte[len];
        System.arraycopy(array, pos, newArray, 0, minLen);
        return newArray;
    }
	
    public static int[] copyOfRange(int[] array, int pos, int len) {
        int minLen = Math.min(len, array.length - pos);
        int[] newArray = new int[len];
        System.arraycopy(array, pos, newArray, 0, minLen);
        return newArray;
    }
    
    @SuppressWarnings("unchecked")
	public static <T> T[] add(Class<? extends T> type, T[] array, T value) {
        T[] result = (T[]) Array.newInstance(type, array.length+1);
        System.arraycopy(array,0,result,0,array.length);
        result[array.length] = value;
        return result;
    }
}
