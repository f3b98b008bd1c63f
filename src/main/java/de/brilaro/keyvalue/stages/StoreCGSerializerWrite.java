/*
 * Serializes the held value with the injected ISerializer into a DataOutputStream wrapping the
 * context's output stream. The byte layout is entirely up to the serializer, so
 * StoreCGSerializerRead needs a matching one.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class StoreCGSerializerWrite<E> implements
		ICustomTransactionStage<IWriteContext, Void> {
	private E mValue;
	private ISerializer<E> mSerializer;

	public StoreCGSerializerWrite(E value, ISerializer<E> serializer) {
		mValue = value;
		mSerializer = serializer;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		OutputStream out = data.getAsOutputStream();
		try {
			DataOutputStream dout = new DataOutputStream(out);
			mSerializer.serialize(dout, mValue);

			dout.close();

		} finally {
			// Closed in finally so the context stream is released even if serialize throws.
			out.close();
		}
		return null;
	}

}
