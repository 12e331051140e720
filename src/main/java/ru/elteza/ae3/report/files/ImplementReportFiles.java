package ru.elteza.ae3.report.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Event;
import ru.elteza.ae3.report.RecieverFactory;
import ru.elteza.ae3.report.ReportReceiver;

/** The log type 'files': each bus writes its events to its own file in {@link Engine#PATH_LOGS}. */
public final class ImplementReportFiles implements RecieverFactory {
	@Override
	public ReportReceiver createReciever(final String busName) {
		final File file = new File(Engine.PATH_LOGS, busName + ".log");
		return new ReportReceiver() {
			@Override
			public boolean event(final Event event) {
				final String line = Format.Ecma.date(event.getDate()) + " / " + event.formatAsLogEntry(new StringBuilder()) + "\r\n";
				synchronized (this) {
					try (final Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), Engine.CHARSET_UTF8)) {
						writer.write(line);
						return true;
					} catch (final IOException e) {
						System.err.println(busName + ": " + line + "(log file not written: " + e + ")");
						return false;
					}
				}
			}
		};
	}

	@Override
	public void start() {
		// the engine's boot makes the folder of the logs
	}
}
