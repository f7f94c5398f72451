/*
 * Converts between a JSON stream and a map of per-key inharmonicity measures with a pitch and a
 * temperament name. Writing goes through a TuningJson built by buildJson, and one ObjectMapper is
 * shared by the single enum instance. Writing drops every entry whose frequency or inharmonicity
 * is null. Reading returns the TuningJson as Jackson parsed it, with no such filtering.
 */
package com.evvovex.pianotuner.inharmonicity.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvovex.pianotuner.inharmonicity.Inharmonicity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public enum TuningSerializer {
    INSTANCE;
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public void serializeTuning(OutputStream os, Map<Integer, Inharmonicity> measures, double pitch, String name) throws IOException {
        TuningJson tuning = buildJson(measures, pitch, name);
        objectMapper.writerFor(TuningJson.class)
                .writeValue(os, tuning);
    }

    private TuningJson buildJson(Map<Integer, Inharmonicity> measures, double pitch, String name) {
        TuningJson json = new TuningJson();
        Map<Integer, InharmonicityJson> map = new HashMap<>();
        // Every value in measures must be non-null, because the filter calls its getters. Example:
        // {1: 440 with null inharmonicity, 2: both set} writes only key 2.
        measures.entrySet().stream()
                .filter(e -> {
                    Inharmonicity i = e.getValue();
                    return i.getFrequency() != null && i.getInharmonicity() != null;
                })
                .forEach(e -> {
                    InharmonicityJson i = new InharmonicityJson();
                    i.setFrequency(e.getValue().getFrequency());
                    i.setInharmonicity(e.getValue().getInharmonicity());
                    map.put(e.getKey(), i);
                });
        json.setInharmonicities(map);
        json.setPitch(pitch);
        json.setTemperament(name);
        return json;
    }

    public TuningJson deserializeTuning(InputStream is) throws IOException {
        return objectMapper.readerFor(TuningJson.class).readValue(is);
    }
}
