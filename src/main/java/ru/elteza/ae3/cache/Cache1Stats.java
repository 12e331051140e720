package ru.elteza.ae3.cache;

/** The counts of a group of caches: each cache adds its own at maintenance. */
public final class Cache1Stats {
	int stsHits = 0;

	int stsMiss = 0;

	int stsTest = 0;

	int stsEnqueued = 0;

	int stsExpd = 0;

	int stsShrk = 0;

	int stsPuts = 0;

	int stsRepl = 0;

	int stsRmvs = 0;

	int stsRttl = 0;

	int stsRacc = 0;

	int stsRinv = 0;
}
