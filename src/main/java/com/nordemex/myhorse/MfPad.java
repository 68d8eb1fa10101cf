/*
 * Converts strings to bytes and back using the platform default charset, passing each direction
 * through xor with the shared key in pad.
 */
package com.nordemex.myhorse;

public class MfPad
{
 	protected static final char[] pad = new char[0];
 	public static byte[] fromString(String s)
 	{
 		return xor(s.getBytes(),pad);
 	}
 	
 	public static String toString(byte[] a)
 	{
 		return new String(xor(a,pad));
 	}

	protected static byte[] xor(byte[] a, char[] k)
	{
		int n = a.length;
		int kl = k.length;
		byte[] out = new byte[n];
		for (int i=0;i<n;i++)
			out[i] = (byte)(kl == 0 ? a[i] : a[i] ^ k[i%kl]);
		return out;
	}
}
