/*
 * Bundles create, delete, stream read and stream write into one capability type.
 */
package de.brilaro.vfs;

public interface OperationCRUD extends OperationCreate, OperationDelete, OperationStreamRead, OperationStreamWrite {
}
