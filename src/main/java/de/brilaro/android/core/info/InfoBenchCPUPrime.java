/*
 * CPU benchmark that counts the primes below 10000 by trial division, timing the loop with
 * timerStart and timerStop from InfoTimed and reporting progress after each number tested. The
 * count and the time are stored for the getters and for toString once onDone has been called.
 */
package de.brilaro.android.core.info;

public class InfoBenchCPUPrime extends InfoTimed {

    private long mFoundPrimeNumbers;
    private long mElapsedTime; 

    public InfoBenchCPUPrime() {
        super(TYPE_BENCH_CPU_PRIME);
    }

    @Override
    protected void gatherInformation(final StatusListener l) {
        int foundPrimes = 0;
        timerStart();

        // Counts 1229 primes in total. Progress runs from 0 up to 0.9999 inside the loop, so the
        // explicit 1f after it marks the end.
        for (int i = 0; i < 10000; i++) {
            if (isPrime(i)) {
                foundPrimes++;
            }
            l.onStatus(i / 10000f);
        }
        l.onStatus(1f);
        mElapsedTime = timerStop();
        mFoundPrimeNumbers = foundPrimes;
        l.onDone();
    }

    /**
     * Values below 2 are not prime and 2 returns early. Otherwise it tries each divisor from 2 to
     * p - 1, for example 9 stops at 3 because 9 % 3 == 0.
     */
    private final boolean isPrime(final int p) {
        if (p > 1) {
            if (p == 2) {
                return true;
            } else {
                for (int i = 2; i < p; i++) {
                    if (p % i == 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }

    public long getFoundPrimeNumbers() {
        return mFoundPrimeNumbers;
    }
    
    @Override
    public String toString() {
        // German result text, with the stored elapsed value divided by 1000f, so 1500 is shown as
        // "1.5s".
        return "Es wurden "
                + mFoundPrimeNumbers
                + " Primzahlen in "
                + (mElapsedTime / 1000f)
                + "s gefunden."
                ;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }
}
