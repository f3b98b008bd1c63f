package de.brilaro.keyvalue;

import de.brilaro.keyvalue.internal.TypedKeyspaceSerializable;

import java.io.Serializable;

public class TypedKeyspaceFactory {
	private static final TypedKeyspaceFactory sInstance = new TypedKeyspaceFactory();

	public static TypedKeyspaceFactory getInstance() {
		return sInstance;
	}

	public ITypedKeyspace<IKey, Serializable> createSerializableKeyspace(IKeyspace ks) {
		return new TypedKeyspaceSerializable<>(ks);
	}
}
