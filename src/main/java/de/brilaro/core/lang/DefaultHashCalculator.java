/*
 * Feeds values of several types into one MessageDigest, chosen by algorithm name, and turns the
 * final digest into a lowercase hex string. Numbers become big-endian bytes through Bits, floats
 * and doubles pass through their raw bit patterns, and booleans become a single 1 or 0 byte.
 * Hashable objects write themselves into this same calculator. Null references are skipped without
 * adding any bytes, so a null field and an absent field contribute the same input.
 */
package de.brilaro.core.lang;

import de.brilaro.core.text.UtilText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

/**
 * A hash calculator to perform the hash as efficient as technically possible. To use the default
 * message digest instance simply use eg.
 * <code>new DefaultHashCalculator("MD5")</code>.
 *
 */
public final class DefaultHashCalculator implements HashCalculator {

    private final byte[] _true = new byte[]{1};

    private final byte[] _false = new byte[]{0};

    /**
     * Accumulates input across update calls until getHash or reset, and the class adds no
     * synchronization around it.
     */
    private final MessageDigest digest;

    public DefaultHashCalculator(final String type) {
        try {
            // An unknown algorithm name is rethrown unchecked, so construction either yields a
            // working digest or fails immediately.
            digest = MessageDigest.getInstance(type);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(final String v) {
        if (v != null) {
            digest.update(UtilText.asBytesUTFCustom(v));
        }
    }

    @Override
    public void update(final long v) {
        digest.update(Bits.getBytes(v));
    }

    @Override
    public void update(final int v) {
        digest.update(Bits.getBytes(v));
    }

    @Override
    public void update(final float v) {
        // Raw bit conversion keeps distinct NaN bit patterns distinct, so such floats feed
        // different bytes into the digest.
        update(Float.floatToRawIntBits(v));
    }

    @Override
    public void update(final double v) {
        update(Double.doubleToRawLongBits(v));
    }

    @Override
    public void update(final boolean v) {
        digest.update(v ? _true : _false);
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    public void update(final Boolean v) {
        if (v != null) {
            update(v.booleanValue());
        }
    }

    @Override
    public void update(final Float v) {
        if (v != null) {
            update(v.floatValue());
        }
    }

    @Override
    public void update(final byte[] v) {
        if (v != null) {
            digest.update(v);
        }
    }

    @Override
    public void update(final byte[] v, final int offset, final int length) {
        if (v != null) {
            digest.update(v, offset, length);
        }
    }

    @Override
    public String getHash() {
        // hex encoding with two characters per byte
        final byte[] tmp = digest.digest();
        final StringBuilder sb = new StringBuilder();
        // MessageDigest.digest also resets the digest. Integer.toHexString drops leading zeros, so
        // a byte 0x0a prints as "a" and needs the '0' prepended; a 16-byte MD5 result thus gives
        // 32 characters.
        for (int i = 0; i < tmp.length; i++) {
            final String s = Integer.toHexString(tmp[i] & 0xff);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void update(final Hashable v) {
        if (v != null) {
            // The Hashable receives this calculator, so its fields are appended to the same
            // running digest as the caller's other updates.
            v.hash(this);
        }
    }

    @Override
    public void update(final Collection<? extends Hashable> list) {
        if (list != null) {
            for (final Hashable h : list) {
                if (h != null) {
                    h.hash(this);
                }
            }
        }
    }

}
