package ru.elteza.ae3.act;

/** The idle workers ready for a job; nothing asks for them yet.
 */
final class ReadyIdleWorkers {
	
	// no data
}
