package ru.elteza.ae3.transform;

/** Makes objects of one class of bytes of one content type.
 * @param <T> the type of the objects */
public abstract class TransformMaterializerSimple<T> extends TransformMaterializer<T> {
	private final Class<?>[] targets;

	private final String[] variety;

	/** @param contentType the content type it reads
	 * @param target the class of the objects it makes */
	protected TransformMaterializerSimple(final String contentType, final Class<?> target) {
		this.targets = new Class<?>[] {
				target
		};
		this.variety = new String[] {
				contentType
		};
	}

	@Override
	public Class<?>[] targets() {
		return this.targets;
	}

	@Override
	public String[] variety() {
		return this.variety;
	}

	@Override
	public String toString() {
		return "[materializer " + this.getClass().getSimpleName() + "(" + this.variety[0] + " -> " + this.targets[0].getSimpleName() + ")]";
	}
}
