package com.db4o.config;

import com.db4o.diagnostic.DiagnosticConfiguration;
import com.db4o.io.CachingStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for db4o (com.db4o.config.Configuration): the settings of a container. The stand-in
 * uses only the indexed fields; the other settings tune the real engine and are taken and ignored.
 */
public class Configuration {

	private final Map<Class<?>, ObjectClass> classes = new HashMap<>();

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void activationDepth(final int flag) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void allowVersionUpdates(final boolean flag) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param size
	 */
	public void blockSize(final int size) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void callbacks(final boolean flag) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void callConstructors(final boolean flag) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void classActivationDepthConfigurable(final boolean flag) {

		// nothing to set
	}

	/**
	 * @return the diagnostic settings, not used by the stand-in
	 */
	public DiagnosticConfiguration diagnostic() {

		return new DiagnosticConfiguration();
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void exceptionsOnNotStorable(final boolean flag) {

		// nothing to set
	}

	/**
	 * @return the free space settings, not used by the stand-in
	 */
	public FreespaceConfiguration freespace() {

		return new FreespaceConfiguration();
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param scope
	 */
	public void generateUUIDs(final ConfigScope scope) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void internStrings(final boolean flag) {

		// nothing to set
	}

	/**
	 * @param type
	 * @param field
	 * @return true when the field of the class is to be indexed
	 */
	public boolean isIndexed(final Class<?> type, final String field) {

		final ObjectClass settings = this.classes.get(type);
		final ObjectField fieldSettings = settings == null
				? null
				: settings.fields.get(field);
		return fieldSettings != null && fieldSettings.indexed;
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void lockDatabaseFile(final boolean flag) {

		// nothing to set
	}

	/**
	 * @param type
	 * @return the settings of the class
	 */
	public ObjectClass objectClass(final Class<?> type) {

		return this.classes.computeIfAbsent(type, k -> new ObjectClass());
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void readOnly(final boolean flag) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in: it reads and writes its file whole.
	 *
	 * @param storage
	 */
	public void storage(final CachingStorage storage) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param depth
	 */
	public void updateDepth(final int depth) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void weakReferences(final boolean flag) {

		// nothing to set
	}
}
