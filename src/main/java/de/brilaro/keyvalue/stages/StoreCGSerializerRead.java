/*
 * Deserializes a value of type E with the injected ISerializer, reading through a DataInputStream
 * over the context's input stream. It is the counterpart of StoreCGSerializerWrite.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;
import java.io.InputStream;

public class StoreCGSerializerRead<E> implements
		ICustomTransactionStage<IReadContext, E> {
	private ISerializer<E> mSerializer;

	public StoreCGSerializerRead(ISerializer<E> serializer) {
		mSerializer = serializer;
	}

	@Override
	public E process(IReadContext data) throws Exception {
		InputStream in = data.getAsInputStream();
		try {
			DataInputStream din = new DataInputStream(in);
			E e = mSerializer.deserialize(din);

			din.close();

			return e;
		} finally {
			// The raw stream is also closed here, so it is released even if deserialize throws
			// before din is closed.
			in.close();
		}
	}
}
