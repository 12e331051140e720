/*
 * Tests the binary transfer layer: copiers and buffers made from arrays, strings, streams, files
 * and base64 or base58 text, file ranges given by skip and limit, and a collector that grows past
 * one buffer. Every copier is read several times, to show that each read gives the same bytes.
 */
package ru.elteza.ae3.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.util.Base58;
import ru.elteza.util.Base64;

public class TransferTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	@Test
	public void dataFromEverySourceReadsBackTheSame() throws IOException {
		final byte[] bytes = "binary data, read back".getBytes(StandardCharsets.UTF_8);
		final File file = File.createTempFile("transfer", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);
		// Six sources of the same 22 bytes must all behave alike.
		final TransferCopier[] copiers = {
				Transfer.createCopier(bytes), Transfer.createCopierUtf8("binary data, read back"), Transfer.createCopier(new ByteArrayInputStream(bytes)),
				Transfer.createCopier(file), Transfer.createCopierFromBase64(Base64.encode(bytes, false)), new ImplementBinary().createCopier(file.toPath())
		};
		for (final TransferCopier copier : copiers) {
			assertEquals(bytes.length, copier.length());
			assertArrayEquals(bytes, copier.nextDirectArray());
			assertArrayEquals("a copier reads again", bytes, copier.nextInputStream().readAllBytes());
			// toSubBuffer takes a start and an exclusive end: bytes 7 to 16 of 'binary data, read
			// back' are 'data, read'.
			assertEquals("data, read", new String(copier.nextCopy().toSubBuffer(7, 17).toDirectArray(), StandardCharsets.UTF_8));
		}
		assertArrayEquals(bytes, Transfer.createBuffer(file).toInputStream().readAllBytes());
	}

	@Test
	public void fileBuffersTakeTheirSkipAndLimit() throws IOException {
		final File file = File.createTempFile("transfer", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
		final ImplementBinary binary = new ImplementBinary();
		// The last argument is an end offset, not a length: a skip of 2 and an end of 6 give bytes
		// 2 to 5.
		assertEquals("the limit is where it ends", "2345", new String(binary.createBuffer(file, 2, 6).toDirectArray(), StandardCharsets.US_ASCII));
		final TransferCopier part = binary.createCopier(file, 5, 10);
		assertEquals(5, part.length());
		assertEquals("56789", part.toStringUtf8());
		assertEquals("7", new String(part.nextCopy().toSubBuffer(2, 3).toDirectArray(), StandardCharsets.US_ASCII));
		// An equal skip and limit give an empty copier.
		assertEquals(0, binary.createCopier(file, 6, 6).length());

		final byte[] large = new byte[Transfer.BUFFER_MAX * 3];
		new Random(3).nextBytes(large);
		Files.write(file.toPath(), large);
		// A range of twice BUFFER_MAX from offset 10 spans more than one buffer and must still
		// read back exactly.
		final TransferCopier big = binary.createCopier(file, 10, 10 + Transfer.BUFFER_MAX * 2);
		assertEquals(Transfer.BUFFER_MAX * 2, big.length());
		assertArrayEquals(java.util.Arrays.copyOfRange(large, 10, 10 + Transfer.BUFFER_MAX * 2), big.nextInputStream().readAllBytes());
		// The limit runs past the end of the file, yet the first 100 bytes of the buffer are still
		// bytes 100 to 199.
		assertArrayEquals(java.util.Arrays.copyOfRange(large, 100, 200), binary.createBuffer(file, 100, 200 + Transfer.BUFFER_MAX * 2).toSubBuffer(0, 100).toDirectArray());
	}

	@Test
	public void base58AndBase64RoundTrip() {
		final byte[] bytes = {
				0, 0, 1, 2, (byte) 255, 64, 33
		};
		assertArrayEquals(bytes, Base64.decode(Base64.encode(bytes, false), false));
		final byte[] large = new byte[300];
		new Random(2).nextBytes(large);
		// 300 bytes encode to 400 characters, more than one 76-character MIME line, so the decoder
		// has to skip the line breaks.
		assertArrayEquals("MIME lines are skipped", large, Base64.decode(Base64.encode(large, true), true));
		// In base58 each leading '1' is a zero byte, so '1112' gives three zeros followed by 1.
		assertArrayEquals(new byte[]{
				0, 0, 0, 1
		}, Base58.decode("1112"));
		assertEquals("hello world", new ImplementBinary().createCopierFromBase58("StV1DL6CwTryKyV").toStringUtf8());
	}

	@Test
	public void collectorSpillsPastBufferMaxAndReadsBackTheSame() throws IOException {
		final byte[] bytes = new byte[Transfer.BUFFER_MAX * 2 + 17];
		new Random(1).nextBytes(bytes);
		final TransferCollector collector = Transfer.createCollector();
		try (final OutputStream out = collector.getOutputStream()) {
			for (int i = 0; i < bytes.length; i += 1000) {
				// The last write is cut to what remains, so no write runs past the end of the
				// array.
				out.write(bytes, i, Math.min(1000, bytes.length - i));
			}
		}
		final TransferCopier copier = collector.toCloneFactory();
		assertEquals(bytes.length, copier.length());
		assertArrayEquals(bytes, copier.nextDirectArray());
		assertArrayEquals(bytes, copier.nextInputStream().readAllBytes());
		final TransferCollector small = Transfer.createCollector();
		small.getOutputStream().write(new byte[]{
				1, 2, 3
		});
		// Three bytes fit in one buffer, which toBuffer returns with all 3 remaining.
		assertTrue(small.toBuffer().remaining() == 3);
	}
}
