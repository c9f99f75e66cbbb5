// Stand-in for the content manager SDK's Base64 decoder of configured passwords: hands on to java.util.Base64.
package com.ibm.mm.sdk.internal;

import java.util.Base64;

public class PBase64
{
	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}
