package de.brilaro.keyvalue;

/**
 * Reads or writes one value through the context a transaction hands in.
 */
public interface ICustomTransactionStage<C, R> {
	R process(C ctx) throws Exception;
}
