/*
 * Runs an HTTP-like MIME server chain inside the test JVM and drives it with raw sockets. boot
 * binds ACCEPT on a free port and feeds each socket to mime_parser. Parsed requests pass through a
 * POOL with a limit of 4 and reach Handle through Request.queryHandler, and the reply is sent back
 * on the request's response target. Tests write request bytes by hand and use read to cut one
 * reply off the stream. They check keep-alive, a 400 for a bad request line, ranges, multipart
 * forms, and file and serialization replies. Two tests call Transform and mime_parser directly,
 * without the listening chain.
 */
package ru.elteza.ae3.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.answer.Reply;
import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.produce.Produce;
import ru.elteza.ae3.serve.Request;
import ru.elteza.ae3.serve.ServeRequest;
import ru.elteza.ae3.transfer.nio.SocketListenRecord;

public class MimeTest {
	/** The handler: a multipart body is answered with its fields as an object, /object with an
	 * object nothing serializes, /file.txt with a file, anything else with its verb, resource and
	 * body as text. */
	static final class Handle extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
		/**
		 * Content-Type defaults to an empty string, so a request without one skips the multipart
		 * branch; an IOException while materializing is rethrown unchecked because callNJ1
		 * declares no checked exceptions.
		 */
		@Override
		public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
			final ServeRequest<?> query = (ServeRequest<?>) argument;
			final String type = Base.getString(query.getAttributes(), "Content-Type", "");
			try {
				if (type.startsWith("multipart/form-data")) {
					// The whole body is parsed as form fields, using the boundary from the
					// Content-Type value; the resulting map goes back as a reply object, which the
					// chain then serializes, and the multipart test expects it as text/xml.
					final Map<?, ?> fields = Transform.materialize(Map.class, type, query.getAttributes(), query.toBinary().getBinary());
					return Reply.object("OK", query, BaseObject.createObject(), fields);
				}
			} catch (final java.io.IOException e) {
				throw new RuntimeException(e);
			}
			if ("/object".equals(query.getUrl())) {
				// A bare Object has nothing that serializes it, so the chain answers 500 with a
				// conversion message, as the file test checks.
				return Reply.object("OK", query, BaseObject.createObject(), new Object());
			}
			if ("/file.txt".equals(query.getUrl())) {
				return Reply.file("OK", query, BaseObject.createObject(), MimeTest.file, null);
			}
			// An empty request adds nothing after the resource, so GET /first echoes as "GET
			// /first", while POST /second with the body "body" echoes as "POST /second body".
			final String body = query.isEmpty()
				? ""
				: " " + query.toBinary().getBinary().toStringUtf8();
			return Reply.character("OK", query, BaseObject.createObject(), query.getVerb() + " " + query.getUrl() + body);
		}
	}

	/**
	 * The port that the ACCEPT listener in boot binds; every socket test connects to it.
	 */
	private static int port;

	/**
	 * Temporary file served for /file.txt; it is deleted when the JVM exits.
	 */
	private static File file;

	@BeforeClass
	public static void boot() throws Exception {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
		MimeTest.port = MimeTest.freePort();
		MimeTest.file = File.createTempFile("reply", ".txt");
		MimeTest.file.deleteOnExit();
		// The content matches the "file text" body that the file test expects at the end of the
		// reply.
		Files.writeString(MimeTest.file.toPath(), "file text");
		// the chain the README builds: ACCEPT, mime_parser, POOL, the handler, its reply back
		final BaseObject handler = BaseObject.createObject();
		handler.baseDefine("handle", new Handle());
		// Last stage of the chain: it runs the handler in a child process named "request" under
		// the current one and pushes the returned reply to the request's own response target;
		// failures are rethrown unchecked because absorb declares none.
		final ObjectTarget<ServeRequest> answer = new ObjectTarget<>() {
			@Override
			public boolean absorb(final ServeRequest query) {
				try {
					final BaseObject reply = Request.queryHandler(Exec.createProcess(Exec.currentProcess(), "request"), handler, query);
					return ((ServeRequest<?>) query).getResponseTarget().apply((ReplyAnswer<?>) reply);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public Class<? extends ServeRequest> accepts() {
				return ServeRequest.class;
			}
		};
		final BaseObject limits = BaseObject.createObject();
		// Pool limit of 4, passed in the same object both to findFactory and to wrapTarget.
		limits.baseDefine("limit", Base.forInteger(4));
		final ObjectTarget<ServeRequest> pool = Produce.findFactory("POOL", limits, ServeRequest.class, ServeRequest.class).wrapTarget("POOL", limits, ServeRequest.class, answer);
		// The raw cast lets the pool, typed for ServeRequest, stand where mime_parser's target for
		// BaseMessage is expected.
		final ObjectTarget<TransferSocket> parser = Produce.findFactory("mime_parser", null, TransferSocket.class, BaseMessage.class).wrapTarget("mime_parser", null, TransferSocket.class, (ObjectTarget) pool);
		// The listener is wrapped and connected to the parser last, so no socket can arrive before
		// the whole chain exists.
		final BaseObject settings = BaseObject.createObject();
		settings.baseDefine("host", "127.0.0.1");
		settings.baseDefine("port", Base.forInteger(MimeTest.port));
		((SocketListenRecord<TransferSocket>) Produce.findFactory("ACCEPT", settings, null, TransferSocket.class).wrapSource("ACCEPT", settings, null)).connectTarget(parser);
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** @return the status line, the headers and the body of one reply: the Content-Length bytes
	 *         after the headers, or the rest when it has none */
	private static String read(final InputStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until the head ends with a blank line, so nothing past the head
		// is consumed and the next reply on a kept connection stays in the stream; an early end of
		// stream stops the loop with a partial head.
		while (!out.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
			final int b = in.read();
			if (b == -1) {
				break;
			}
			out.write(b);
		}
		final String head = out.toString(StandardCharsets.UTF_8);
		// The match is case-sensitive on "Content-Length: "; a reply without that exact text is
		// read to end of stream, which blocks until the server closes or the timeout fires.
		final int at = head.indexOf("Content-Length: ");
		if (at == -1) {
			return head + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The value runs from 16 characters past the match, the length of "Content-Length: ", up
		// to the next CR; for example "Content-Length: 4\r\n" gives 4.
		final int length = Integer.parseInt(head.substring(at + 16, head.indexOf('\r', at)));
		return head + new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}

	private static Socket connect() throws Exception {
		final Socket client = new Socket("127.0.0.1", MimeTest.port);
		// A ten-second read timeout turns a missing reply into a failure rather than a hang.
		client.setSoTimeout(10000);
		return client;
	}

	@Test
	public void requestsAreAnsweredByTheHandlerOnAKeptConnection() throws Exception {
		try (Socket client = MimeTest.connect()) {
			final OutputStream out = client.getOutputStream();
			out.write("GET /first HTTP/1.1\r\nHost: test\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String first = MimeTest.read(client.getInputStream());
			assertTrue(first, first.startsWith("HTTP/1.1 200 OK\r\n"));
			assertTrue(first, first.contains("Connection: Keep-Alive\r\n"));
			assertTrue(first, first.endsWith("\r\n\r\nGET /first"));
			// A second request on the same socket, carrying a 4-byte body; its answer shows that
			// the first reply left the connection open.
			out.write("POST /second HTTP/1.1\r\nContent-Length: 4\r\n\r\nbody".getBytes(StandardCharsets.UTF_8));
			final String second = MimeTest.read(client.getInputStream());
			assertTrue(second, second.endsWith("\r\n\r\nPOST /second body"));
			// A lower-case header name must be recognised the same way as the capitalised one
			// above.
			out.write("POST /third HTTP/1.1\r\ncontent-length: 4\r\n\r\nbody".getBytes(StandardCharsets.UTF_8));
			final String third = MimeTest.read(client.getInputStream());
			assertTrue(third, third.endsWith("\r\n\r\nPOST /third body"));
		}
	}

	@Test
	public void aBadRequestLineIsAnsweredWith400() throws Exception {
		try (Socket client = MimeTest.connect()) {
			// A request line with a verb but no resource or version; the answer starts with
			// MIME/1.1 and closes the connection.
			client.getOutputStream().write("GET\r\nHost: test\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String answer = MimeTest.read(client.getInputStream());
			assertTrue(answer, answer.startsWith("MIME/1.1 400 "));
			assertTrue(answer, answer.contains("Connection: close"));
		}
	}

	@Test
	public void aRangeRequestGetsTheBodyFromItsStart() throws Exception {
		try (Socket client = MimeTest.connect()) {
			client.getOutputStream().write("GET /ranged HTTP/1.1\r\nRange: bytes=4-\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String answer = MimeTest.read(client.getInputStream());
			// The handler's text "GET /ranged" has 11 bytes; bytes=4- selects indices 4 to 10,
			// which is "/ranged", hence the range 4-10/11.
			assertTrue(answer, answer.contains("Content-Range: bytes 4-10/11\r\n"));
			assertTrue(answer, answer.endsWith("\r\n\r\n/ranged"));
		}
	}

	@Test
	public void aRangePastTheEndHasNoBodyAndTheConnectionGoesOn() throws Exception {
		try (Socket client = MimeTest.connect()) {
			final OutputStream out = client.getOutputStream();
			out.write("GET /past HTTP/1.1\r\nRange: bytes=100-\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String past = MimeTest.read(client.getInputStream());
			// "GET /past" has 9 bytes, so a start of 100 lies past the end: the reply carries an
			// empty body, and the same connection must still answer /next.
			assertTrue(past, past.contains("Content-Length: 0\r\n"));
			out.write("GET /next HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String next = MimeTest.read(client.getInputStream());
			assertTrue(next, next.endsWith("\r\n\r\nGET /next"));
		}
	}

	@Test
	public void aMultipartBodyIsMaterializedAndTheReplyObjectSerialized() throws Exception {
		final String body = "--XX\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\none\r\n--XX\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\ntwo\r\n--XX--\r\n";
		try (Socket client = MimeTest.connect()) {
			// body.length() counts characters, which equals the byte count here because the body
			// is ASCII.
			client.getOutputStream().write(("POST /form HTTP/1.1\r\nConnection: close\r\nContent-Type: multipart/form-data; boundary=XX\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			final String answer = MimeTest.read(client.getInputStream());
			assertTrue(answer, answer.contains("Content-Type: text/xml"));
			assertTrue(answer, answer.contains("one") && answer.contains("two"));
		}
	}

	@Test
	public void aJavaSerializedBodyReadsTheClassesOfThePlatformAndRefusesOthers() throws Exception {
		final java.util.List<Object> list = new java.util.ArrayList<>(java.util.List.of("a", Integer.valueOf(1)));
		// A list of a String and an Integer must come back equal after a round trip through
		// jos/serialize.
		assertEquals(list, Transform.materialize(Object.class, "jos/serialize", BaseObject.createObject(), Transfer.wrapCopier(MimeTest.serialized(list))));
		// ComparisonFailure is a JUnit class, so reading it back must throw InvalidClassException
		// instead of building the object.
		final byte[] other = MimeTest.serialized(new org.junit.ComparisonFailure("m", "a", "b"));
		try {
			Transform.materialize(Object.class, "jos/serialize", BaseObject.createObject(), Transfer.wrapCopier(other));
			fail("read a class of neither");
		} catch (final InvalidClassException e) {
			// refused
		}
	}

	private static byte[] serialized(final Object object) throws java.io.IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	@Test
	public void aFileIsSentWithItsTypeAndAnObjectNothingSerializesGets500() throws Exception {
		try (Socket client = MimeTest.connect()) {
			client.getOutputStream().write("GET /file.txt HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String answer = MimeTest.read(client.getInputStream());
			assertTrue(answer, answer.contains("Content-Type: text/plain"));
			assertTrue(answer, answer.contains("filename=\"" + MimeTest.file.getName() + "\""));
			assertTrue(answer, answer.endsWith("\r\n\r\nfile text"));
			client.getOutputStream().write("GET /object HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			final String error = MimeTest.read(client.getInputStream());
			// The status code is 500 while the reason text stays OK, and the body carries the
			// conversion message.
			assertTrue(error, error.startsWith("HTTP/1.1 500 OK\r\n"));
			assertTrue(error, error.endsWith("Cannot convert an object, class=java.lang.Object!"));
		}
	}

	@Test
	public void aMessageOfHeadersAndBodyIsProducedFromASocket() throws Exception {
		final int port = MimeTest.freePort();
		final BaseObject settings = BaseObject.createObject();
		settings.baseDefine("host", "127.0.0.1");
		settings.baseDefine("port", Base.forInteger(port));
		// Without the handler chain: one socket is accepted and parsed into a single message whose
		// bytes have no request line, only headers and a body.
		final CompletableFuture<BaseMessage> parsed = CompletableFuture.supplyAsync(() -> {
			final TransferSocket socket = Produce.produce("ACCEPT", settings, null, TransferSocket.class);
			return Produce.produce("mime_parser", null, socket, BaseMessage.class);
		});
		// Gives the asynchronous ACCEPT time to bind before the client connects.
		Thread.sleep(300);
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.getOutputStream().write("Host: example\r\nX-Name: value\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.UTF_8));
			// Waits at most ten seconds for the parse to finish.
			final BaseMessage message = parsed.get(10, TimeUnit.SECONDS);
			assertNotNull(message);
			assertEquals("value", Base.getString(message.getAttributes(), "X-Name", null));
			assertEquals("hello", message.toBinary().getBinary().toStringUtf8());
		}
	}
}
