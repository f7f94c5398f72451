/*
 * Supplies one Comma per Fifth through a single abstract method, so lambdas can serve as sources.
 * NULL maps every fifth to Comma.zero(). digest and isSame compare sources by content.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.Fifth;

import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

@FunctionalInterface
public interface TemperamentSource {

    TemperamentSource NULL = f -> Comma.zero();

    /**
     * Feeds each fifth's display string into MD5 in Fifth.values() order, using the platform
     * default charset, then hex-encodes the hash. The '+' prefix keeps strings such as '1','12'
     * and '11','2' from hashing alike.
     */
    default String digest()  {
        MessageDigest digest = DigestUtils.getDigest("MD5");
        Arrays.stream(Fifth.values())
                .map(this::getComma)
                .map(Comma::toDisplayString)
                .map(s -> "+" + s) // disambiguation
                .map(String::getBytes)
                .forEach(digest::update);

        return Hex.encodeHexString(digest.digest());
    }

    /**
     * Two sources count as the same when every fifth's display string matches, whatever their
     * classes.
     */
    default boolean isSame(final TemperamentSource other) {
        return digest().equals(other.digest());
    }

    Comma getComma(Fifth fifth);
}
