package org.eclipse.jgit.util.time;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A proposed timestamp that can be read in several units and blocked on.
 */
public abstract class ProposedTimestamp implements AutoCloseable {

	/**
	 * Blocks on every proposed timestamp of the {@link Iterable}, in iteration order.
	 *
	 * @param pts
	 *			The {@link Iterable} of {@link ProposedTimestamp proposed timestamps} to block on.
	 * @param timeout
	 *			The overall amount of time allowed for blocking on all timestamps.
	 * @throws TimeoutException
	 *			when the overall time has run out.
	 */
	public static void blockUntil(
			Iterable<ProposedTimestamp> pts,
			Duration timeout
	) throws TimeoutException {

		// An empty iterable returns at once, without checking the timeout, even a negative one.
		Iterator<ProposedTimestamp> pt = pts.iterator();
		if (pt.hasNext()) {
			// Compares by subtracting, so remaining time exactly zero still allows one call. A
			// negative timeout skips the loop and throws at once.
			for(long now = System.currentTimeMillis(), stop = now + timeout.toMillis();
				(stop - now) >= 0;
				now = System.currentTimeMillis()
			) {
				// Each timestamp only gets the time that is left overall
				pt.next().blockUntil( Duration.ofMillis(stop - now) );

				// Returns only after the last timestamp; otherwise the clock is read again before
				// the next one.
				if( !pt.hasNext() ) return;
			}
			// Reached when time runs out before every timestamp has been blocked on.
			throw new TimeoutException();
	}	}

	/** @return read time in milliseconds since the unix epoch. */
	public long millis() {
		return read(TimeUnit.MILLISECONDS);
	}

	/** @return read time in microseconds since the unix epoch. */
	public long micros() {
		return read(TimeUnit.MICROSECONDS);
	}

	/** @return read time in the given unit. */
	public abstract long read(TimeUnit unit);

    /** The read time as an {@link Instant}, built from the microsecond value. */
    public Instant instant () {
        long micros = this.micros();
        // Example: 1_500_000 micros gives 1 second plus 500_000_000 nanos.
        return Instant.ofEpochSecond( micros / 1_000_000, (micros % 1_000_000) * 1_000 );
    }

    /** Blocks on this timestamp for at most the given time. */
    public abstract void blockUntil( Duration timeout );

    /**
     * Holds nothing to release by default.
     */
    @Override public void close () {}

	/** Returns read time as a {@link Timestamp}. */
	@Deprecated( since="7.2" )
	public Timestamp timestamp () {
		return Timestamp.from( this.instant() );
	}

	/** Returns read time as a {@link Date}. */
	@Deprecated( since="7.2" )
	public Date date () {
		return new Date( this.millis() );
	}

	@Override
	public String toString () {
		return this.instant().toString();
	}
}
