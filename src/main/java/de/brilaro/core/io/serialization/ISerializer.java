/*
 * Declares a pair of binary conversions for one type; deserialize must read values in the order
 * serialize wrote them.
 */
package de.brilaro.core.io.serialization;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Writes and reads one type in binary form; CGFaster generates implementations.
 */
public interface ISerializer<E>
{
	void serialize(DataOutput out, E e) throws Exception;

	E deserialize(DataInput in) throws Exception;
}
