package ru.elteza.ae3.base;

/** A map whose properties can be set as property slots. */
public interface BaseMapEditable extends BaseMap, BaseEditable {
	// nothing more
}
