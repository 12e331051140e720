/*
 * A BaseNativeArray subtype that adds no members of its own.
 */
package ru.elteza.ae3.transform.mime;

import ru.elteza.ae3.base.BaseNativeArray;

final class MultipleList extends BaseNativeArray {
}
