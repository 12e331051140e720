package ru.elteza.ae3.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.produce.Produce;

public class MimeTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	/** Accepts one connection on a free loopback port, sends the bytes from a client, and parses
	 * what arrives as the chain does: ACCEPT, then mime_parser; with an answer, reads what the
	 * server answers instead. */
	private static BaseMessage parse(final String request, final StringBuilder answer) throws Exception {
		final int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final BaseObject settings = BaseObject.createObject();
		settings.baseDefine("host", "127.0.0.1");
		settings.baseDefine("port", Base.forInteger(port));
		final CompletableFuture<BaseMessage> parsed = CompletableFuture.supplyAsync(() -> {
			final TransferSocket socket = Produce.produce("ACCEPT", settings, null, TransferSocket.class);
			return Produce.produce("mime_parser", null, socket, BaseMessage.class);
		});
		Thread.sleep(300);
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(5000);
			final OutputStream out = client.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			if (answer != null) {
				// a bad request is answered on the socket, and no message is handed on
				final byte[] buffer = new byte[256];
				final int read = client.getInputStream().read(buffer);
				answer.append(new String(buffer, 0, Math.max(0, read), StandardCharsets.US_ASCII));
				return null;
			}
			return parsed.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void headersAndBodyAreParsedFromTheSocket() throws Exception {
		final BaseMessage message = MimeTest.parse("Host: example\r\nX-Name: value\r\nContent-Length: 5\r\n\r\nhello", null);
		assertNotNull(message);
		assertEquals("example", Base.getString(message.getAttributes(), "Host", null));
		assertEquals("value", Base.getString(message.getAttributes(), "X-Name", null));
		assertEquals("hello", message.toBinary().getBinary().toStringUtf8());
	}

	@Test
	public void aBadHeaderLineIsAnsweredWith400() throws Exception {
		final StringBuilder answer = new StringBuilder();
		MimeTest.parse("no colon on this line\r\n\r\n", answer);
		assertTrue(answer.toString(), answer.toString().contains("400"));
	}

	@Test
	public void aMultipartBodyIsMaterializedByItsContentType() throws Exception {
		final String body = "--XX\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\none\r\n--XX\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\ntwo\r\n--XX--\r\n";
		final BaseObject attributes = BaseObject.createObject();
		attributes.baseDefine("Content-Type", "multipart/form-data; boundary=XX");
		final java.util.Map<?, ?> map = Transform.materialize(java.util.Map.class, "multipart/form-data; boundary=XX", attributes, Transfer.createCopierUtf8(body));
		assertEquals("one", String.valueOf(map.get("a")));
		assertEquals("two", String.valueOf(map.get("b")));
		final String text = Transform.materialize(String.class, "text/plain; charset=utf-8", BaseObject.createObject(), Transfer.createCopierUtf8("plain text"));
		assertEquals("plain text", text);
	}
}
