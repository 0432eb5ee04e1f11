/*
 * Checked exception whose message, when given, carries the service's MsgEsito; refusals without
 * one leave the message null.
 */
package net.velberio.plugins.sostaservice.exception;

/**
 * Il servizio ha risposto con un errore HTTP o con Esito false.
 */
public class SostaServiceUnsuccessfulResponseException
		extends Exception
{
	public SostaServiceUnsuccessfulResponseException()
	{
		super();
	}

	public SostaServiceUnsuccessfulResponseException(String message)
	{
		super(message);
	}
}
