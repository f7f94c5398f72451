/*
 * Keeps a process-wide singleton registry of temperaments, filled by init through reflective
 * construction of each TemperamentType class with an Android Context, and extended by make with
 * user-built temperaments. Entries keep insertion order, so positions from getTemperaments(int)
 * and getIndex follow the enum order, then custom additions. Name lookups compare getName results,
 * while the stored keys are class names or the caller's source name. On an empty registry every
 * index or name lookup throws.
 */
package com.evvovex.pianotuner.temperaments;

import android.content.Context;

import com.evvovex.pianotuner.temperaments.comma.BachLouieTemperament;
import com.evvovex.pianotuner.temperaments.comma.BuildedTemperament;
import com.evvovex.pianotuner.temperaments.comma.CustomTemperamentBuilder;
import com.evvovex.pianotuner.temperaments.comma.EqualTemperament;
import com.evvovex.pianotuner.temperaments.comma.Fifths;
import com.evvovex.pianotuner.temperaments.comma.KirnbergerTemperamentII;
import com.evvovex.pianotuner.temperaments.comma.KirnbergerTemperamentIII;
import com.evvovex.pianotuner.temperaments.comma.MarpourgTemperament;
import com.evvovex.pianotuner.temperaments.comma.MeantoneTemperament;
import com.evvovex.pianotuner.temperaments.comma.PythagoreanTemperament;
import com.evvovex.pianotuner.temperaments.comma.RameauTemperament;
import com.evvovex.pianotuner.temperaments.comma.SilbermannTemperament;
import com.evvovex.pianotuner.temperaments.comma.VallottiTemperament;
import com.evvovex.pianotuner.temperaments.comma.WerckmeisterTemperamentIII;
import com.evvovex.pianotuner.temperaments.comma.WerckmeisterTemperamentIV;
import com.evvovex.pianotuner.temperaments.comma.WerckmeisterTemperamentV;
import com.evvovex.pianotuner.temperaments.comma.WerckmeisterTemperamentVI;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.IntStream;

public enum TemperamentsFactory {

    INSTANCE;

    /**
     * LinkedHashMap keeps insertion order, which index lookups rely on; a put with an existing key
     * replaces the value in its original slot.
     */
    private final Map<String, Temperaments> repository = new LinkedHashMap<>();

    public void init(Context context) {

        // Any existing entry, including one added by make, turns later init calls into no-ops, so
        // the first Context passed is the one used to build the built-ins.
        if (repository.isEmpty()) {

            Arrays.stream(TemperamentType.values()).forEach((t) -> repository.put(
                t.clazz.getName(),
                getTemperaments(t, context)
            ));

        }

    }

    private Temperaments getTemperaments(TemperamentType t, Context context) {
        try {
            // Each listed class must declare a constructor taking only a Context, and
            // setAccessible allows a non-public one. Reflection failures are rethrown unchecked,
            // which aborts init.
            Constructor<? extends Temperaments> c = t.clazz.getDeclaredConstructor(Context.class);
            c.setAccessible(true);
            return c.newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public Temperaments getTemperaments(int i) {
        // The values are copied into a new list on every call, so each lookup is linear in the
        // registry size; an out-of-range i throws IndexOutOfBoundsException.
        return new LinkedList<>(repository.values()).get(i);
    }

    public Temperaments getTemperaments(String name) {
        // The first temperament whose display name matches is returned; if none matches,
        // IllegalStateException is thrown.
        return repository.values().stream().filter((t) -> t.getName().equals(name)).findFirst().orElseThrow(IllegalStateException::new);
    }

    public int getIndex(Temperaments temperaments) {
        // Matches by identity and calls getTemperaments(i) for each probe, copying the list each
        // time, so the whole search is quadratic. A temperament that is not registered throws
        // IllegalStateException.
        return IntStream.range(0, repository.size()).filter(i -> getTemperaments(i) == temperaments).findAny().orElseThrow(IllegalStateException::new);
    }

    public int count() {
        return repository.size();
    }

    public Temperaments make(Fifths fifths, String baseTempName, String sourceName) {
        // The result is cast to BuildedTemperament to set its name, so build must return that
        // type. The entry is keyed by sourceName but found by name lookup under baseTempName.
        Temperaments t = new CustomTemperamentBuilder(fifths).build();
        ((BuildedTemperament)t).setName(baseTempName);
        repository.put(sourceName, t);
        return t;
    }

    /**
     * Declaration order fixes the built-in indices, so Equal is 0 and BachCalvetBroekaert is 14.
     */
    public enum TemperamentType {

        Equal(EqualTemperament.class),
        Pythagorean(PythagoreanTemperament.class),
        MeanTone(MeantoneTemperament.class),
        Silbermann(SilbermannTemperament.class),
        Rameau(RameauTemperament.class),
        KirnbergerII(KirnbergerTemperamentII.class),
        KirnbergerIII(KirnbergerTemperamentIII.class),
        WerckmeisterIII(WerckmeisterTemperamentIII.class),
        WerckmeisterIV(WerckmeisterTemperamentIV.class),
        WerckmeisterV(WerckmeisterTemperamentV.class),
        WerckmeisterVI(WerckmeisterTemperamentVI.class),
        Vallotti(VallottiTemperament.class),
        Marpourg(MarpourgTemperament.class),
        BachLouie(BachLouieTemperament.class),
        BachCalvetBroekaert(BachCalvetBroekaertTemperament.class);

        private final Class<? extends Temperaments> clazz;

        TemperamentType(Class<? extends Temperaments> klass) {
            this.clazz = klass;
        }

    }

}
