/*
 * Gives the engine its identifier and time factories and starts its parts. Engine calls
 * createTimeFactory and createGuidFactory while its static fields are set, and then calls start()
 * from its static block, so the folder fields start() reads are already set. start() makes the
 * folders, then initializes and starts the report, act and cache parts, then the socket layer,
 * produce factories and Ecma, registers content materializers and serializers with Transform,
 * starts plist, and lastly sets up the global object. Reading MODE_SIZE loads Engine first, which
 * starts the engine.
 */
package ru.elteza.ae3;

import java.io.File;
import java.util.Map;

import ru.elteza.ae3.act.ImplementAct;
import ru.elteza.ae3.cache.ImplementCache;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.ecma.ImplementEcma;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.produce.ImplementProduce;
import ru.elteza.ae3.report.ImplementReport;
import ru.elteza.ae3.transform.Transform;
import ru.elteza.ae3.transform.mime.MaterializerMfdToBufferBinary;
import ru.elteza.ae3.transform.mime.MaterializerMfdToMap;
import ru.elteza.ae3.transform.mime.MaterializerMfdToRequests;
import ru.elteza.ae3.transform.mime.SerializerFlowMessage;
import ru.elteza.ae3.transform.transformers.MaterializerAnyToBuffer;
import ru.elteza.ae3.transform.transformers.MaterializerAnyToCopier;
import ru.elteza.ae3.transform.transformers.MaterializerAnyToInputStream;
import ru.elteza.ae3.transform.transformers.MaterializerJavaSerialization;
import ru.elteza.ae3.transform.transformers.MaterializerNull;
import ru.elteza.ae3.transform.transformers.MaterializerTextAnyToReader;
import ru.elteza.ae3.transform.transformers.MaterializerTextAnyToString;
import ru.elteza.ae3.transform.transformers.MaterializerTextPlainToString;
import ru.elteza.ae3.transform.transformers.MaterializerTextXmlToBase;
import ru.elteza.ae3.transform.transformers.MaterializerTextXmlToMap;
import ru.elteza.ae3.transform.transformers.SerializerMapToXml;
import ru.elteza.ae3.transform.transformers.SerializerNull;
import ru.elteza.ae3.transform.transformers.SerializerStringBufferToText;
import ru.elteza.ae3.transform.transformers.SerializerStringToText;
import ru.elteza.ae3.transfer.nio.NioSocket;
import ru.elteza.ae3impl.guid.XrandXbufXque;
import ru.elteza.ae3impl.time.TimePoller;
import ru.elteza.plist.ImplementPlist;

/** The engine's implementation: the factories it uses and the start of its parts, in the order
 * they need each other. */
public final class ImplementEngine {
	/** true when memory is short */
	public static final boolean MODE_SIZE = Engine.MODE_SIZE;

	static AbstractEngineImpl.GuidFactory createGuidFactory() {
		return new XrandXbufXque();
	}

	static AbstractEngineImpl.TimeFactory createTimeFactory() {
		final AbstractEngineImpl.TimeFactory time = new TimePoller();
		// The poller starts here, before Engine takes its date() as CURRENT_TIME, so that date is
		// being kept from the engine's first use.
		time.start();
		return time;
	}

	/** Starts the parts of the engine, each after the parts it uses. */
	static void start() {
		// PATH_SHARED lies under PATH_PUBLIC, and the cache, logs and temp folders lie under
		// PATH_PRIVATE, so mkdirs also makes the public and private folders.
		for (final File folder : new File[]{
				Engine.PATH_SHARED, Engine.PATH_PROTECTED, Engine.PATH_CACHE, Engine.PATH_LOGS, Engine.PATH_TEMP
		}) {
			// mkdirs returns false for a folder that already exists or can't be made; the result
			// is not checked, and start goes on either way.
			folder.mkdirs();
		}
		// Each part is initialized before it is started, and reporting comes first.
		ImplementReport.implementInitialize();
		ImplementReport.implementStart();
		ImplementAct.implementInitialize();
		ImplementAct.implementStart();
		ImplementCache.implementInitialize();
		ImplementCache.implementStart();
		NioSocket.initialize();
		new ImplementProduce().registerDefaultFactories();
		ImplementEcma.implementStart();
		// the first registered that fits is used: the specific ones go first
		Transform.registerMaterializer(new MaterializerMfdToMap());
		Transform.registerMaterializer(new MaterializerMfdToRequests());
		Transform.registerMaterializer(new MaterializerMfdToBufferBinary());
		Transform.registerMaterializer(new MaterializerTextXmlToBase());
		Transform.registerMaterializer(new MaterializerTextXmlToMap());
		Transform.registerMaterializer(new MaterializerTextPlainToString("text/plain"));
		Transform.registerMaterializer(new MaterializerTextAnyToString());
		Transform.registerMaterializer(new MaterializerTextAnyToReader());
		Transform.registerMaterializer(new MaterializerJavaSerialization());
		Transform.registerMaterializer(new MaterializerNull());
		Transform.registerMaterializer(new MaterializerAnyToCopier());
		Transform.registerMaterializer(new MaterializerAnyToBuffer());
		Transform.registerMaterializer(new MaterializerAnyToInputStream());
		// String is also a CharSequence, so the String serializer is registered before the
		// CharSequence one.
		Transform.registerSerializer(new SerializerNull());
		Transform.registerSerializer(new SerializerFlowMessage());
		Transform.registerSerializer(new SerializerMapToXml(Map.class, "text/xml"));
		Transform.registerSerializer(new SerializerStringToText(String.class, "text/plain"));
		Transform.registerSerializer(new SerializerStringBufferToText(CharSequence.class, "text/plain"));
		ImplementPlist.implementStart();
		// This runs last, once Ecma and every other part has started.
		Ecma.setupGlobalObject(ExecProcess.GLOBAL);
	}

	private ImplementEngine() {
		// static
	}
}
