// Stand-in for the content manager SDK's exception for an object that already exists.
package com.ibm.mm.sdk.common;

public class DKAlreadyExistException extends Exception
{
	public DKAlreadyExistException(String msg)
	{
		super(msg);
	}
}
