/*
 * Pairs a host pattern with its pins; fields stay package-visible for networking code.
 */
package net.velberio.plusnetworking;

public class CertificatePinningRule
{
	final String host;
	final String[] pins;

	public CertificatePinningRule(String host, String ... pins)
	{
		this.host = host;
		this.pins = pins;
	}
}
