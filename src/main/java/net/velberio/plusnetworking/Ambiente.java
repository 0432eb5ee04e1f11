/*
 * The service environments; a sosta's ambiente text maps onto these ignoring case.
 */
package net.velberio.plusnetworking;

/**
 * Ambienti del servizio: Test, Stage e Prod.
 */
public enum Ambiente
{
	Test,
	Stage,
	Prod
}
