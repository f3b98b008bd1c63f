/*
 * Reads an object written by StoreSerializableWrite with Java serialization. A leading boolean
 * flags a null value; otherwise the next object is read and cast to Type.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;

public class StoreSerializableRead<Type> implements
		ICustomTransactionStage<IReadContext, Type> {

	@Override
	public Type process(IReadContext data) throws Exception {
		BufferedInputStream bin = new BufferedInputStream(
				data.getAsInputStream());
		ObjectInputStream in = new ObjectInputStream(bin);
		try {
			// True means the stored value was null, and no object follows the flag.
			if (in.readBoolean()) {
				return null;
			} else {
				return (Type) in.readObject();
			}
		} finally {
			in.close();
		}
	}

}
