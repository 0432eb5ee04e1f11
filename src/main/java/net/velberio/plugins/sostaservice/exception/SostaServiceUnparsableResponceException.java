/*
 * Checked exception that only wraps, as its cause, the failure to read the body.
 */
package net.velberio.plugins.sostaservice.exception;

/**
 * Il corpo della risposta non e' il JSON atteso dal servizio.
 */
public class SostaServiceUnparsableResponceException
		extends Exception
{
	public SostaServiceUnparsableResponceException(Throwable cause)
	{
		super(cause);
	}
}
