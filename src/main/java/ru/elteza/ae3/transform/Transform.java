package ru.elteza.ae3.transform;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;

/** Makes objects of bytes and bytes of objects, by the materializers and serializers
 * registered, the first registered first. */
public final class Transform {
	private static final List<TransformMaterializer<?>> MATERIALIZERS = new CopyOnWriteArrayList<>();

	private static final List<AbstractSerializer> SERIALIZERS = new CopyOnWriteArrayList<>();

	/** @param <T> the type of the object
	 * @param target the class of the object
	 * @param contentType the content type of the bytes, parameters allowed
	 * @param attributes the attributes of the bytes
	 * @param copier the bytes
	 * @return the object, null when no materializer makes it
	 * @throws IOException when the bytes cannot be read */
	public static <T> T materialize(final Class<T> target, final String contentType, final BaseObject attributes, final TransferCopier copier) throws IOException {
		final int semicolon = contentType.indexOf(';');
		final String type = (semicolon == -1
			? contentType
			: contentType.substring(0, semicolon)).trim().toLowerCase();
		for (final TransformMaterializer<?> materializer : Transform.MATERIALIZERS) {
			for (final Class<?> produced : materializer.targets()) {
				if (target.isAssignableFrom(produced) && materializer.canMaterialize(type, attributes)) {
					return target.cast(materializer.materialize(type, copier.nextCopy(), attributes));
				}
			}
		}
		return null;
	}

	/** @param materializer registered after the others */
	public static void registerMaterializer(final TransformMaterializer<?> materializer) {
		Transform.MATERIALIZERS.add(materializer);
	}

	/** @param serializer registered after the others */
	public static void registerSerializer(final AbstractSerializer serializer) {
		Transform.SERIALIZERS.add(serializer);
	}

	/** @param request the object and where to write it
	 * @return false when no serializer writes it
	 * @throws IOException when the bytes cannot be written */
	public static boolean serialize(final SerializationRequest request) throws IOException {
		for (final AbstractSerializer serializer : Transform.SERIALIZERS) {
			if (serializer.canSerialize(request)) {
				return serializer.serialize(request);
			}
		}
		return false;
	}

	private Transform() {
		// static
	}
}
