/*
 * Backend that creates receivers by bus name and must be started.
 */
package ru.elteza.ae3.report;

public interface RecieverFactory {
	
	public ReportReceiver createReciever(String busName);

	public void start();
}
