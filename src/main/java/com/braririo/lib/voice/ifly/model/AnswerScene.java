/*
 * Maps one JSON reply carrying an answer onto public fields via Jackson. load parses a string into
 * it, echoes the re-serialized form to standard output, and returns null on any failure.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.answer.Answer;

/**
 * On output, null fields are dropped and fields print in the listed order; unknown input keys are
 * skipped rather than failing the parse.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({  "rc", "operation", "service", "answer", "text"})
public class AnswerScene {
    final static String TAG = "xxx_AnswerScene";
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("service")
    public String service;
    @JsonProperty("answer")
    public Answer answer;
    @JsonProperty("text")
    public String text;


    public static synchronized AnswerScene load(String message) {
        AnswerScene result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // result is set before the echo, so a failure while printing still returns the parsed
            // object.
            result = mapper.readValue(message, AnswerScene.class);
            JsonNode tree = mapper.valueToTree(result);
            String userJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
            System.out.println(userJson);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error!!! " + e.getMessage());
        }
        return result;
    }
}
