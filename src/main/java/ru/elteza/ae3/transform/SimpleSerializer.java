package ru.elteza.ae3.transform;

/** Writes objects of one class as bytes of one content type. */
public abstract class SimpleSerializer extends AbstractSerializer {
	private final Class<?> inputClass;

	private final String resultType;

	/** @param inputClass the class of the objects it writes
	 * @param resultType the content type of the bytes, without parameters */
	protected SimpleSerializer(final Class<?> inputClass, final String resultType) {
		this.inputClass = inputClass;
		this.resultType = resultType;
	}

	/** @return true for an object of the class, when any type or the result type is asked for */
	@Override
	public boolean canSerialize(final SerializationRequest request) {
		if (!this.inputClass.isInstance(request.getObject())) {
			return false;
		}
		final String[] types = request.getAcceptTypes();
		if (types == null || types.length == 0) {
			return true;
		}
		for (final String type : types) {
			if (type.equals(this.resultType) || type.equals("*/*")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "[serializer " + this.getClass().getSimpleName() + "(" + this.inputClass.getSimpleName() + " -> " + this.resultType + ")]";
	}
}
