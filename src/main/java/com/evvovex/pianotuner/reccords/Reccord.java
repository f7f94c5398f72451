package com.evvovex.pianotuner.reccords;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * One tuning record: the piano it is about. Its measures, pitch and temperament are stored beside
 * it by Reccords.
 */
@Getter
public class Reccord {

    private final String name;
    private final String model;
    private final String description;
    private final String address;

    @JsonCreator
    public Reccord(@JsonProperty("name") String name,
                   @JsonProperty("model") String model,
                   @JsonProperty("description") String description,
                   @JsonProperty("address") String address) {
        this.name = name;
        this.model = model;
        this.description = description;
        this.address = address;
    }
}
